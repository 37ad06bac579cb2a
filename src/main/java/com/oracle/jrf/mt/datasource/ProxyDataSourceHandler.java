/*
 * Manages proxy-datasource resources. Validation checks that a switching class is configured and
 * can be loaded and instantiated. Registration builds a DataSourceProxy from the resource's name
 * and properties and binds it in JNDI under that name, and removal unbinds it. Reconfiguring is an
 * unbind followed by a fresh bind, so the bound proxy carries the resource's current properties.
 */
package com.oracle.jrf.mt.datasource;

import com.oracle.weblogic.lifecycle.config.Resource;
import com.oracle.weblogic.lifecycle.config.ResourceHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.inject.Singleton;
import javax.naming.InitialContext;
import javax.validation.ValidationException;

import org.jvnet.hk2.annotations.Service;
import org.jvnet.hk2.config.types.Property;

import weblogic.jdbc.extensions.DataSourceSwitchingCallback;

/**
 * Handles resources of type <code>proxy-datasource</code> by binding a
 * DataSourceProxy in JNDI.
 */

@Service
@Singleton
public class ProxyDataSourceHandler implements ResourceHandler {

  private Logger logger = Logger.getLogger(Constants.DS_PROXY_LOGGER);

  public boolean handles(Resource resource) {

    if (resource != null && "proxy-datasource".equals(resource.getType())) {
      return true;
    }
    return false;
  }


  @Override
  public void validate(Resource resource) throws ValidationException {
    if (!"proxy-datasource".equals(resource.getType())) {
      throw new ValidationException("ProxyDataSourceHandler cannot handle resource [" + resource.getName() +
                                    "] of type [" + resource.getType() + "]");
    }
    // Every property with the switching-class name is checked, so each duplicate must load, and
    // the last value is the one kept for messages.
    boolean proxyClassFound = false;
    String proxySwitchingClass = null;
    for (Property property : resource.getProperty()) {
      // find the required properties.
      if (property.getName().equals(Constants.PROXY_SWITCHING_CLASS)) {
        proxySwitchingClass = property.getValue();
        proxyClassFound = true;
        try {
          // Loading through the thread context class loader and calling newInstance matches what
          // DataSourceProxy.setProxySwitchingClass does at registration, so the class needs a
          // public no-argument constructor.
          Class<?> switchingClass =
            Thread.currentThread().getContextClassLoader().loadClass(property.getValue());

          if (!(switchingClass.newInstance() instanceof DataSourceSwitchingCallback))
            throw new ValidationException(property.getValue() + " is not of type " + Constants.PROXY_SWITCHING_CLASS);
        } catch (Exception e) {
          // Any failure inside the try, including the type check just above, surfaces as this one
          // message, with the original exception as its cause.
          throw new ValidationException("Unable to load " + Constants.PROXY_SWITCHING_CLASS + " : " +
                                        proxySwitchingClass, e);
        }
      }
    }

    if (!proxyClassFound) {
      throw new ValidationException("No property named [" + Constants.PROXY_SWITCHING_CLASS + "] specified");
    }
  }

  /**
   * Register Datasource in JNDI
   */
  @Override
  public void registerResource(Resource resource) {
    DataSourceProxy ds = new DataSourceProxy();
    ds.setName(resource.getName());
    // Properties and class are set only when present. setProxySwitchingClass throws
    // IllegalArgumentException outside the try below, so a class that will not load stops
    // registration before anything is bound.
    if (resource.getPropertyValue(Constants.PROXY_SWITCHING_PROPERTIES) != null)
      ds.setProxySwitchingProperties(resource.getPropertyValue(Constants.PROXY_SWITCHING_PROPERTIES));
    if (resource.getPropertyValue(Constants.PROXY_SWITCHING_CLASS) != null)
      ds.setProxySwitchingClass(resource.getPropertyValue(Constants.PROXY_SWITCHING_CLASS));

    if (logger.isLoggable(Level.FINEST))
      logger.log(Level.FINEST, "setting up proxy-datasource [" + resource.getName() + "]");

    try {
      // rebind replaces any object already at this name. Because DataSourceProxy is Referenceable,
      // a provider that stores references keeps its name, properties and class for
      // DataSourceProxyFactory to rebuild it; naming errors are only logged.
      new InitialContext().rebind(resource.getName(), ds);
      if (logger.isLoggable(Level.FINEST))
        logger.log(Level.FINEST, "bound proxy-datasource [" + resource.getName() + "]");
    } catch (Exception e) {
      logger.log(Level.WARNING, "exception while setting up proxy-datasource [" + resource.getName() + "]", e);
    }
  }

  @Override
  public void unregisterResource(Resource resource) {
    if (logger.isLoggable(Level.FINEST))
      logger.log(Level.FINEST, "Unregistering proxy-datasource [" + resource.getName() + "]");

    try {
      // Unbind failures, such as a name that was never bound, are logged and not rethrown.
      new InitialContext().unbind(resource.getName());
      if (logger.isLoggable(Level.FINEST))
        logger.log(Level.FINEST, "Finished unbinding proxy-datasource [" + resource.getName() + "]");
    } catch (Exception e) {
      logger.log(Level.WARNING, "exception while unregistering proxy-datasource [" + resource.getName() + "]", e);
    }
  }

  @Override
  public void reconfigureResource(Resource resource) {
    unregisterResource(resource);
    // Between these two calls the name is unbound, so a lookup in that window fails.
    registerResource(resource);
  }

}
