/*
 * Runs the server-side services from a plain main method. It takes the global service locator,
 * creates a jdbc JNDI subcontext and loads the lifecycle configuration that lifecycleConfig
 * builds. It then works through tenant switching, live edits to that same configuration object,
 * the database and template partition plug-ins, and resource consumption management, in that
 * order. The helpers url and bound turn a DataSource and the jdbc subcontext into text, so each
 * step shows its effect as printed output. The tenant, service and PDB names used in main must
 * match those set in lifecycleConfig.
 */
import com.oracle.jrf.mt.datasource.DataSourceSwitchingCallbackImpl;
import com.oracle.jrf.mt.tenant.internal.se.CallableWrapper;
import com.oracle.jrf.mt.tenant.internal.se.TenantManagerImpl;
import com.oracle.jrf.mt.tenant.runtime.TenantContext;
import com.oracle.jrf.mt.tenant.runtime.TenantContextFactory;
import com.oracle.jrf.mt.tenant.runtime.TenantTaskRunner;
import com.oracle.weblogic.lifecycle.config.LifecycleConfig;
import com.oracle.weblogic.lifecycle.config.PDB;
import com.oracle.weblogic.lifecycle.config.Resource;
import com.oracle.weblogic.lifecycle.config.Resources;
import com.oracle.weblogic.lifecycle.config.Service;
import com.oracle.weblogic.lifecycle.config.Tenant;
import com.oracle.weblogic.lifecycle.core.LifecycleConfigFactory;

import com.oracle.weblogic.lifecycle.LifecycleContext;
import com.oracle.weblogic.lifecycle.LifecyclePartition;
import com.oracle.weblogic.lifecycle.LifecycleRuntime;
import com.oracle.weblogic.lifecycle.PartitionPlugin;
import com.oracle.weblogic.lifecycle.RuntimePlugin;
import com.oracle.weblogic.lifecycle.core.LifecyclePartitionImpl;
import com.oracle.weblogic.rcm.framework.RCMLogger;
import com.oracle.weblogic.rcm.framework.core.PartitionLocknFlag;
import com.oracle.weblogic.rcm.framework.core.RCMInitializationService;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.sql.DataSource;

import jdk.management.resource.ResourceContextFactory;

import org.glassfish.hk2.api.ServiceLocator;
import org.glassfish.hk2.extras.ExtrasUtilities;
import org.glassfish.hk2.runlevel.RunLevelController;
import org.glassfish.hk2.runlevel.RunLevelServiceUtilities;

import standin.ContainerDatabaseDriver;
import standin.ProvisioningEndpoint;

import weblogic.management.partition.PartitionManager;
import weblogic.management.provider.ManagementService;
import weblogic.security.service.PrivilegedActions;
import weblogic.server.GlobalServiceLocator;

/**
 * Does the host's part, and no more, for the server-side services: the service locator, the JNDI
 * tree, a lifecycle configuration, and the calls a server makes on them.
 */
public class ServerExample {

    /**
     * UUID of service s2: lifecycleConfig gives this value to s2, and main uses it to find and
     * switch to that service's tenant context, so both uses stay tied to one constant.
     */
    static final UUID S2 = UUID.fromString("6a1f3e2d-9b4c-4e5f-8d7a-1c2b3a4d5e6f");
    /** Held so that its level and handler are not lost with a collected logger. */
    static final Logger rcmLog = Logger.getLogger(RCMLogger.LOGGER_NAME);

