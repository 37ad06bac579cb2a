/*
 * Pairs an EndPoint with its last-published date and its promoted and valid flags. The service id
 * and type are not stored; they are read from the endpoint on each call.
 */
package com.oracle.cie.servicetable.external;

import java.net.URI;
import java.util.Date;

/**
 * One row of a service table as a query returns it.
 */
public class ServiceTableEntry {

    private final EndPoint endPoint;
    private final Date lastPublishedDate;
    private final boolean promoted;
    private final boolean valid;

    /**
     * Package-private, so code outside the package builds entries through ServiceTableFactory;
     * Boolean.TRUE.equals turns a null flag into false.
     */
    ServiceTableEntry(EndPoint endPoint, Date lastPublishedDate, Boolean promoted, Boolean valid) {
        this.endPoint = endPoint;
        this.lastPublishedDate = lastPublishedDate;
        this.promoted = Boolean.TRUE.equals(promoted);
        this.valid = Boolean.TRUE.equals(valid);
    }

    public String getServiceType() {
        return endPoint.getServiceType();
    }

    public URI getServiceId() {
        return endPoint.getServiceId();
    }

    public boolean isPromoted() {
        return promoted;
    }

    public boolean isValid() {
        return valid;
    }

    public Date getLastPublishedDate() {
        return lastPublishedDate;
    }

    public EndPoint getEndPoint() {
        return endPoint;
    }
}
