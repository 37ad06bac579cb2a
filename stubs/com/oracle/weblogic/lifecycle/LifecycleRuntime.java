// Stand-in for the lifecycle manager's runtime (a database or a server): its type, its connection
// properties and the partitions created on it.
package com.oracle.weblogic.lifecycle;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class LifecycleRuntime {
  private final String runtimeType;
  private final Properties runtimeProperties;
  private final Map<String, LifecyclePartition> partitions = new HashMap<String, LifecyclePartition>();

  public LifecycleRuntime(String runtimeType, Properties runtimeProperties) {
    this.runtimeType = runtimeType;
    this.runtimeProperties = runtimeProperties;
  }

  public String getRuntimeType() {
    return runtimeType;
  }

  public Properties getRuntimeProperties() {
    return runtimeProperties;
  }

  public void addPartition(LifecyclePartition partition) {
    partitions.put(partition.getPartitionName(), partition);
  }

  public LifecyclePartition getPartition(String partitionName) {
    return partitions.get(partitionName);
  }
}
