/*
 * Unchecked exception. When a response callback in HttpClientHelper.SimpleInvoke throws it, the
 * message is logged and the request is attempted again.
 */
package com.telvetro.jean;

public class ParseMalformationException extends RuntimeException {
    public ParseMalformationException() {
    }

    public ParseMalformationException(String message) {
        super(message);
    }

    public ParseMalformationException(String message, Throwable cause) {
        super(message, cause);
    }

    public ParseMalformationException(Throwable cause) {
        super(cause);
    }
}
