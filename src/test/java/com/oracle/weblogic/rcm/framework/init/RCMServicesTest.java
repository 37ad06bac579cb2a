/*
 * Checks resource consumption management by raising and lowering an HK2 run level with
 * "jdk.management.resource.enabled" set either way. Each test then reads resource contexts from
 * ResourceContextFactory, per-partition flags from RCMInitializationService and messages captured
 * from the RCMLogger logger. The static fields are shared: host fills them once, rcm sets the
 * property before each climb, and down returns to level 0, clears the property and empties the log
 * after every test. Partitions get fresh names from a counter because the domain keeps those made
 * by earlier tests.
 */
package com.oracle.weblogic.rcm.framework.init;

import com.oracle.weblogic.rcm.framework.RCMLogger;
import com.oracle.weblogic.rcm.framework.core.PartitionLocknFlag;
import com.oracle.weblogic.rcm.framework.core.RCMInitializationService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import jdk.management.resource.ResourceContext;
import jdk.management.resource.ResourceContextFactory;

import org.glassfish.hk2.api.ServiceLocator;
import org.glassfish.hk2.extras.ExtrasUtilities;
import org.glassfish.hk2.runlevel.RunLevelController;
import org.glassfish.hk2.runlevel.RunLevelServiceUtilities;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import weblogic.management.configuration.DomainMBean;
import weblogic.management.configuration.PartitionMBean;
import weblogic.management.partition.PartitionManager;
import weblogic.management.provider.ManagementService;
import weblogic.security.service.PrivilegedActions;
import weblogic.server.GlobalServiceLocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class RCMServicesTest {
  /**
   * Holds the handler's messages in arrival order; warned searches them.
   */
  static final List<String> logged = new CopyOnWriteArrayList<String>();
  /** Held so that its handler is not lost with a collected logger. */
  static final Logger logger = Logger.getLogger(RCMLogger.LOGGER_NAME);
  static DomainMBean domain;
  static RunLevelController controller;
  static PartitionManager partitions;
  /**
   * Never reset, so partition names stay unique across tests.
   */
  static int count;

  @BeforeClass
  public static void host() {
    logger.setLevel(Level.INFO);
    logger.addHandler(new Handler() {
      public void publish(LogRecord record) {
        logged.add(record.getMessage());
      }

      public void flush() {
      }

      public void close() {
      }
    });
    // The interceptor and run level services are enabled first; RunLevelController comes from the
    // run level service, so it is fetched only afterwards.
    ServiceLocator locator = GlobalServiceLocator.getServiceLocator();
    ExtrasUtilities.enableDefaultInterceptorServiceImplementation(locator);
    RunLevelServiceUtilities.enableRunLevelService(locator);
    domain = ManagementService.getRuntimeAccess(PrivilegedActions.getKernelIdentityAction().run()).getDomain();
    controller = locator.getService(RunLevelController.class);
    partitions = locator.getService(PartitionManager.class);
  }

  @After
  public void down() {
    controller.proceedTo(0);
    System.clearProperty("jdk.management.resource.enabled");
    logged.clear();
  }

  static void rcm(boolean enabled, int runLevel) {
    // Set before climbing so the value is in place when the services of the new level start.
    System.setProperty("jdk.management.resource.enabled", Boolean.toString(enabled));
    controller.proceedTo(runLevel);
  }

  static PartitionMBean partition(String resourceManager) {
    // Pre-incremented, so with count at 0 the first name is "p1".
    PartitionMBean partition = domain.createPartition("p" + ++count);
    partition.setResourceManager(resourceManager);
    return partition;
  }

  static ResourceContext context(String partitionName) {
    return ResourceContextFactory.getInstance().lookup(partitionName);
  }

  static PartitionLocknFlag flags(String partitionName) {
    return RCMInitializationService.getInstance().getPartitionLocknFlag(partitionName);
  }

  static boolean warned(String partitionName) {
    // The prefix has a space after the name, so a warning about "p10" does not match "p1".
    return logged.stream().anyMatch(m -> m.startsWith("Partition " + partitionName + " has a resource consumption"));
  }

  @Test
  public void initServiceStartsAndStopsTheResourceContexts() {
    rcm(false, 5);
    assertTrue(logged.contains(RCMLogger.logRMNotEnabledLoggable().getMessage()));
    controller.proceedTo(0);

    rcm(true, 5);
    // "p0" is never a counter name, so this context cannot clash with a partition made by
    // partition().
    RCMInitializationService.getInstance().partitionStart("p0", false);
    assertEquals("p0", context("p0").getName());
    controller.proceedTo(0);
    // Dropping to level 0 closes the context and clears the initialized flag.
    assertNull(context("p0"));
    assertFalse(flags("p0").isInitialized);
  }

  @Test
  public void configInitServiceFollowsPoliciesSetLater() {
    rcm(false, 10);
    String name = partition(null).getName();
    assertFalse(warned(name));
    // With RCM disabled, giving an existing partition a resource manager later still logs the
    // warning.
    domain.lookupPartition(name).setResourceManager("rm1");
    assertTrue(warned(name));
    controller.proceedTo(0);

    rcm(true, 10);
    partitions.startPartition(name);
    ResourceContext first = context(name);
    domain.lookupPartition(name).setResourceManager("rm2");
    // With RCM enabled, changing a running partition's resource manager replaces its context with
    // a new one.
    assertNotSame(first, context(name));
    assertNotNull(context(name));
  }

  @Test
  public void interceptorWarnsOnlyForAPartitionWithAPolicyWhenDisabled() {
    rcm(false, 10);
    String withPolicy = partition("rm1").getName();
    String without = partition(null).getName();
    partitions.startPartition(withPolicy);
    partitions.startPartitionInAdmin(without);
    assertTrue(warned(withPolicy));
    assertFalse(warned(without));
    // The warning does not stop the partition: it reaches RUNNING without being initialized by
    // RCM.
    assertEquals("RUNNING", partitions.getState(withPolicy));
    assertFalse(flags(withPolicy).isInitialized);
  }

  @Test
  public void interceptorSetsUpAndCleansUpAroundStartAndShutdown() {
    rcm(true, 10);
    String name = partition("rm1").getName();
    partitions.startPartition(name);
    assertTrue(flags(name).isInitialized);
    assertNotNull(context(name));
    partitions.shutdownPartition(name, 0, false, false);
    assertTrue(flags(name).isShutdown);
    assertFalse(flags(name).isInitialized);
    assertNull(context(name));
    partitions.startPartitionInAdmin(name);
    // Restarting in admin mode clears isShutdown and initializes again, with no warning while RCM
    // is on.
    assertFalse(flags(name).isShutdown);
    assertTrue(flags(name).isInitialized);
    assertFalse(warned(name));
  }

  @Test
  public void cleanupOnlyAfterAShutdownThatDidNotThrow() {
    rcm(true, 10);
    String name = partition("rm1").getName();
    // RCM sets up the partition directly, without the manager starting it, and the ordinary
    // shutdown then throws.
    RCMInitializationService.getInstance().partitionStart(name, false);
    try {
      partitions.shutdownPartition(name, 0, false, false);
      fail();
    } catch (IllegalStateException expected) {
    }
    // After the shutdown that threw, flags and context are left unchanged; only the forced
    // shutdown removes the context.
    assertTrue(flags(name).isInitialized);
    assertNotNull(context(name));
    partitions.forceShutdownPartition(name);
    assertNull(context(name));
  }

  @Test
  public void failingResourceContextDoesNotStopThePartitionStarting() {
    rcm(true, 10);
    String name = partition("rm1").getName();
    // Taking a context under the partition's name first makes RCM's own setup fail.
    ResourceContext taken = ResourceContextFactory.getInstance().create(name);
    partitions.startPartition(name);
    assertEquals("RUNNING", partitions.getState(name));
    assertTrue(flags(name).hasErrorsWhileInitializing);
    taken.close();
  }
}
