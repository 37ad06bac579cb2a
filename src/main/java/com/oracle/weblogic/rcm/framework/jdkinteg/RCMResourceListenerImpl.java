/*
 * Listener that ignores usage notifications and serves as a value identified by its resource type
 * and partition name, so equal pairs compare equal and hash alike in collections.
 */
package com.oracle.weblogic.rcm.framework.jdkinteg;

import com.oracle.weblogic.rcm.framework.spi.RCMEvent;
import com.oracle.weblogic.rcm.framework.spi.RCMResourceListener;
import com.oracle.weblogic.rcm.framework.spi.RCMResourceType;

/**
 * a dummy implementation of the {@link RCMResourceListener}.
 *
 */
public class RCMResourceListenerImpl implements RCMResourceListener {

    private RCMResourceType rcmResourceType;

    private String partitionName;

    public RCMResourceListenerImpl(RCMResourceType rcmResourceType, String partitionName) {
        this.rcmResourceType = rcmResourceType;
        this.partitionName = partitionName;
    }

    @Override
    public void usageNotification(RCMEvent event) {
        //intentionally empty, this is a "dummy" version.
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RCMResourceListenerImpl that = (RCMResourceListenerImpl) o;

        // Both fields must be non-null, otherwise equals and hashCode throw NullPointerException.
        if (!rcmResourceType.equals(that.rcmResourceType)) return false;
        return partitionName.equals(that.partitionName);
    }

    @Override
    public int hashCode() {
        int result = rcmResourceType.hashCode();
        // Combines the same two fields that equals compares, keeping hashCode consistent with
        // equals.
        result = 31 * result + (partitionName.hashCode());
        return result;
    }
}
