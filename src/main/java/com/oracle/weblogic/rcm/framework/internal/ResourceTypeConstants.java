/*
 * Translates between three spellings of the same three resource types: MBean-style names such as
 * FileOpen, hyphenated names such as file-open, and ResourceRuntimeMBean.ResourceType constants.
 * Each conversion is a switch that throws RuntimeException for any value outside the three known
 * ones.
 */
package com.oracle.weblogic.rcm.framework.internal;

import weblogic.management.runtime.ResourceRuntimeMBean;

public class ResourceTypeConstants {

  public static final String FILE_OPEN_MBEAN_NAME = "FileOpen";
  public static final String CPU_UTILIZATION_MBEAN_NAME = "CpuUtilization";
  public static final String HEAP_RETAINED_MBEAN_NAME = "HeapRetained";

  public static final String FILE_OPEN = "file-open";
  public static final String CPU_UTILIZATION = "cpu-utilization";
  public static final String HEAP_RETAINED = "heap-retained";


  protected static String getResourceType(String resourceType) {
    // Switching on a null String throws NullPointerException before any case is tested.
    switch (resourceType) {
      case FILE_OPEN_MBEAN_NAME:
        return FILE_OPEN;
      case CPU_UTILIZATION_MBEAN_NAME:
        return CPU_UTILIZATION;
      case HEAP_RETAINED_MBEAN_NAME:
        return HEAP_RETAINED;
      default:
        throw new RuntimeException("Resource Type is not Found");
    }
  }
  
  public static String getResourceType(ResourceRuntimeMBean.ResourceType resourceType) {
    // The default covers any enum constant beyond the three handled; a null argument throws
    // NullPointerException.
    switch (resourceType) {
      case FILEOPEN:
        return FILE_OPEN;
      case CPUUTILIZATION:
        return CPU_UTILIZATION;
      case HEAPRETAINED:
        return HEAP_RETAINED;
      default:
        throw new RuntimeException("Resource Type is not Found");
    }
  }
  
  /**
   * The inverse of the enum overload, e.g. cpu-utilization yields CPUUTILIZATION; it accepts only
   * the hyphenated form, not FileOpen-style names.
   */
  protected static ResourceRuntimeMBean.ResourceType getEnumResourceType(String resourceType) {
    switch (resourceType) {
      case FILE_OPEN:
        return ResourceRuntimeMBean.ResourceType.FILEOPEN;
      case CPU_UTILIZATION:
        return ResourceRuntimeMBean.ResourceType.CPUUTILIZATION;
      case HEAP_RETAINED:
        return ResourceRuntimeMBean.ResourceType.HEAPRETAINED;
      default:
        throw new RuntimeException("Resource Type is not Found");
    }
  }

}
