package com.oracle.cie.servicetable;

import java.util.Date;

/**
 * One stored row of a service table: the urn, the service type, the endpoint XML, the promoted
 * and valid flags and the time of the last change.
 */
public class ServiceTableEntryInternal {

    private final String urn;
    private final String serviceType;
    private final String endPoint;
    private final Boolean promoted;
    private final Boolean valid;
    private final Date lastUpdated;

    public ServiceTableEntryInternal(String urn, String serviceType, String endPoint, Boolean promoted,
                                     Boolean valid, Date lastUpdated) {
        this.urn = urn;
        this.serviceType = serviceType;
        this.endPoint = endPoint;
        this.promoted = promoted;
        this.valid = valid;
        this.lastUpdated = lastUpdated;
    }

    public String getUrn() {
        return urn;
    }

    public String getServiceType() {
        return serviceType;
    }

    public String getEndPoint() {
        return endPoint;
    }

    public Boolean getPromoted() {
        return promoted;
    }

    public Boolean getValid() {
        return valid;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }
}