    public static void main(String[] args) throws Exception {
        ServiceLocator locator = GlobalServiceLocator.getServiceLocator();
        InitialContext ic = new InitialContext();
        // The subcontext is created before the configuration is loaded, and bound lists the names
        // under this same "jdbc" context.
        ic.createSubcontext("jdbc");

        LifecycleConfig config = lifecycleConfig();
        // The configuration goes to the locator's LifecycleConfigFactory, and the bound listing
        // that follows shows which jdbc names exist after the load.
        locator.getService(LifecycleConfigFactory.class).loadLifecycleConfig(config);
        System.out.println("configuration loaded, bound: " + bound(ic));

        // This one DataSource is looked up once and reused in the tenant callback and the
        // CallableWrapper, so any difference in the printed URL comes from the context
        // getConnection runs in, not from a new lookup.
        DataSource app = (DataSource) ic.lookup("jdbc/app");
        System.out.println("global context: " + url(app));
        TenantTaskRunner runner = locator.getService(TenantTaskRunner.class);
        // "t1-id", "app" and "s1" are the tenant id, the service's third constructor argument and
        // the service name given in lifecycleConfig; the callback returns null because only its
        // printing matters.
        runner.switchPDBWithTenant("t1-id", "app", "s1", null, () -> {
            System.out.println("tenant t1, service s1: " + url(app));
            return null;
        });

        TenantManagerImpl manager = locator.getService(TenantManagerImpl.class);
        // "pdb-t1" is the PDB name set on service s1 in lifecycleConfig.
        TenantContext t1s1 = manager.getTenantContextForPDB("pdb-t1");
        System.out.println("tenant context of PDB pdb-t1: " + t1s1);
        // The wrapper is called directly on this thread, with t1s1 as the context it is given.
        System.out.println("through a CallableWrapper in that context: " + new CallableWrapper<String>(() -> url(app), t1s1).call());
        System.out.println("tenant context of service s2: " + manager.getTenantContext(S2));
        System.out.println("services " + manager.getServices() + ", tenants " + manager.getTenants());
        // Inside the runnable the current context is read back from TenantContextFactory, which
        // shows what the switch by UUID put in effect.
        runner.switchTenantContext(S2, null, () -> System.out.println(
            "switched by service UUID to " + locator.getService(TenantContextFactory.class).getTenantContext()));

        // Index 1 is the jdbc/app proxy, because lifecycleConfig adds jdbc/app_GLOBAL, jdbc/app
        // and jdbc/app-properties in that order; changing that order changes which resource this
        // picks.
        Resource proxy = config.getTenants().getResources().getResources().get(1);
        // The property is changed on the object that was already loaded, and the listing and fresh
        // lookup after it show the result.
        proxy.setPropertyValue("proxy-switching-properties", "changed");
        System.out.println("after a change of jdbc/app, bound: " + bound(ic));
        // A fresh lookup is made here rather than reusing app, so the printed URL reflects what
        // jdbc/app is bound to now.
        System.out.println("global context: " + url((DataSource) ic.lookup("jdbc/app")));

        // Tenant 0 is t1 and its service 0 is s1; the resource at index 0 is jdbc/app_t1_s1, the
        // only one lifecycleConfig adds to s1.
        Resources serviceResources = config.getTenants().getTenants().get(0).getServices().get(0).getResources();
        serviceResources.removeResource(serviceResources.getResources().get(0));
        System.out.println("after removal of jdbc/app_t1_s1, bound: " + bound(ic));

        databasePlugins(locator);
        templatePlugin(locator);
        resourceConsumptionManagement(locator);
    }

