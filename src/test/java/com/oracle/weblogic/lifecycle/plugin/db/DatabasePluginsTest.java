/*
 * Drives the "database" partition and runtime plugins, taken from the global locator, against a
 * fresh ContainerDatabaseDriver database for each test, reached through a LifecycleRuntime that
 * holds its URL and credentials. The tests pass options in LifecycleContext maps, then check the
 * PDB state the database keeps (open mode, grants, plan directives) and the exact SQL text it
 * records. They cover creating, starting, updating, associating and deleting a PDB, the validation
 * done before any SQL, and which failures are rethrown.
 */
package com.oracle.weblogic.lifecycle.plugin.db;

import com.oracle.weblogic.lifecycle.LifecycleContext;
import com.oracle.weblogic.lifecycle.LifecycleException;
import com.oracle.weblogic.lifecycle.LifecyclePartition;
import com.oracle.weblogic.lifecycle.LifecycleRuntime;
import com.oracle.weblogic.lifecycle.PartitionPlugin;
import com.oracle.weblogic.lifecycle.RuntimePlugin;
import com.oracle.weblogic.lifecycle.core.LifecyclePartitionImpl;
import com.oracle.weblogic.lifecycle.properties.PropertyValue;
import com.oracle.weblogic.lifecycle.properties.PropertyValueFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;

import standin.ContainerDatabaseDriver;
import standin.ContainerDatabaseDriver.Database;

