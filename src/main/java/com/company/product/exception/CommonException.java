package com.company.product.exception;

import com.company.product.util.ThrowableUtils;

import java.util.Objects;

/**
 * The unchecked exception of the product. Besides its message it carries an error id for the
 * protocol status (0 when none is set), an {@link ExceptionCode} that callers branch on, and an
 * optional longer description.
 */
public class CommonException extends RuntimeException {

    private static final long serialVersionUID = 4613257985364512210L;

    private static final String MSG_UNSUPPORTED = "Unsupported";

    private final int id;
    private final ExceptionCode code;
    private final String description;

    protected CommonException(String message, Throwable cause, int id, ExceptionCode code, String description) {
        super(message, cause);
        this.id = id;
        this.code = Objects.nonNull(code) ? code : ExceptionCode.DEFAULT;
        this.description = description;
    }

    public int getId() {
        return id;
    }

    public ExceptionCode getCode() {
        return code;
    }

    /**
     * The long form of the error, or null when the exception was built without one.
     */
    public String getDescription() {
        return description;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * The message is the format filled with the arguments; without arguments it is taken as it is,
     * so a message that contains "%" needs no escaping.
     */
    public static CommonException build(String format, Object... args) {
        return new CommonException(format(format, args), null, 0, ExceptionCode.DEFAULT, null);
    }

    /**
     * A CommonException is returned as it is, keeping its id and code. Anything else is wrapped
     * with its message (or its text when it has none) and the DEFAULT code.
     */
    public static CommonException build(Throwable throwable) {
        if (throwable instanceof CommonException) {
            return (CommonException) throwable;
        }
        String message = Objects.nonNull(throwable.getMessage()) ? throwable.getMessage() : throwable.toString();
        return new CommonException(message, throwable, 0, ExceptionCode.DEFAULT, null);
    }

    public static CommonException buildWithDescription(String message, String description) {
        return new CommonException(message, null, 0, ExceptionCode.DEFAULT, description);
    }

    /**
     * The first CommonException in the cause chain of the throwable, or the throwable wrapped by
     * {@link #build(Throwable)} when the chain has none. Never null for a non-null throwable.
     */
    public static CommonException cast(Throwable throwable) {
        CommonException commonException = ThrowableUtils.getTypifiedThrowable(throwable, CommonException.class);
        return Objects.nonNull(commonException) ? commonException : build(throwable);
    }

    /**
     * Marks a throwable as deliberately dropped; it does nothing.
     */
    public static void ignore(Throwable throwable) {
        // intentionally empty
    }

    public static CommonException unsupported() {
        return build(MSG_UNSUPPORTED + " operation");
    }

    /**
     * The message is "Unsupported " followed by what is not supported.
     */
    public static CommonException unsupported(String what) {
        return build(MSG_UNSUPPORTED + " " + what);
    }

    private static String format(String format, Object... args) {
        return Objects.isNull(format) || Objects.isNull(args) || args.length == 0 ? format : String.format(format, args);
    }

    /**
     * Collects the id, message and code of a CommonException.
     */
    public static class Builder {

        private int id;
        private String message;
        private ExceptionCode code = ExceptionCode.DEFAULT;
        private Throwable cause;

        private Builder() {
        }

        public Builder setId(int id) {
            this.id = id;
            return this;
        }

        public Builder setMessage(String format, Object... args) {
            this.message = format(format, args);
            return this;
        }

        public Builder setCode(ExceptionCode code) {
            this.code = code;
            return this;
        }

        public Builder setCause(Throwable cause) {
            this.cause = cause;
            return this;
        }

        public CommonException build() {
            return new CommonException(message, cause, id, code, null);
        }
    }
}
