/*
 * The one checked failure of the mobile-debug entry: a short code that callers and the server
 * compare, and a message for people.
 */
package com.github.welnerix.mobiledebug;

/** A mobile-debug failure with a short machine-readable code. */
public final class MobileDebugError extends Exception {
    private final String code;

    public MobileDebugError(String code, String message) {
        super(message);
        this.code = code;
    }

    public String code() {
        return code;
    }
}