import weblogic.server.GlobalServiceLocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class DatabasePluginsTest {
  private final PartitionPlugin plugin = GlobalServiceLocator.getServiceLocator().getService(PartitionPlugin.class, "database");
  private Database database;
  private LifecycleRuntime runtime;

  @Before
  public void setUp() {
    // A random name gives each test its own database, so statement lists and PDBs never carry over
    // between tests.
    String name = UUID.randomUUID().toString();
    database = ContainerDatabaseDriver.database(name);
    runtime = runtime(ContainerDatabaseDriver.URL_PREFIX + name);
  }

  static LifecycleRuntime runtime(String url) {
    Properties properties = new Properties();
    properties.setProperty("connectionURL", url);
    properties.setProperty("username", "sys");
    properties.setProperty("password", "pw");
    return new LifecycleRuntime("Database", properties);
  }

  /**
   * Arguments alternate key, value; an odd count fails with ArrayIndexOutOfBoundsException. Values
   * may be nested Maps, as pdbUser and resourceManager are.
   */
  static LifecycleContext context(Object... keysAndValues) {
    Map<Object, Object> properties = new HashMap<Object, Object>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      properties.put(keysAndValues[i], keysAndValues[i + 1]);
    }
    return new LifecycleContext(properties);
  }

  /**
   * Throws IndexOutOfBoundsException when no statement has been recorded.
   */
  private String lastStatement() {
    return database.statements.get(database.statements.size() - 1);
  }

  /**
   * Only a LifecycleException counts as the expected failure, and its message must contain the
   * given text.
   */
  private void assertFails(String message, Call call) throws Exception {
    try {
      call.run();
      fail("expected: " + message);
    } catch (LifecycleException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(message));
    }
  }

  interface Call {
    void run() throws Exception;
  }

  @Test
  public void createStartUpdateAssociateDelete() throws Exception {
    LifecyclePartition pdb = plugin.create("pdb1", context(
      "admin user", "admin", "identified by", "pw",
      "pdbUser", Map.of("name", "app", "identified by", "app_pw", "grant", Map.of("permissions", "create session")),
      "resourceManager", Map.of("plan", "p1", "shares", "2")), runtime);
    assertEquals("pdb1", pdb.getPartitionName());
    assertTrue(pdb.toString().contains("id " + database.pdb("pdb1").guid));
    assertTrue(pdb.toString().contains("username=app"));
    assertEquals("READ WRITE", database.pdb("pdb1").openMode);
    assertEquals(List.of("create session to app"), database.pdb("pdb1").grants);
    assertEquals("2", database.pdb("pdb1").planDirective.get("shares"));

    plugin.start("pdb1", null, context(), runtime);
    // The runtime holds the partition before update, and update is expected to return that same
    // partition.
    runtime.addPartition(pdb);
    assertEquals(pdb, plugin.update("pdb1", context("storage", "4G"), runtime));
    // The expected SQL includes the exact spacing the plugin builds, with two spaces around the
    // PDB name.
    assertEquals("ALTER PLUGGABLE DATABASE  pdb1  storage (4G)", lastStatement());

    LifecycleContext wls = context();
    // Associating with a server partition writes a "pdb" map into that context, keyed by PDB name,
    // with its user, password and URL; here the URL is the runtime's connectionURL.
    plugin.associate(wls, pdb, new LifecyclePartitionImpl("w", "wls1", "wls", "Server", null), runtime);
    Map<?, ?> info = (Map<?, ?>) ((Map<?, ?>) wls.getProperties().get("pdb")).get("pdb1");
    assertEquals("app", info.get("pdbUser"));
    assertEquals("app_pw", info.get("pdbPassword"));
    assertEquals(runtime.getRuntimeProperties().getProperty("connectionURL"), info.get("pdbUrl"));

    plugin.delete("pdb1", context(), runtime);
    assertNull(database.pdb("pdb1"));
    assertEquals("DROP PLUGGABLE DATABASE  pdb1 including DATAFILES", lastStatement());
  }

  @Test
  public void createOfAnExistingPdbFails() throws Exception {
    plugin.create("pdb1", context(), runtime);
    // "PDB1" collides with the existing "pdb1", so the test expects names to be compared without
    // regard to case.
    assertFails("PDB1 already exists in the database", () -> plugin.create("PDB1", context(), runtime));
  }

  @Test
  public void failingCreateRethrowsOnlyWithoutThePdb() throws Exception {
    // Cloning from a missing source fails with the database's error and leaves no PDB behind.
    assertFails("ORA-65011", () -> plugin.create("pdb1", context("from", "missing"), runtime));
    assertNull(database.pdb("pdb1"));
    // The CREATE statement now runs and then throws; because the PDB exists, create is expected to
    // succeed and open it.
    database.failAfterRunning("CREATE PLUGGABLE");
    assertNotNull(plugin.create("pdb1", context(), runtime));
    assertEquals("READ WRITE", database.pdb("pdb1").openMode);
  }

  @Test
  public void validateRejectsWrongValues() throws Exception {
    // Validation rejects a non-String storage, a pdbUser that is not a map, and a key that is not
    // a String; none of these reach the database.
    assertFails("value for storage should be a String", () -> plugin.create("pdb1", context("storage", 4), runtime));
    assertFails("value for pdbUser not specified correctly.", () -> plugin.create("pdb1", context("pdbUser", "app"), runtime));
    assertFails("It should be a String.", () -> plugin.create("pdb1", context(1, "x"), runtime));
    assertTrue(database.statements.isEmpty());
  }

  @Test
  public void storageAndPathPrefixAreFixedUp() throws Exception {
    plugin.create("pdb1", context("storage", " 2G ", "path_prefix", "/u01/"), runtime);
    // Index 1 is the CREATE statement; " 2G " should appear trimmed and the path prefix should
    // appear as given.
    String create = database.statements.get(1);
    assertTrue(create, create.contains(" storage (2G)"));
    assertTrue(create, create.contains(" path_prefix =/u01/"));
  }

  @Test
  public void startOpensOnlyAPdbThatIsNotOpenReadWrite() throws Exception {
    // Starting a PDB that does not exist fails with a "not found" message.
    assertFails("Pluggable database not found : pdb1", () -> plugin.start("pdb1", null, context(), runtime));
    plugin.create("pdb1", context(), runtime);
    plugin.start("pdb1", null, context(), runtime);
    // A PDB that is already READ WRITE only gets its open mode queried.
    assertTrue(lastStatement().startsWith("SELECT OPEN_MODE"));
    // With the mode set to MOUNTED, start must issue the open statement and leave the PDB READ
    // WRITE.
    database.pdb("pdb1").openMode = "MOUNTED";
    plugin.start("pdb1", null, context(), runtime);
    assertEquals("alter pluggable database pdb1 open read write", lastStatement());
    assertEquals("READ WRITE", database.pdb("pdb1").openMode);
  }

  @Test
  public void deleteKeepsDatafilesOnRequest() throws Exception {
    plugin.create("pdb1", context(), runtime);
    // "keep" set to "true" switches the drop to keep DATAFILES instead of including them; a second
    // delete of the same PDB fails.
    plugin.delete("pdb1", context("keep", "true"), runtime);
    assertEquals("DROP PLUGGABLE DATABASE  pdb1 keep DATAFILES", lastStatement());
    assertFails("ORA-65011", () -> plugin.delete("pdb1", context(), runtime));
  }

  @Test
  public void updateFromWlsSendsNoSql() throws Exception {
    // An update whose source is WLS returns null and sends no SQL.
    assertNull(plugin.update("pdb1", context("source", "WLS", "storage", "4G"), runtime));
    assertTrue(database.statements.isEmpty());
  }

  @Test
  public void associateTakesThePdbUrlFromThePartitionAndChecksTheType() throws Exception {
    LifecyclePartition pdb = new LifecyclePartitionImpl("1", "pdb1", "database", "Database",
      Map.of("pdbURL", PropertyValueFactory.getStringPropertyValue("jdbc:cdb:x/pdb1")));
    LifecyclePartition wls = new LifecyclePartitionImpl("2", "wls1", "wls", "Server", null);
    LifecycleContext ctx = context();
    // dissociate takes the URL from the partition's pdbURL property and writes the same pdb map as
    // associate.
    plugin.dissociate(ctx, pdb, wls, runtime);
    assertEquals("jdbc:cdb:x/pdb1", ((Map<?, ?>) ((Map<?, ?>) ctx.getProperties().get("pdb")).get("pdb1")).get("pdbUrl"));
    // The test expects this order, with the server partition first, to be rejected.
    assertFails("None of the partitions in associate are of type 'database'",
                () -> plugin.associate(context(), wls, pdb, runtime));
    LifecyclePartition unknownUrl = new LifecyclePartitionImpl("1", "pdb1", "database", "Database",
      Map.of("pdbURL", new PropertyValue() { }));
    assertFails("pdbURL property not specified properly", () -> plugin.associate(context(), unknownUrl, wls, runtime));
  }

  @Test
  public void runtimeIsRunningOnlyWhenItConnects() throws Exception {
    RuntimePlugin runtimePlugin = GlobalServiceLocator.getServiceLocator().getService(RuntimePlugin.class, "database");
    // The runtime counts as running when it can connect, and the session count going back to 0
    // shows the connection was closed; a URL that cannot connect gives false.
    assertTrue(runtimePlugin.isRunning(runtime));
    assertEquals(0, database.sessions.get());
    assertFalse(runtimePlugin.isRunning(runtime("jdbc:nothing:here")));
  }
}
