package com.nakivo.nbr.controller.remote.protocol;

/**
 * Hand-written companions of the PrimaryProtocol messages: the error ids a failed status carries.
 */
public final class PrimaryProtocolExtender {

    private PrimaryProtocolExtender() {
    }

    public enum ErrorCode {
        EXTERNAL_OBJECT_NOT_FOUND(2),
        NOT_ENOUGH_PERMISSION(3);

        private final int code;

        ErrorCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
