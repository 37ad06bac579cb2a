package com.oracle.weblogic.rcm.framework.core;

import java.util.concurrent.locks.ReentrantLock;

/**
 * State of one partition's resource context, and the lock that orders the partition's start and
 * stop.
 */
public class PartitionLocknFlag {
  public final ReentrantLock lock = new ReentrantLock();
  public volatile boolean isInitialized;
  public volatile boolean hasErrorsWhileInitializing;
  public volatile boolean isShutdown;
  public volatile boolean hasErrorsWhileShuttingDown;

  @Override
  public String toString() {
    return "isInitialized=" + isInitialized + ", hasErrorsWhileInitializing=" + hasErrorsWhileInitializing +
           ", isShutdown=" + isShutdown + ", hasErrorsWhileShuttingDown=" + hasErrorsWhileShuttingDown;
  }
}
