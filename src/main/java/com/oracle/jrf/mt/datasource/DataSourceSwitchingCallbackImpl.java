/*
 * Picks the real DataSource behind a proxy for whichever tenant-service is current. It reads the
 * TenantContext from the HK2 global service locator, turns the proxy name into a tenant-specific
 * JNDI name, and looks that name up. The name is rebuilt on every call, so one bound proxy can
 * serve every tenant.
 */
package com.oracle.jrf.mt.datasource;

import com.oracle.jrf.mt.tenant.Tenant;
import com.oracle.jrf.mt.tenant.runtime.TenantContext;
import com.oracle.jrf.mt.tenant.runtime.TenantContextFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.glassfish.hk2.api.ServiceLocator;

import weblogic.jdbc.extensions.DataSourceSwitchingCallback;
import weblogic.server.GlobalServiceLocator;

public class DataSourceSwitchingCallbackImpl implements DataSourceSwitchingCallback {

  private static final String GLOBAL = "GLOBAL";
  private static final Logger logger = Logger.getLogger(Constants.DS_PROXY_LOGGER);

  public DataSourceSwitchingCallbackImpl() {
    super();
  }

  @Override
  public DataSource getDataSource(String proxyDataSourceName, String proxySwitchingProperties) {
    // The context is fetched on each call and never cached, so the result follows whatever the
    // factory returns at that moment.
    ServiceLocator serviceLocator = GlobalServiceLocator.getServiceLocator();
    TenantContextFactory tcf = serviceLocator.getService(TenantContextFactory.class);
    TenantContext tenantContext = tcf.getTenantContext();

    DataSource ds = null;
    String dataSourceName = null;
    try {
      InitialContext ic = new InitialContext();
      dataSourceName = getDataSourceName(tenantContext, proxyDataSourceName);
      ds = (DataSource)ic.lookup(dataSourceName);
    } catch (NamingException e) {
      logger.log(Level.WARNING, "could not find datasource [" + dataSourceName + "] " + "for via proxy-datasource [" +
                 proxyDataSourceName + "]", e);
      // A failed lookup is logged with both names and rethrown unchecked, so DataSourceProxy
      // callers see a RuntimeException rather than an SQLException.
      throw new RuntimeException(e);
    }
    return ds;
  }


  /**
   * Get the normalized DataSource name
   */
  public static String getDataSourceName(TenantContext tenantContext, String proxyDataSource) {
    Tenant tenant = tenantContext.getTenant();
    String tenantName = tenant.getTenantName();
    String serviceName = tenantContext.getServiceName();
    // The global tenant (GLOBAL_UUID or id "0") maps proxy "jdbc/app" to "jdbc/app_GLOBAL"; tenant
    // "t1" with service "s1" maps it to "jdbc/app_t1_s1".
    if (TenantContext.GLOBAL_UUID.equals(tenant.getTenantUUID()) || "0".equals(tenant.getTenantId()))
      return proxyDataSource + "_" + GLOBAL;
    else
      return proxyDataSource + "_" + tenantName + "_" + serviceName;

  }
}
