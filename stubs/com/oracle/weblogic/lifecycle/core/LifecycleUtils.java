// Stand-in for the host's lifecycle debug logging, on the java.util.logging logger "LifeCycle" at FINE.
package com.oracle.weblogic.lifecycle.core;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LifecycleUtils {
  private static final Logger logger = Logger.getLogger("LifeCycle");

  public static boolean isDebugEnabled() {
    return logger.isLoggable(Level.FINE);
  }

  public static void debug(String message) {
    logger.fine(message);
  }

  public static void debug(String message, Throwable t) {
    logger.log(Level.FINE, message, t);
  }
}
