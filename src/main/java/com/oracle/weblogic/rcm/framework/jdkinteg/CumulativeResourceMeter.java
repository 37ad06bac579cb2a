package com.oracle.weblogic.rcm.framework.jdkinteg;

import jdk.management.resource.ResourceMeter;
import jdk.management.resource.ResourceType;

/**
 * this is a special (non-standard) implementation of JDK {@link ResourceMeter} interface.
 * <br>
 * once created, it offers an aggregated view of a collection of (inner or aggregated) {@link ResourceMeter}s
 *
 */
class CumulativeResourceMeter implements ResourceMeter {

    private ResourceMeter[] resourceMeters;
    private ResourceType type;

    /**
     * The meter array is kept as passed, and null entries are allowed.
     */
    CumulativeResourceMeter(ResourceType type, ResourceMeter...resourceMeters) {
        this.resourceMeters = resourceMeters;
        this.type = type;
    }

    /**
     * This is the sum over non-null inner meters. For example, readings 3 and 5 give 8, and no
     * meters give 0. Long addition wraps silently on overflow.
     */
    @Override
    public long getValue() {
        long value = 0;
        for (ResourceMeter meter : resourceMeters) {
            if (meter != null)
                value += meter.getValue();
        }
        return value;
    }

    @Override
    public long getAllocated() {
        long allocated = 0;
        for (ResourceMeter meter : resourceMeters) {
            if (meter != null)
                allocated += meter.getAllocated();
        }
        return allocated;
    }

    @Override
    public ResourceType getType() {
        return type;
    }

}
