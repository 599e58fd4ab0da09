package com.quarera.ezpayment.login;

/**
 * Unchecked exception that can carry a cause exception.
 * <p/>
 * Usage:
 *   throw new WrappedRuntimeException(someException);
 * <p/>
 * The original cause can be retrieved via {@link #getCause()}; it is null
 * when the exception was built from a message.
 */
public final class WrappedRuntimeException extends RuntimeException {

    private Throwable cause;

    public WrappedRuntimeException(String msg) {
        super(msg);
    }

    public WrappedRuntimeException(Throwable neverThrown) {
        super(neverThrown.getMessage());
        this.cause = neverThrown;
    }

    @Override
    public final Throwable getCause() {
        return this.cause;
    }

}
