package com.oracle.jrf.mt.datasource;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * Object factory that recreates a DataSourceProxy from its JNDI reference.
 */
public class DataSourceProxyFactory implements ObjectFactory {

  public DataSourceProxyFactory() {
    super();
  }

  /**
   * Recreate the proxy datasource from the reference retrieved from naming context.
   * @return the configured DataSourceProxy, or null if obj is not a Reference
   */
  @Override
  public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment) throws Exception {

    Object result = null;

    // Any other object yields null, which under the ObjectFactory contract lets the naming service
    // try other factories.
    if (obj instanceof Reference) {
      Reference ref = (Reference)obj;

      String proxyDSName = getStringRefAddrValue(ref, "name");
      String proxySwitchingProperties = getStringRefAddrValue(ref, "proxy-switching-properties");
      String proxySwitchingClass = getStringRefAddrValue(ref, "proxy-switching-class");

      // The class named in the reference must be DataSourceProxy or a subclass with a no-argument
      // constructor; otherwise the cast or the instantiation fails.
      Class proxyClass = Class.forName(ref.getClassName());
      DataSourceProxy proxy = (DataSourceProxy)proxyClass.newInstance();

      proxy.setName(proxyDSName);
      proxy.setProxySwitchingProperties(proxySwitchingProperties);
      // This call is made last and can throw, so a proxy whose callback failed to load is never
      // returned.
      proxy.setProxySwitchingClass(proxySwitchingClass);

      result = proxy;
    }
    return result;
  }

  private String getStringRefAddrValue(Reference ref, String refAddrName) {
    // A missing address returns null, and the setters accept null as is.
    if (ref.get(refAddrName) != null)
      return (String)ref.get(refAddrName).getContent();
    return null;
  }
}
