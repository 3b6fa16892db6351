/*
 * Checked exception carrying an ErrorInfo built from a status code and message; that info's
 * message becomes the exception message, and the field stays readable within this package.
 */
package com.velnora.eric.calibrebox.util.error;

public final class CodedException extends Exception {

    ErrorInfo info;

    private CodedException(ErrorInfo info) {
        this(info, null);
    }

    private CodedException(ErrorInfo info, Exception cause) {
        super(info.message, cause);
        this.info = info;
    }

    public CodedException(int statusCode, String errorMessage) {
        this(new ErrorInfo(statusCode, errorMessage));
    }

    public CodedException(int statusCode, String errorMessage, Exception cause) {
        this(new ErrorInfo(statusCode, errorMessage), cause);
    }
}
