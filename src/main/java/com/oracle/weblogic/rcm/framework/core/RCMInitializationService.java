package com.oracle.weblogic.rcm.framework.core;

import com.oracle.weblogic.rcm.framework.base.RCMHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jdk.management.resource.ResourceContext;
import jdk.management.resource.ResourceContextFactory;

/**
 * Keeps one JDK resource context per started partition, named after the partition.
 */
public class RCMInitializationService {
  private static final RCMInitializationService INSTANCE = new RCMInitializationService();

  private final Map<String, PartitionLocknFlag> partitionFlags = new ConcurrentHashMap<String, PartitionLocknFlag>();
  private final Map<String, ResourceContext> contexts = new ConcurrentHashMap<String, ResourceContext>();
  private volatile ResourceContextFactory factory;

  private RCMInitializationService() {
  }

  public static RCMInitializationService getInstance() {
    return INSTANCE;
  }

  public void start() {
    factory = ResourceContextFactory.getInstance();
  }

  /**
   * Closes the resource contexts of the partitions that are still started, and clears their
   * initialization state as a partition's own stop does.
   */
  public void stop() {
    for (String partitionName : contexts.keySet()) {
      PartitionLocknFlag flag = getPartitionLocknFlag(partitionName);
      flag.isInitialized = false;
      flag.hasErrorsWhileInitializing = false;
      partitionStop(partitionName);
    }
    factory = null;
  }

  public PartitionLocknFlag getPartitionLocknFlag(String partitionName) {
    return partitionFlags.computeIfAbsent(partitionName, name -> new PartitionLocknFlag());
  }

  /**
   * Creates the partition's resource context. A partition that has one keeps it, unless
   * reinitialize asks for a new one.
   */
  public void partitionStart(String partitionName, boolean reinitialize) {
    PartitionLocknFlag flag = getPartitionLocknFlag(partitionName);
    flag.lock.lock();
    try {
      ResourceContext context = contexts.get(partitionName);
      if (context != null && !reinitialize) {
        return;
      }
      if (context != null) {
        contexts.remove(partitionName).close();
      }
      contexts.put(partitionName, factory.create(partitionName));
      flag.isInitialized = true;
    } catch (RuntimeException e) {
      flag.hasErrorsWhileInitializing = true;
      RCMHelper.debug("[RCMInitializationService] resource context of partition " + partitionName + " not created: " + e);
    } finally {
      flag.lock.unlock();
    }
  }

  /**
   * Closes the partition's resource context.
   */
  public void partitionStop(String partitionName) {
    PartitionLocknFlag flag = getPartitionLocknFlag(partitionName);
    flag.lock.lock();
    try {
      ResourceContext context = contexts.remove(partitionName);
      if (context != null) {
        context.close();
      }
      flag.isShutdown = true;
    } catch (RuntimeException e) {
      flag.hasErrorsWhileShuttingDown = true;
      RCMHelper.debug("[RCMInitializationService] resource context of partition " + partitionName + " not closed: " + e);
    } finally {
      flag.lock.unlock();
    }
  }
}
