/*
 * ResourceHandler for resources of type datasource: it checks the configured DataSource class,
 * binds the resource in JNDI and unbinds it. Registration does not bind the DataSource itself but
 * a javax.naming.Reference that names DataSourceObjectFactory as its factory and carries the class
 * name and every other property as string addresses, so the real object is built on first lookup.
 * Reconfiguration only logs, so property changes apply after a restart.
 */
package com.oracle.jrf.mt.datasource;

import com.oracle.weblogic.lifecycle.config.Resource;
import com.oracle.weblogic.lifecycle.config.ResourceHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.inject.Singleton;
import javax.naming.InitialContext;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.sql.DataSource;
import javax.validation.ValidationException;

import org.jvnet.hk2.annotations.Service;
import org.jvnet.hk2.config.types.Property;

@Service
@Singleton
public class DataSourceHandler implements ResourceHandler {
  private static final Logger logger = Logger.getLogger(Constants.DS_PROXY_LOGGER);

  @Override
  public boolean handles(Resource resource) {
    if (resource != null && "datasource".equals(resource.getType())) {
      return true;
    }
    return false;
  }

  /**
   * Each datasource-class property is checked by loading the class with the context class loader
   * and instantiating it through its no-arg constructor. Any failure there, including a class that
   * is not a DataSource, surfaces as an "Unable to load" ValidationException that wraps the cause.
   * A datasource resource without this property fails, and so does a resource of any other type.
   */
  @Override
  public void validate(Resource resource)
    throws ValidationException {
    if ("datasource".equals(resource.getType())) {
      boolean dataSourceClassFound = false;
      String dataSourceClass = null;
      for (Property property : resource.getProperty()) {
        if (property.getName().equals(Constants.DATASOURCE_CLASS_NAME)) {
          dataSourceClass = property.getValue();
          dataSourceClassFound = true;
          try {
            Class loadedClass =
              Thread.currentThread().getContextClassLoader().loadClass(property.getValue());
            Object o = loadedClass.newInstance();
            if (!(o instanceof DataSource)) {
              throw new ValidationException(property.getValue() + " is not of type " +
                                            Constants.DATASOURCE_CLASS_NAME);
            }
          }
          catch (Exception e) {
            throw new ValidationException("Unable to load " + Constants.DATASOURCE_CLASS_NAME + " : " +
                                          dataSourceClass, e);
          }
        }
      }
      if (!dataSourceClassFound) {
        throw new ValidationException("No property named [" + Constants.DATASOURCE_CLASS_NAME + "] specified");
      }

    } else {
      throw new ValidationException("DataSourceHandler cannot handle resource [" + resource.getName() +
                                    "] of type [" + resource.getType() + "]");
    }

  }

  /**
   * Splits the properties into the class name and a map of the rest, then rebinds the resource
   * name to a Reference, which replaces any earlier binding. Errors are logged, not thrown, so
   * callers do not see bind failures. With no datasource-class property, the Reference's class
   * name is null.
   */
  @Override
  public void registerResource(Resource resource) {

    String dataSourceClassName = null;
    Map<String, String> properties = new HashMap<String, String>();
    for (Property property : resource.getProperty()) {
      if (property.getName().equals(Constants.DATASOURCE_CLASS_NAME)) {

        dataSourceClassName = property.getValue();
        continue;
      }
      properties.put(property.getName(), property.getValue());
    }
    try {
      InitialContext ic = new InitialContext();
      ic.rebind(resource.getName(), getReference(resource.getName(), dataSourceClassName, properties));
      logger.log(Level.FINEST, "bound datasource [" + resource.getName() + "]");
    }
    catch (Exception e) {
      logger.log(Level.WARNING, "exception while setting up datasource [" + resource.getName() + "]", e);
    }
  }

  @Override
  public void unregisterResource(Resource resource) {
    logger.log(Level.FINEST, "Unregistering datasource [" + resource.getName() + "]");
    try{
      InitialContext ic = new InitialContext();
      ic.unbind(resource.getName());
      logger.log(Level.FINEST, "Finished unbinding datasource [" + resource.getName() + "]");
    }
    catch (Exception e) {
      logger.log(Level.WARNING, "exception while unregistering datasource [" + resource.getName() + "]", e);
    }
  }

  @Override
  public void reconfigureResource(Resource resource) {
    logger.log(Level.INFO,"resource [" + resource.getName() + "] reconfigured, changes will take effect upon restart");
  }


  /**
   * Encodes the properties as indexed string addresses that DataSourceObjectFactory reads back.
   * Example: {user=u, url=x} gives properties-size 2 plus key-0/value-0 and key-1/value-1, with
   * the index order following HashMap iteration.
   */
  private Reference getReference(String jndiName, String dataSourceClassName, Map<String,String> properties) {
    Reference ref = new Reference(dataSourceClassName,
                DataSourceObjectFactory.class.getName(), null);

    ref.add(new StringRefAddr("jndi-name", jndiName));
    ref.add(new StringRefAddr("properties-size", Integer.toString(properties.size())));

    int index = 0;
    for(Map.Entry<String,String> entry : properties.entrySet()) {
      ref.add(new StringRefAddr("key-" + index, entry.getKey()));
      ref.add(new StringRefAddr("value-" + index, entry.getValue()));
      index++;
    }

    if (logger.isLoggable(Level.FINEST)) {
      logger.finest("created ref for jndiname ["+jndiName+"]: "+ref.hashCode());
    }

    return ref;
  }


}
