// Stand-in for the lifecycle manager's handle on a running lifecycle task.
package com.oracle.weblogic.lifecycle;

public interface LifecycleTask {
}
