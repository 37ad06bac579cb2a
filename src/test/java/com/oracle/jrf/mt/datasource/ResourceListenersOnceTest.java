/*
 * Checks that resource listeners register resources only on the first configuration load in the
 * process and that tear-down unbinds them. The test loads its own configuration, with one global
 * resource and one tenant-service resource, and confirms both are bound. It unbinds them by hand
 * and reloads, expecting no new bindings. It then registers each resource directly with its
 * listener and runs both tear-downs, expecting both names to be unbound again.
 */
package com.oracle.jrf.mt.datasource;

import com.oracle.jrf.mt.HostFixture;
import com.oracle.weblogic.lifecycle.config.LifecycleConfig;
import com.oracle.weblogic.lifecycle.config.Service;
import com.oracle.weblogic.lifecycle.core.LifecycleConfigFactory;

import javax.naming.InitialContext;

import org.glassfish.hk2.api.ServiceLocator;
import org.junit.Test;

import static com.oracle.jrf.mt.HostFixture.h2;
import static com.oracle.jrf.mt.datasource.DataSourceResourcesTest.assertUnbound;
import static org.junit.Assert.assertNotNull;

/**
 * Registration runs once per process, and the tear-down that the shutdown hook runs unbinds every
 * registered resource.
 */
public class ResourceListenersOnceTest {

  @Test
  public void registerOnceThenTearDown() throws Exception {
    LifecycleConfig config = new LifecycleConfig();
    config.getTenants().getResources().addResource(h2("jdbc/global", "global"));
    config.getTenants().addTenant(new com.oracle.weblogic.lifecycle.config.Tenant("t1-id", "t1"))
      .addService(new Service("s1-id", "s1", "app")).createResourcesIfNotFound().addResource(h2("jdbc/tenant", "tenant"));
    ServiceLocator locator = HostFixture.load(config);
    // Also stored in DataSourceResourcesTest.ic, because assertUnbound looks names up through that
    // static field.
    InitialContext ic = DataSourceResourcesTest.ic = new InitialContext();
    assertNotNull(ic.lookup("jdbc/global"));
    assertNotNull(ic.lookup("jdbc/tenant"));

    ic.unbind("jdbc/global");
    ic.unbind("jdbc/tenant");
    // A second load of the same configuration is expected to bind nothing, so the names stay
    // unbound.
    locator.getService(LifecycleConfigFactory.class).loadLifecycleConfig(config);
    assertUnbound("jdbc/global");
    assertUnbound("jdbc/tenant");

    // Direct registration gives tear-down bindings to remove, independent of the one-time
    // registration on load.
    locator.getService(ResourceChangeListener.class).registerResource(config.getTenants().getResources().getResources().get(0));
    TenantResourceChangeListener tenants = locator.getService(TenantResourceChangeListener.class);
    tenants.registerResource(config.getTenants().getTenants().get(0).getServices().get(0).getResources().getResources().get(0));
    locator.getService(ResourceChangeListener.class).tearDown(config);
    tenants.tearDown(config);
    assertUnbound("jdbc/global");
    assertUnbound("jdbc/tenant");
  }
}
