package com.oracle.weblogic.rcm.framework.jdkinteg;

import com.oracle.weblogic.rcm.framework.spi.RCMResourceType;

import jdk.management.resource.ResourceId;
import jdk.management.resource.ResourceMeter;

/**
 * this is a special (non-standard) version of the ResourceApprover interface of JDK Resource Management,
 * taking an {@link RCMResourceType} in addition.
 *
 */
public interface RCMResourceApprover {

    /**
     * same as the ResourceApprover's request API, with the RCM resource type added.
     *
     * @param rcmResourceType the RCM resource type being accounted
     * @param notifyingMeter the meter the request comes from
     * @param actualAmount the current amount at the time of invocation
     * @param requestAmount the amount being requested for accounting
     * @param rcmResourceId the id of the resource
     * @return the approved amount
     */
    long request(final RCMResourceType rcmResourceType, final ResourceMeter notifyingMeter, long actualAmount, final long requestAmount, final ResourceId rcmResourceId);
}
