package com.company.core.error.handler;

/**
 * What to do after a failed action: repeat it a limited number of times, repeat it without limit,
 * refresh the authentication token and repeat it, or give up.
 */
public enum RepetitionType {
    REPEAT_SPECIFIC_TIMES,
    REPEAT_ENDLESSLY,
    REFRESH_AUTHENTICATION_TOKEN,
    DO_NOT_REPEAT
}
