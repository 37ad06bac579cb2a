import com.oracle.jrf.mt.datasource.DataSourceSwitchingCallbackImpl;
import com.oracle.jrf.mt.tenant.runtime.TenantTaskRunner;
import com.oracle.weblogic.lifecycle.config.LifecycleConfig;
import com.oracle.weblogic.lifecycle.config.Resource;
import com.oracle.weblogic.lifecycle.config.Resources;
import com.oracle.weblogic.lifecycle.config.Service;
import com.oracle.weblogic.lifecycle.config.Tenant;
import com.oracle.weblogic.lifecycle.core.LifecycleConfigFactory;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.sql.DataSource;

import org.glassfish.hk2.api.ServiceLocator;

import weblogic.server.GlobalServiceLocator;

/**
 * Does the host's part, and no more, for the server-side services: the service locator, the JNDI
 * tree, a lifecycle configuration, and the calls a server makes on them.
 */
public class ServerExample {

    public static void main(String[] args) throws Exception {
        ServiceLocator locator = GlobalServiceLocator.getServiceLocator();
        InitialContext ic = new InitialContext();
        ic.createSubcontext("jdbc");

        LifecycleConfig config = lifecycleConfig();
        locator.getService(LifecycleConfigFactory.class).loadLifecycleConfig(config);
        System.out.println("configuration loaded, bound: " + bound(ic));

        DataSource app = (DataSource) ic.lookup("jdbc/app");
        System.out.println("global context: " + url(app));
        locator.getService(TenantTaskRunner.class).switchPDBWithTenant("t1-id", "app", "s1", null, () -> {
            System.out.println("tenant t1, service s1: " + url(app));
            return null;
        });

        Resource proxy = config.getTenants().getResources().getResources().get(1);
        proxy.setPropertyValue("proxy-switching-properties", "changed");
        System.out.println("after a change of jdbc/app, bound: " + bound(ic));
        System.out.println("global context: " + url((DataSource) ic.lookup("jdbc/app")));

        Resources serviceResources = config.getTenants().getTenants().get(0).getServices().get(0).getResources();
        serviceResources.removeResource(serviceResources.getResources().get(0));
        System.out.println("after removal of jdbc/app_t1_s1, bound: " + bound(ic));
    }

    static LifecycleConfig lifecycleConfig() {
        LifecycleConfig config = new LifecycleConfig();
        Resources global = config.getTenants().getResources();
        global.addResource(dataSource("jdbc/app_GLOBAL", "jdbc:h2:mem:global"));
        Resource proxy = global.addResource(new Resource("jdbc/app", "proxy-datasource"));
        proxy.setPropertyValue("proxy-switching-class", DataSourceSwitchingCallbackImpl.class.getName());
        proxy.setPropertyValue("proxy-switching-properties", "none");
        global.addResource(new Resource("jdbc/app-properties", "jdbc-properties")).setPropertyValue("fetch-size", "100");

        Tenant t1 = config.getTenants().addTenant(new Tenant("t1-id", "t1"));
        Service s1 = t1.addService(new Service("8d5c7c0e-1e0a-4b8a-9d61-2f1a6c0d4e11", "s1", "app"));
        s1.createResourcesIfNotFound().addResource(dataSource("jdbc/app_t1_s1", "jdbc:h2:mem:t1_s1"));
        return config;
    }

    static Resource dataSource(String name, String url) {
        Resource resource = new Resource(name, "datasource");
        resource.setPropertyValue("datasource-class", "org.h2.jdbcx.JdbcDataSource");
        resource.setPropertyValue("url", url + ";DB_CLOSE_DELAY=-1");
        resource.setPropertyValue("user", "sa");
        return resource;
    }

    static String url(DataSource dataSource) throws Exception {
        try (Connection connection = dataSource.getConnection()) {
            return connection.getMetaData().getURL();
        }
    }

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
