/*
 * Holds optional query criteria in mutable fields set one by one: a last-published date range, a
 * list of service ids, a service type, and valid and shared flags. The flags are Boolean rather
 * than boolean so they can stay null.
 */
package com.oracle.cie.servicetable.external;

import java.net.URI;
import java.util.Date;

/**
 * Query criteria. A null value does not narrow the result.
 */
public class Filter {

    private Date maxLastPublishedDate;
    private Date minLastPublishedDate;
    /**
     * The setter stores the array reference it is given, so later changes to the caller's array
     * are visible through this filter.
     */
    private URI[] serviceIds;
    private String serviceType;
    /**
     * TRUE or FALSE selects that value; null leaves the flag unset.
     */
    private Boolean valid;
    private Boolean shared;

    public Date getMaxLastPublishedDate() {
        return maxLastPublishedDate;
    }

    public void setMaxLastPublishedDate(Date maxLastPublishedDate) {
        this.maxLastPublishedDate = maxLastPublishedDate;
    }

    public Date getMinLastPublishedDate() {
        return minLastPublishedDate;
    }

    public void setMinLastPublishedDate(Date minLastPublishedDate) {
        this.minLastPublishedDate = minLastPublishedDate;
    }

    public URI[] getServiceIds() {
        return serviceIds;
    }

    public void setServiceIds(URI[] serviceIds) {
        this.serviceIds = serviceIds;
    }

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public Boolean getValid() {
        return valid;
    }

    public void setValid(Boolean valid) {
        this.valid = valid;
    }

    public Boolean getShared() {
        return shared;
    }

    public void setShared(Boolean shared) {
        this.shared = shared;
    }
}