    /**
     * Run levels start the RCM services; the partition manager's calls go through the RCM interceptor.
     */
    static void resourceConsumptionManagement(ServiceLocator locator) throws Exception {
        // The RCM logger gets level FINE and stops passing records to parent handlers, so each of
        // its messages is printed once, by the handler below, in the same output stream as
        // everything else.
        rcmLog.setLevel(Level.FINE);
        rcmLog.setUseParentHandlers(false);
        rcmLog.addHandler(new Handler() {
            public void publish(LogRecord record) {
                System.out.println("RCM logged " + record.getLevel() + ": " + record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
        // The same check guards the resource-context lookups after start and shutdown, so those
        // lines print "none" when JDK resource management is off.
        System.out.println("JDK resource management enabled: " + ResourceContextFactory.isEnabled());
        // The interceptor service and the run-level service are enabled on the locator before the
        // RunLevelController is taken from it below.
        ExtrasUtilities.enableDefaultInterceptorServiceImplementation(locator);
        RunLevelServiceUtilities.enableRunLevelService(locator);
        // partition1 is created in the domain under the kernel identity and given resource manager
        // rm1; startPartition, shutdownPartition and getPartitionLocknFlag all use this same name.
        ManagementService.getRuntimeAccess(PrivilegedActions.getKernelIdentityAction().run()).getDomain()
            .createPartition("partition1").setResourceManager("rm1");

        RunLevelController controller = locator.getService(RunLevelController.class);
        // Moves the run level up to 10 and prints the level reached.
        controller.proceedTo(10);
        System.out.println("run level " + controller.getCurrentRunLevel());
        PartitionManager partitions = locator.getService(PartitionManager.class);
        // The flags reference is taken before the partition starts and printed after start and
        // after shutdown, so the two lines show its state at each point.
        PartitionLocknFlag flags = RCMInitializationService.getInstance().getPartitionLocknFlag("partition1");
        partitions.startPartition("partition1");
        System.out.println("partition1 " + partitions.getState("partition1") + ", " + flags + ", resource context: " +
                           (ResourceContextFactory.isEnabled() ? ResourceContextFactory.getInstance().lookup("partition1").getName() : "none"));
        // After the shutdown the lookup result is printed as it is, not through getName, so a null
        // result prints as "null" rather than failing.
        partitions.shutdownPartition("partition1", 30, false, true);
        System.out.println("partition1 " + partitions.getState("partition1") + ", " + flags + ", resource context: " +
                           (ResourceContextFactory.isEnabled() ? ResourceContextFactory.getInstance().lookup("partition1") : "none"));
        // Brings the run level back down to 0.
        controller.proceedTo(0);
        System.out.println("run level " + controller.getCurrentRunLevel());
    }

    /**
     * The database plug-ins against the container-database stand-in.
     */
    static void databasePlugins(ServiceLocator locator) throws Exception {
        Properties connection = new Properties();
        // The URL is the driver's prefix followed by "cdb1", the same name used with
        // ContainerDatabaseDriver.database below to inspect the result.
        connection.setProperty("connectionURL", ContainerDatabaseDriver.URL_PREFIX + "cdb1");
        connection.setProperty("username", "sys");
        connection.setProperty("password", "change_on_install");
        LifecycleRuntime database = new LifecycleRuntime("Database", connection);
        // Asks the "database" RuntimePlugin whether this runtime reports as running.
        System.out.println("database running: " + locator.getService(RuntimePlugin.class, "database").isRunning(database));

        PartitionPlugin plugin = locator.getService(PartitionPlugin.class, "database");
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("admin user", "pdbadmin");
        properties.put("identified by", "pdbadmin_pw");
        properties.put("storage", "2G");
        // Nested settings are given as Map.of maps inside the mutable HashMap that the
        // LifecycleContext receives.
        properties.put("pdbUser", Map.of("name", "app", "identified by", "app_pw",
                                         "grant", Map.of("permissions", "create session")));
        properties.put("resourceManager", Map.of("plan", "tenant_plan", "shares", "3"));
        LifecyclePartition pdb = plugin.create("pdb1", new LifecycleContext(properties), database);
        // The created partition is added to the runtime, and the later start, update, associate
        // and delete calls pass that same runtime.
        database.addPartition(pdb);
        System.out.println("created " + pdb);
        plugin.start("pdb1", null, new LifecycleContext(new HashMap<String, Object>()), database);
        // The Map.of map is copied into a HashMap, so the context receives a mutable map.
        Map<String, Object> storage = new HashMap<String, Object>(Map.of("storage", "4G"));
        System.out.println("updated " + plugin.update("pdb1", new LifecycleContext(storage), database));

        LifecycleContext wls = new LifecycleContext(new HashMap<String, Object>());
        // Associates pdb1 with a new partition named partition1 of type "wls"; the plug-in's
        // result is read back from the wls context under the key "pdb".
        plugin.associate(wls, pdb, new LifecyclePartitionImpl("wls-1", "partition1", "wls", "Server", null), database);
        System.out.println("associated: " + wls.getProperties().get("pdb"));
        // The PDBs are printed before and after delete, and then every statement the container
        // database received.
        System.out.println("container database: " + ContainerDatabaseDriver.database("cdb1").pdbs.values());
        plugin.delete("pdb1", new LifecycleContext(new HashMap<String, Object>()), database);
        System.out.println("after delete: " + ContainerDatabaseDriver.database("cdb1").pdbs.values());
        System.out.println("statements the container database ran:");
        ContainerDatabaseDriver.database("cdb1").statements.forEach(sql -> System.out.println("  " + sql));
    }

    /**
     * The template plug-in against the provisioning-endpoint stand-in.
     */
    static void templatePlugin(ServiceLocator locator) throws Exception {
        // Try-with-resources closes the endpoint when the example ends, even if a plug-in call
        // throws.
        try (ProvisioningEndpoint endpoint = new ProvisioningEndpoint("admin", "admin_pw")) {
            Properties connection = new Properties();
            connection.setProperty("hostname", "127.0.0.1");
            // The port comes from the endpoint itself, and the credentials below are the ones the
            // endpoint was constructed with.
            connection.setProperty("port", Integer.toString(endpoint.getPort()));
            connection.setProperty("username", "admin");
            connection.setProperty("password", "admin_pw");
            LifecycleRuntime server = new LifecycleRuntime("Server", connection);
            Map<String, Object> properties = new HashMap<String, Object>();
            properties.put("componentName", "orders");
            properties.put("configurableAttributes", Map.of("orders-ds", Map.of("url", "jdbc:cdb:cdb1")));
            properties.put("properties", Map.of("tier", "gold"));
            PartitionPlugin plugin = locator.getService(PartitionPlugin.class, "template");
            // The same properties are passed to create and delete, and endpoint.partitions is
            // printed after each call.
            plugin.create("partition1", new LifecycleContext(properties), server);
            System.out.println("provisioned: " + endpoint.partitions);
            plugin.delete("partition1", new LifecycleContext(properties), server);
            System.out.println("after deprovision: " + endpoint.partitions);
            System.out.println("provisioning endpoint received:");
            // Prints each request body the endpoint received during create and delete.
            endpoint.bodies.forEach(body -> System.out.println("  " + body));
        }
    }

    /**
     * Builds three global resources (a data source, the jdbc/app proxy and a jdbc-properties
     * entry), tenant t1 with service s1 that has its own data source and PDB, and tenant t2 with
     * service s2 and no resources; main indexes into this structure by position.
     */
    static LifecycleConfig lifecycleConfig() {
        LifecycleConfig config = new LifecycleConfig();
        Resources global = config.getTenants().getResources();
        global.addResource(dataSource("jdbc/app_GLOBAL", "jdbc:h2:mem:global"));
        Resource proxy = global.addResource(new Resource("jdbc/app", "proxy-datasource"));
        proxy.setPropertyValue("proxy-switching-class", DataSourceSwitchingCallbackImpl.class.getName());
        // main later replaces this value with "changed" to show how a change to jdbc/app is
        // handled.
        proxy.setPropertyValue("proxy-switching-properties", "none");
        global.addResource(new Resource("jdbc/app-properties", "jdbc-properties")).setPropertyValue("fetch-size", "100");

        Tenant t1 = config.getTenants().addTenant(new Tenant("t1-id", "t1"));
        Service s1 = t1.addService(new Service("8d5c7c0e-1e0a-4b8a-9d61-2f1a6c0d4e11", "s1", "app"));
        // createResourcesIfNotFound gives s1 a Resources container to add to.
        s1.createResourcesIfNotFound().addResource(dataSource("jdbc/app_t1_s1", "jdbc:h2:mem:t1_s1"));
        s1.setPdb(new PDB("pdb-t1", "PDBT1", new Date()));
        // Service s2 takes its id from S2, so main's lookups by that UUID reach it.
        config.getTenants().addTenant(new Tenant("5f0c2a47-3c1e-4d7a-8a55-0b6e1d2c9f30", "t2"))
            .addService(new Service(S2.toString(), "s2", "app"));
        return config;
    }

    /**
     * Builds an H2 JdbcDataSource resource; ";DB_CLOSE_DELAY=-1" keeps the in-memory database
     * alive after its last connection closes, for example "jdbc:h2:mem:global" becomes
     * "jdbc:h2:mem:global;DB_CLOSE_DELAY=-1".
     */
    static Resource dataSource(String name, String url) {
        Resource resource = new Resource(name, "datasource");
        resource.setPropertyValue("datasource-class", "org.h2.jdbcx.JdbcDataSource");
        resource.setPropertyValue("url", url + ";DB_CLOSE_DELAY=-1");
        resource.setPropertyValue("user", "sa");
        return resource;
    }

    /**
     * Opens a connection, returns the URL from its metadata and closes it, which shows which
     * database the DataSource reached.
     */
    static String url(DataSource dataSource) throws Exception {
        try (Connection connection = dataSource.getConnection()) {
            return connection.getMetaData().getURL();
        }
    }

    /**
     * Lists the direct children of the jdbc context as "jdbc/<name> (<class>)" and sorts them, so
     * the printed order does not depend on the naming implementation.
     */
    static List<String> bound(InitialContext ic) throws Exception {
        List<String> names = new ArrayList<String>();
        NamingEnumeration<NameClassPair> list = ic.list("jdbc");
        while (list.hasMore()) {
            NameClassPair pair = list.next();
            names.add("jdbc/" + pair.getName() + " (" + pair.getClassName() + ")");
        }
        Collections.sort(names);
        return names;
    }
}
