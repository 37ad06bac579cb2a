package com.oracle.cie.servicetable.external;

import java.net.URI;

/**
 * What a lookup asks for: a service id, or else a service type, optionally narrowed by policies.
 */
public class BindingMetadata {

    private final URI serviceId;
    private final String serviceType;
    private final Policy[] policies;

    public BindingMetadata(URI serviceId, String serviceType, Policy[] policies) {
        this.serviceId = serviceId;
        this.serviceType = serviceType;
        this.policies = policies;
    }

    public URI getServiceId() {
        return serviceId;
    }

    public String getServiceType() {
        return serviceType;
    }

    public Policy[] getPolicies() {
        return policies;
    }
}
