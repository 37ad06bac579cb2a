package com.oracle.jrf.mt;

import com.oracle.weblogic.lifecycle.config.LifecycleConfig;
import com.oracle.weblogic.lifecycle.config.Resource;
import com.oracle.weblogic.lifecycle.core.LifecycleConfigFactory;

import javax.naming.InitialContext;

import org.glassfish.hk2.api.ServiceLocator;

import weblogic.server.GlobalServiceLocator;

/**
 * The host's part for the tests: the process's locator, the jdbc JNDI context, a loaded configuration.
 */
public class HostFixture {

  public static ServiceLocator load(LifecycleConfig config) throws Exception {
    new InitialContext().createSubcontext("jdbc");
    ServiceLocator locator = GlobalServiceLocator.getServiceLocator();
    locator.getService(LifecycleConfigFactory.class).loadLifecycleConfig(config);
    return locator;
  }

  /**
   * A resource with properties given as name, value, name, value...
   */
  public static Resource resource(String name, String type, String... properties) {
    Resource resource = new Resource(name, type);
    for (int i = 0; i < properties.length; i += 2) {
      resource.setPropertyValue(properties[i], properties[i + 1]);
    }
    return resource;
  }

  public static Resource h2(String name, String database) {
    return resource(name, "datasource", "datasource-class", "org.h2.jdbcx.JdbcDataSource", "url",
                    "jdbc:h2:mem:" + database + ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:servicetable.sql'");
  }
}
