// Stand-in for the lifecycle manager's partition: its name and type.
package com.oracle.weblogic.lifecycle;

public interface LifecyclePartition {

  String getPartitionName();

  String getPartitionType();
}
