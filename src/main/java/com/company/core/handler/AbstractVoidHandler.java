/*
 * Fits steps that have no result into the handler contract: doHandle runs voidHandle and returns
 * null.
 */
package com.company.core.handler;

import com.company.core.data.SessionFactory;

/**
 * A handler with no result.
 */
public abstract class AbstractVoidHandler<S extends SessionFactory<?, ?>> extends AbstractHandler<Void, S> {

    protected abstract void voidHandle();

    @Override
    protected Void doHandle() {
        voidHandle();
        return null;
    }
}
