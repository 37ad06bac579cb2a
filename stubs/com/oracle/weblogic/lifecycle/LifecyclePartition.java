// Stand-in for the lifecycle manager's partition: its name, type and properties.
package com.oracle.weblogic.lifecycle;

import com.oracle.weblogic.lifecycle.properties.PropertyValue;

import java.util.Map;

public interface LifecyclePartition {

  String getPartitionName();

  String getPartitionType();

  Map<String, PropertyValue> getProperties();
}
