package com.company.office365.sharepoint.gate;

import com.company.core.factory.SessionFactoryHolder;
import com.company.core.gate.CacheableGate;
import com.company.office365.sharepoint.data.SharePointSessionFactory;

import org.apache.commons.lang3.tuple.Pair;

public interface SharePointApiAccessTokenGate extends SessionFactoryHolder<SharePointSessionFactory<?, ?>>, CacheableGate {
    /**
     * Returns a pair of strings for the given user name, password and domain.
     */
    Pair<String, String> getAccessToken(String userName, String password, String domain, boolean force);
}
