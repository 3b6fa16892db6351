/*
 * Checked exception with an optional detail message and no other state.
 */
package com.velnora.eric.calibrebox.util.error;

public final class SimpleException extends Exception {
    public SimpleException() {
    }

    public SimpleException(String detailMessage) {
        super(detailMessage);
    }
}
