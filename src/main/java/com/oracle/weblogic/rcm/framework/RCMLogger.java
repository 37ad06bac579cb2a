/*
 * Factories for resource consumption management log messages. Each returns a new Loggable under
 * the one logger name, with a fixed level and text. The three INFO messages describe the JVM as a
 * whole. The two WARNING messages name a partition whose policy is not enforced; their text is
 * built by concatenation, so a null name prints as "null".
 */
package com.oracle.weblogic.rcm.framework;

import java.util.logging.Level;

import weblogic.logging.Loggable;

/**
 * Log messages of resource consumption management.
 */
public class RCMLogger {
  /**
   * RCMHelper passes this same name to java.util.logging for its debug logger, so both write under
   * one logger name.
   */
  public static final String LOGGER_NAME = "com.oracle.weblogic.rcm";

  public static Loggable logHeapRetainedMetricNotAvailableLoggable() {
    return new Loggable(LOGGER_NAME, Level.INFO,
                        "The Heap Retained metric is not available, as the JVM does not use the G1 garbage collector. " +
                        "Heap Retained policies are not enforced.");
  }

  public static Loggable logRMNotSupportedLoggable() {
    return new Loggable(LOGGER_NAME, Level.INFO,
                        "The JDK does not support resource management. Resource consumption management is disabled.");
  }

  public static Loggable logRMNotEnabledLoggable() {
    return new Loggable(LOGGER_NAME, Level.INFO,
                        "Resource management is not enabled in the JDK. Resource consumption management is disabled.");
  }

  public static Loggable logRCMPolicyDefinedButRMNotSupportedLoggable(String partitionName) {
    return new Loggable(LOGGER_NAME, Level.WARNING,
                        "Partition " + partitionName + " has a resource consumption management policy, but the JDK " +
                        "does not support resource management. The policy is not enforced.");
  }

  public static Loggable logRCMPolicyDefinedRMNotEnabledLoggable(String partitionName) {
    return new Loggable(LOGGER_NAME, Level.WARNING,
                        "Partition " + partitionName + " has a resource consumption management policy, but resource " +
                        "management is not enabled in the JDK. The policy is not enforced.");
  }
}
