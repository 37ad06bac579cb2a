// Stand-in for the lifecycle manager's partition record that a plug-in returns.
package com.oracle.weblogic.lifecycle.core;

import com.oracle.weblogic.lifecycle.LifecyclePartition;
import com.oracle.weblogic.lifecycle.properties.PropertyValue;

import java.util.Map;

public class LifecyclePartitionImpl implements LifecyclePartition {
  private final String id;
  private final String name;
  private final String type;
  private final String runtimeType;
  private final Map<String, PropertyValue> properties;

  public LifecyclePartitionImpl(String id, String name, String type, String runtimeType,
                                Map<String, PropertyValue> properties) {
    this.id = id;
    this.name = name;
    this.type = type;
    this.runtimeType = runtimeType;
    this.properties = properties;
  }

  public String getPartitionName() {
    return name;
  }

  public String getPartitionType() {
    return type;
  }

  public Map<String, PropertyValue> getProperties() {
    return properties;
  }

  @Override
  public String toString() {
    return "partition " + name + " (id " + id + ", type " + type + ", runtime " + runtimeType + ", properties " +
           properties + ")";
  }
}
