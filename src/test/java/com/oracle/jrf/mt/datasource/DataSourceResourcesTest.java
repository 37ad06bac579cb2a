/*
 * Registers a set of global and tenant-service JDBC resources through HostFixture, then checks how
 * the data source handlers turn them into JNDI bindings: plain data sources built from their class
 * and properties, proxy data sources that pick a target through a switching callback, and
 * property-only resources. Every test reads the same static configuration, locator and
 * InitialContext that load() prepares, and each test works on its own resource names, so the tests
 * do not depend on one another's order. Later tests edit the live configuration and expect
 * bindings to follow: added resources appear, changed switching properties take effect on the next
 * lookup, and removed resources are unbound.
 */
package com.oracle.jrf.mt.datasource;

import com.oracle.cie.servicetable.external.BindingMetadata;
import com.oracle.cie.servicetable.external.ServiceTable.Scope;
import com.oracle.cie.servicetable.impl.ServiceTableImpl;
import com.oracle.cie.servicetable.impl.ServiceTableImplTest;
import com.oracle.jrf.mt.tenant.runtime.TenantTaskRunner;
import com.oracle.weblogic.lifecycle.config.LifecycleConfig;
import com.oracle.weblogic.lifecycle.config.Resource;
import com.oracle.weblogic.lifecycle.config.Resources;
import com.oracle.weblogic.lifecycle.config.Service;
import com.oracle.weblogic.lifecycle.config.Tenant;

import java.net.URI;
import java.sql.Connection;

import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.sql.DataSource;
import javax.validation.ValidationException;

import org.glassfish.hk2.api.ServiceLocator;
import org.junit.BeforeClass;
import org.junit.Test;

import weblogic.jdbc.extensions.DataSourceSwitchingCallback;

