/*
 * An unchecked exception that carries an ErrorCodes value with its message; the code defaults to
 * -1 when none is given.
 */
package com.zensadex.wifire.core;

public class WiFireException extends RuntimeException {

    private int errorCode = -1;
    public WiFireException(String message) {
        super(message);
    }

    public WiFireException(String message, Throwable throwable) {
        super(message, throwable);
        errorCode = -1;
    }

    /**
     * Only this constructor sets a code; wrapping a cause always leaves -1.
     */
    public WiFireException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
