/*
 * Static factory with a private constructor; createServiceTableEntry is how code outside this
 * package builds an entry, because ServiceTableEntry's constructor is package-private.
 */
package com.oracle.cie.servicetable.external;

import java.util.Date;

/**
 * Creates the value objects of the service table API.
 */
public final class ServiceTableFactory {

    private ServiceTableFactory() {
    }

    public static Filter createFilter() {
        return new Filter();
    }

    public static ServiceTableEntry createServiceTableEntry(EndPoint endPoint, Date lastPublishedDate,
                                                            Boolean promoted, Boolean valid) {
        return new ServiceTableEntry(endPoint, lastPublishedDate, promoted, valid);
    }
}