import static com.oracle.jrf.mt.HostFixture.h2;
import static com.oracle.jrf.mt.HostFixture.resource;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class DataSourceResourcesTest {
  static final String CALLBACK = DataSourceSwitchingCallbackImpl.class.getName();
  static LifecycleConfig config;
  static ServiceLocator locator;
  static InitialContext ic;

  @BeforeClass
  public static void load() throws Exception {
    // Set before the configuration is loaded so that password properties pass through Reverse; the
    // settings test relies on this to turn "terces" into "secret".
    System.setProperty(PasswordResolver.PASSWORD_RESOLVER_PROPERTY, Reverse.class.getName());
    config = new LifecycleConfig();
    Resources global = config.getTenants().getResources();
    global.addResource(h2("jdbc/LocalSvcTblDataSource", "local"));
    global.addResource(h2("jdbc/SharedSvcTblDataSource", "shared"));
    global.addResource(h2("jdbc/app_GLOBAL", "global"));
    // The proxy's callback is expected to add a suffix to the service name: outside a tenant
    // jdbc/app resolves to jdbc/app_GLOBAL, and inside tenant t1, service s1 it resolves to
    // jdbc/app_t1_s1.
    global.addResource(resource("jdbc/app", "proxy-datasource", "proxy-switching-class", CALLBACK));
    global.addResource(resource("jdbc/app-properties", "jdbc-properties", "fetch-size", "10"));
    // A datasource with no datasource-class should fail validation and stay unbound.
    global.addResource(resource("jdbc/no-class", "datasource", "url", "jdbc:h2:mem:x"));
    // Echo reads its switching properties as the name of the target, so this proxy starts out
    // pointing at jdbc/app_GLOBAL; the change test later points it somewhere else.
    global.addResource(resource("jdbc/echo", "proxy-datasource", "proxy-switching-class", Echo.class.getName(),
                                "proxy-switching-properties", "app_GLOBAL"));
    global.addResource(h2("jdbc/removable", "removable"));
    Tenant t1 = config.getTenants().addTenant(new Tenant("t1-id", "t1"));
    Resources s1 = t1.addService(new Service("8d5c7c0e-1e0a-4b8a-9d61-2f1a6c0d4e11", "s1", "app")).createResourcesIfNotFound();
    s1.addResource(h2("jdbc/app_t1_s1", "t1_s1"));
    // java.lang.String loads but is not a DataSource, so this resource is expected to be skipped
    // rather than bound.
    s1.addResource(resource("jdbc/not-a-datasource", "datasource", "datasource-class", "java.lang.String"));
    s1.addResource(resource("jdbc/t1-echo", "proxy-datasource", "proxy-switching-class", Echo.class.getName(),
                            "proxy-switching-properties", "app_GLOBAL"));
    s1.addResource(h2("jdbc/t1-removable", "t1_removable"));
    // Creates the jdbc subcontext and loads the configuration into the process-wide locator; all
    // the resources above must be added before this call.
    locator = com.oracle.jrf.mt.HostFixture.load(config);
    ic = new InitialContext();
  }

  /**
   * Opens and closes a real connection, so the lookup and the connect both run; H2's metadata URL
   * leaves out the ;DB_CLOSE_DELAY and INIT options that h2() adds, which is why assertions
   * compare only jdbc:h2:mem: plus the database name.
   */
  static String url(String name) throws Exception {
    try (Connection connection = ((DataSource) ic.lookup(name)).getConnection()) {
      return connection.getMetaData().getURL();
    }
  }

  /**
   * Passes only when the lookup throws NameNotFoundException; any other NamingException reaches
   * the caller and fails the test.
   */
  static void assertUnbound(String name) throws NamingException {
    try {
      ic.lookup(name);
      fail(name + " is bound");
    } catch (NameNotFoundException expected) {
    }
  }

  /** Picks the data source named by the proxy's switching properties. */
  public static class Echo implements DataSourceSwitchingCallback {
    /**
     * The proxy name is ignored: properties "app_GLOBAL" give a lookup of jdbc/app_GLOBAL through
     * a new InitialContext, and a naming failure comes back unchecked.
     */
    public DataSource getDataSource(String proxyDataSourceName, String proxySwitchingProperties) {
      try {
        return (DataSource) new InitialContext().lookup("jdbc/" + proxySwitchingProperties);
      } catch (NamingException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  public static class Reverse implements PasswordResolver {
    public char[] getResolvedPassword(char[] password) {
      return new StringBuilder(new String(password)).reverse().toString().toCharArray();
    }
  }

  /**
   * The bean class for the settings test; its setters receive the string properties after
   * conversion, for example "5" to int 5 and "true" to boolean true.
   */
  public static class Settings {
    int size;
    boolean enabled;
    String name;
    String password;

    public void setSize(int size) { this.size = size; }
    public int getSize() { return size; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isEnabled() { return enabled; }
    public void setName(String name) { this.name = name; }
    public String getName() { return name; }
    public void setPassword(String password) { this.password = password; }
    public String getPassword() { return password; }
  }

  @Test
  public void dataSourceIsBuiltOnFirstLookup() throws Exception {
    assertEquals("jdbc:h2:mem:global", url("jdbc/app_GLOBAL"));
    // The bound object is the instance of the configured datasource-class itself, not a wrapper
    // around it.
    assertEquals("org.h2.jdbcx.JdbcDataSource", ic.lookup("jdbc/app_GLOBAL").getClass().getName());
  }

  @Test
  public void proxyRoutesToTheTenantsDataSource() throws Exception {
    assertTrue(ic.lookup("jdbc/app") instanceof DataSourceProxy);
    assertEquals("jdbc:h2:mem:global", url("jdbc/app"));
    // Runs the same lookup inside tenant t1, service s1, so the proxy's callback should pick the
    // tenant's own database.
    String inTenant = locator.getService(TenantTaskRunner.class)
      .switchPDBWithTenant("t1-id", "app", "s1", null, () -> url("jdbc/app"));
    assertEquals("jdbc:h2:mem:t1_s1", inTenant);
  }

  @Test
  public void proxyWithoutSwitchingClassThrowsOnGetConnection() throws Exception {
    try {
      // Created directly with no switching class set, so the failure is expected only when a
      // connection is requested.
      new DataSourceProxy().getConnection();
      fail();
    } catch (RuntimeException e) {
      assertTrue(e.getMessage().startsWith("No switching class-name specified"));
    }
  }

  @Test
  public void invalidResourcesAreSkipped() throws Exception {
    assertUnbound("jdbc/no-class");
    assertUnbound("jdbc/not-a-datasource");
    // Skipping the two invalid resources in s1 must not stop the valid resource in the same
    // service from being bound.
    assertEquals("jdbc:h2:mem:t1_s1", url("jdbc/app_t1_s1"));
  }

  @Test
  public void handlersValidate() {
    DataSourceHandler dataSources = locator.getService(DataSourceHandler.class);
    assertInvalid(dataSources::validate, resource("x", "datasource"), "No property named [datasource-class]");
    assertInvalid(dataSources::validate, resource("x", "datasource", "datasource-class", "java.lang.String"),
                  "Unable to load datasource-class : java.lang.String");
    // Each handler rejects resources of the other type with a "cannot handle" message instead of
    // validating their properties.
    assertInvalid(dataSources::validate, resource("x", "proxy-datasource"), "cannot handle");
    ProxyDataSourceHandler proxies = locator.getService(ProxyDataSourceHandler.class);
    assertInvalid(proxies::validate, resource("x", "proxy-datasource"), "No property named [proxy-switching-class]");
    assertInvalid(proxies::validate, resource("x", "proxy-datasource", "proxy-switching-class", "java.lang.String"),
                  "Unable to load proxy-switching-class");
    assertInvalid(proxies::validate, resource("x", "datasource"), "cannot handle");
    JDBCPropertiesResourceHandler properties = locator.getService(JDBCPropertiesResourceHandler.class);
    // A jdbc-properties resource with at least one property passes; this call must not throw.
    properties.validate(resource("x", "jdbc-properties", "fetch-size", "10"));
    assertInvalid(properties::validate, resource("x", "jdbc-properties"), "No JDBC properties specified");
  }

  interface Validation {
    void validate(Resource resource);
  }

  /**
   * Only a ValidationException counts as the expected failure, and its message must contain the
   * given text; any other exception fails the test.
   */
  static void assertInvalid(Validation validation, Resource resource, String message) {
    try {
      validation.validate(resource);
      fail("valid: " + resource);
    } catch (ValidationException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(message));
    }
  }

  @Test
  public void objectFactoryConvertsPropertiesAndResolvesPassword() throws Exception {
    // Registers straight through the handler, without touching the configuration, and the object
    // factory is expected to fill every Settings property from the string values.
    locator.getService(DataSourceHandler.class).registerResource(
      resource("jdbc/settings", "datasource", "datasource-class", Settings.class.getName(), "size", "5", "enabled",
               "true", "name", "n", "password", "terces"));
    Settings settings = (Settings) ic.lookup("jdbc/settings");
    assertEquals(5, settings.getSize());
    assertTrue(settings.isEnabled());
    assertEquals("n", settings.getName());
    assertEquals("secret", settings.getPassword());
  }

  /**
   * Uses the live configuration: changing the proxy's switching properties from app_GLOBAL to
   * app_t1_s1 should move the next connection to t1_s1, and removing a resource should unbind it.
   */
  static void assertChangeAndRemoval(Resources resources, String proxy, String removable) throws Exception {
    assertEquals("jdbc:h2:mem:global", url(proxy));
    resources.getResources().stream().filter(r -> r.getName().equals(proxy)).findFirst().get()
      .setPropertyValue("proxy-switching-properties", "app_t1_s1");
    assertEquals("jdbc:h2:mem:t1_s1", url(proxy));
    // Looks up the removable resource first so that it is bound and built before removal, which
    // makes the later unbound check meaningful.
    url(removable);
    resources.removeResource(resources.getResources().stream().filter(r -> r.getName().equals(removable)).findFirst().get());
    assertUnbound(removable);
  }

  @Test
  public void globalResourceChangeAndRemoval() throws Exception {
    // Adding to the loaded global resources should bind the new resource without reloading the
    // configuration.
    config.getTenants().getResources().addResource(h2("jdbc/added", "added"));
    assertEquals("jdbc:h2:mem:added", url("jdbc/added"));
    assertChangeAndRemoval(config.getTenants().getResources(), "jdbc/echo", "jdbc/removable");
  }

  @Test
  public void tenantResourceChangeAndRemoval() throws Exception {
    // Adds a new service to the first tenant and puts a resource in it; the resource should become
    // visible through JNDI.
    config.getTenants().getTenants().get(0).addService(new Service("0b9d6c1e-2f3a-4b5c-8d7e-9f0a1b2c3d4e", "s9", "app"))
      .getResources().addResource(h2("jdbc/t1-added", "t1_added"));
    assertEquals("jdbc:h2:mem:t1_added", url("jdbc/t1-added"));
    // Service index 0 is s1, which holds jdbc/t1-echo and jdbc/t1-removable.
    assertChangeAndRemoval(config.getTenants().getTenants().get(0).getServices().get(0).getResources(),
                           "jdbc/t1-echo", "jdbc/t1-removable");
  }

  @Test
  public void serviceTableOnlineOverJndi() throws Exception {
    // Publishes one endpoint, finds it again by service id, then shares it and switches the table
    // to SHARED scope, where a query with no filter is expected to return exactly that one entry.
    ServiceTableImpl table = new ServiceTableImpl();
    URI id = URI.create("urn:test:online");
    table.publish(ServiceTableImplTest.endPoint(id, "rest", "one"));
    assertEquals(id, table.lookup(new BindingMetadata(id, null, null))[0].getServiceId());
    table.share(id, true);
    table.setScope(Scope.SHARED);
    assertEquals(1, table.query(null).length);
  }
}
