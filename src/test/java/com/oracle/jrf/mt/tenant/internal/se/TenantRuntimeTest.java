/*
 * Loads a configuration with two tenants and checks how TenantManagerImpl, TenantTaskRunner,
 * TenantContextFactory and the SE wrappers resolve and apply tenant contexts. Tenant t1 has a UUID
 * id and service s1 with an environment and PDB1; tenant t2 has the non-UUID id "t2-id" and
 * service s2 with PDB2. Contexts are looked up by tenant id plus service, by service UUID and by
 * PDB id. A manager created before the load is expected to find nothing. The runner and wrappers
 * must set the context only while their task runs and return the thread to the global context
 * afterwards, including when the task throws.
 */
package com.oracle.jrf.mt.tenant.internal.se;

import com.oracle.jrf.mt.HostFixture;
import com.oracle.jrf.mt.tenant.Tenant;
import com.oracle.jrf.mt.tenant.internal.TenantContextImpl;
import com.oracle.jrf.mt.tenant.runtime.TenantContext;
import com.oracle.jrf.mt.tenant.runtime.TenantContextFactory;
import com.oracle.jrf.mt.tenant.runtime.TenantTaskRunner;
import com.oracle.jrf.mt.tenant.runtime.TenantTaskRunner.PropagationMode;
import com.oracle.weblogic.lifecycle.config.LifecycleConfig;
import com.oracle.weblogic.lifecycle.config.PDB;
import com.oracle.weblogic.lifecycle.config.Service;

import java.util.Arrays;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.glassfish.hk2.api.ServiceLocator;
import org.junit.BeforeClass;
import org.junit.Test;

