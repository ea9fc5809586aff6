package com.company.core;

import com.company.core.data.SessionFactory;

import org.springframework.stereotype.Component;

/**
 * Tells what kind of repository a job works on. Only the local repository exists here: a folder
 * with its database and blob files, whose incremental points keep their parents' unchanged blobs
 * (marked through the pipe provider) — the stream kind of repository that the backup code writes
 * to. It is not a SaaS repository.
 */
@Component
public class RepositoryProvider {

    public boolean isStream(SessionFactory<?, ?> sessionFactory) {
        return true;
    }

    public boolean isSaaS(SessionFactory<?, ?> sessionFactory) {
        return false;
    }
}
