package com.oracle.weblogic.rcm.framework.base;

import com.oracle.weblogic.rcm.framework.RCMLogger;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

import jdk.management.resource.ResourceContextFactory;

/**
 * Whether resource consumption management can run in this JVM, and its debug log.
 */
public class RCMHelper {
  private static final Logger logger = Logger.getLogger(RCMLogger.LOGGER_NAME);

  /**
   * The JDK has the resource-management API.
   */
  public static boolean isRMSupportedInJDK() {
    try {
      Class.forName("jdk.management.resource.ResourceContextFactory");
      return true;
    } catch (ClassNotFoundException | LinkageError e) {
      return false;
    }
  }

  /**
   * The JDK's resource-management API is switched on.
   */
  public static boolean isRMEnabledInJDK() {
    return isRMSupportedInJDK() && ResourceContextFactory.isEnabled();
  }

  /**
   * The JDK supports resource management and it is switched on.
   */
  public static boolean isRcmEnabled() {
    return isRMEnabledInJDK();
  }

  /**
   * The JVM collects with G1, which the Heap Retained metric needs.
   */
  public static boolean isHeapRetainedMetricAvailable() {
    for (GarbageCollectorMXBean collector : ManagementFactory.getGarbageCollectorMXBeans()) {
      if (collector.getName().startsWith("G1")) {
        return true;
      }
    }
    return false;
  }

  public static boolean isDebugEnabled() {
    return logger.isLoggable(Level.FINE);
  }

  public static void debug(String message) {
    logger.fine(message);
  }
}
