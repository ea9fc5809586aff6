package com.company.core.gate;

import com.company.core.error.handler.ErrorHandlingProvider;

/**
 * A gate whose calls go through its error handler.
 */
public interface ErrorHandlingGate<T> extends ErrorHandlingProvider {
}
