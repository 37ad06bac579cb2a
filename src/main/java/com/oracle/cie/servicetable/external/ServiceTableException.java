package com.oracle.cie.servicetable.external;

/**
 * Every failure of the service table API, with its cause where there is one.
 */
public class ServiceTableException extends Exception {

    public ServiceTableException(String message) {
        super(message);
    }

    public ServiceTableException(Throwable cause) {
        super(cause);
    }
}