import weblogic.server.GlobalServiceLocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class TenantRuntimeTest {
  static final UUID T1 = UUID.fromString("11111111-0000-0000-0000-000000000001");
  static final UUID S1 = UUID.fromString("22222222-0000-0000-0000-000000000001");
  static final UUID S2 = UUID.fromString("22222222-0000-0000-0000-000000000002");
  static ServiceLocator locator;
  static TenantManagerImpl manager;
  static TenantTaskRunner runner;
  static TenantContextFactory factory;
  static TenantManagerImpl unloaded;

  @BeforeClass
  public static void load() throws Exception {
    LifecycleConfig config = new LifecycleConfig();
    Service s1 = config.getTenants().addTenant(new com.oracle.weblogic.lifecycle.config.Tenant(T1.toString(), "t1"))
      .addService(new Service(S1.toString(), "s1", "app"));
    // Expected to show up as environment=env1 in the context's toString.
    s1.set("environment-ref", "env1");
    s1.setPdb(new PDB("pdb-1", "PDB1", new Date()));
    // The id "t2-id" is not a UUID, so the tests expect getTenantUUID() to return null for t2.
    config.getTenants().addTenant(new com.oracle.weblogic.lifecycle.config.Tenant("t2-id", "t2"))
      .addService(new Service(S2.toString(), "s2", "app")).setPdb(new PDB("pdb-2", "PDB2", new Date()));
    // Created from the global locator before the configuration is loaded; the test expects it to
    // answer every lookup with null.
    unloaded = GlobalServiceLocator.getServiceLocator().createAndInitialize(TenantManagerImpl.class);
    locator = HostFixture.load(config);
    manager = locator.getService(TenantManagerImpl.class);
    runner = locator.getService(TenantTaskRunner.class);
    factory = locator.getService(TenantContextFactory.class);
  }

  static void assertContext(TenantContext context, String tenantName, String serviceName) {
    assertEquals(tenantName, context.getTenant().getTenantName());
    assertEquals(serviceName, context.getServiceName());
  }

  @Test
  public void contextByTenantIdAndService() {
    TenantContext context = manager.getTenant(T1.toString(), "s1", "app");
    assertContext(context, "t1", "s1");
    assertTrue(context.toString().contains("environment=env1"));
    assertEquals(Arrays.asList(S1), manager.getServices(context.getTenant()));
    // Tenant id "0" gives the global context, even with no service name or type.
    assertTrue(manager.getTenant("0", null, null).isGlobal());
    assertNull(manager.getTenant("unknown", "s1", "app"));
    assertNull(manager.getTenant(T1.toString(), "unknown", "app"));
  }

  @Test
  public void contextByServiceUUID() {
    TenantContext context = manager.getTenantContext(S1);
    assertContext(context, "t1", "s1");
    assertEquals(T1, context.getTenant().getTenantUUID());
    // The PDB's name and id are expected in the context's toString.
    assertTrue(context.toString().contains("PDB1 (id pdb-1"));
    assertTrue(manager.getTenantContext(TenantContext.GLOBAL_UUID).isGlobal());
    assertNull(manager.getTenantContext(UUID.randomUUID()));
    TenantContext t2 = manager.getTenantContext(S2);
    assertEquals("t2-id", t2.getTenant().getTenantId());
    assertNull(t2.getTenant().getTenantUUID());
  }

  @Test
  public void noTenantContextWithoutALoadedConfiguration() {
    assertNull(unloaded.getTenant(T1.toString(), "s1", "app"));
    assertNull(unloaded.getTenantContext(S1));
    assertNull(unloaded.getTenantContextForPDB("pdb-1"));
  }

  @Test
  public void contextByPdbId() {
    TenantContext context = manager.getTenantContextForPDB("pdb-2");
    assertContext(context, "t2", "s2");
    assertEquals("t2-id", context.getTenant().getTenantId());
    assertNull(context.getTenant().getTenantUUID());
    assertNull(manager.getTenantContextForPDB("pdb-3"));
  }

  @Test
  public void servicesAndTenants() {
    // Services are listed in configuration order, S1 and then S2.
    assertEquals(Arrays.asList(S1, S2), manager.getServices());
    Tenant t1 = manager.getTenants().get(0);
    assertEquals(Arrays.asList(S1), manager.getServices(t1));
    assertEquals("t2", manager.getTenants().get(1).getTenantName());
    // For t2, whose id is not a UUID, the list of services is expected to be empty even though s2
    // belongs to it.
    assertEquals(0, manager.getServices(manager.getTenants().get(1)).size());
  }

  @Test
  public void runnerSwitchesAndSwitchesBack() throws Exception {
    // The runner runs the callable inside the chosen tenant context and returns its result, so the
    // factory sees t1, s1 during the call.
    assertContext(runner.switchPDBWithTenant(T1.toString(), "app", "s1", null, factory::getTenantContext), "t1", "s1");
    assertContext(runner.switchTenantContext(S1, null, factory::getTenantContext), "t1", "s1");
    // Runnables are accepted too; the assertion runs inside the switched context.
    runner.switchTenantContext(S1, null, () -> assertContext(factory.getTenantContext(), "t1", "s1"));
    runner.switchPDBWithTenant(T1.toString(), "app", "s1", null, () -> assertContext(factory.getTenantContext(), "t1", "s1"));
    // After every switch the thread's context must be back to global.
    assertTrue(factory.getTenantContext().isGlobal());
  }

  @Test
  public void runnerRules() throws Exception {
    try {
      // PropagationMode.ALL is rejected up front with IllegalArgumentException.
      runner.switchTenantContext(S1, PropagationMode.ALL, () -> { });
      fail();
    } catch (IllegalArgumentException expected) {
    }
    try {
      // Switching to another service while already inside a tenant context fails, and the runner
      // wraps that IllegalStateException in an ExecutionException.
      runner.switchTenantContext(S1, null, () -> runner.switchTenantContext(S2, null, factory::getTenantContext));
      fail();
    } catch (ExecutionException e) {
      assertTrue(e.getCause() instanceof IllegalStateException);
    }
    try {
      runner.switchPDBWithTenant(T1.toString(), "app", "s1", null, () -> { throw new IllegalStateException("x"); });
      fail();
    } catch (ExecutionException e) {
      // The test expects the ExecutionException's message to be exactly the task's message, "x".
      assertEquals("x", e.getMessage());
    }
    // None of the failures above may leave a tenant context on the thread.
    assertTrue(factory.getTenantContext().isGlobal());
  }

  @Test
  public void wrappersSetThenClearTheContext() throws Exception {
    TenantContext context = manager.getTenantContext(S1);
    // The wrapper sets the context while the callable runs, so the callable returns the same
    // instance, and it clears SEThreadLocal afterwards.
    assertSame(context, new CallableWrapper<TenantContext>(factory::getTenantContext, context).call());
    assertNull(SEThreadLocal.get());
    try {
      // RunnableWrapper lets the task's unchecked exception through unwrapped, and it still clears
      // the thread local.
      new RunnableWrapper(() -> { throw new IllegalStateException(); }, context).run();
      fail();
    } catch (IllegalStateException expected) {
    }
    assertNull(SEThreadLocal.get());
    assertTrue(factory.getTenantContext().isGlobal());
    assertTrue(TenantContextImpl.getGlobalContextUUID().isGlobal());
  }
}
