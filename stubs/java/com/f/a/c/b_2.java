// Stand-in for the OneDrive SDK's ClientException, served by no registry.
package com.f.a.c;

public class b_2 extends RuntimeException {
    public b_2(String message, Throwable cause) {
        super(message, cause);
    }
}
