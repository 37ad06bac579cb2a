/*
 * JNDI ObjectFactory that turns the Reference bound by DataSourceHandler into a configured
 * DataSource bean on first lookup. It decodes the indexed property addresses, instantiates the
 * class the Reference names, sets each property through its JavaBean setter with the value
 * converted to the setter's type, and rebinds the JNDI name to the finished object. A password
 * property may first pass through an optional PasswordResolver that a system property names.
 */
package com.oracle.jrf.mt.datasource;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.ObjectFactory;

public class DataSourceObjectFactory implements ObjectFactory {
  private static final String PASSWORD = "password";
  /**
   * Marker address appended to a Reference once its object has been built and bound, so later
   * resolutions of that same Reference skip construction.
   */
  private static final String DATASOURCE_INITIALIZED = "datasource-initialized";
  /**
   * Set at most once, in the static initializer; it stays null when the system property is absent
   * or loading fails, and passwords are then used as configured.
   */
  private static PasswordResolver resolver = null;
  private static final Logger logger = Logger.getLogger(Constants.DS_PROXY_LOGGER);


  static {
    // The resolver class is loaded with the context class loader of the thread that first
    // initializes this class and is instantiated through its no-arg constructor; errors are only
    // logged.
    String className = System.getProperty(PasswordResolver.PASSWORD_RESOLVER_PROPERTY);
    try{

      if (className != null) {
        Class resolverClass =
          Thread.currentThread().getContextClassLoader().loadClass(className);
        resolver =
        (PasswordResolver) resolverClass.newInstance();
      }
      else {
        logger.log(Level.FINEST, "No password resolver specified via property -Dcom.oracle.jrf.mt.datasource.password-resolver");
      }
    }
    catch(Exception e) {
      logger.log(Level.WARNING, "Unable to load password-resolver ["+className+"]", e);
    }
  }

  /**
   * Returns null for anything that is not a Reference. Otherwise it builds and binds the object at
   * most once per Reference instance, and in every case returns what the JNDI name resolves to
   * afterwards.
   */
  @Override
  public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment)
    throws Exception {
    Object result = null;
    InitialContext ic = new InitialContext();

    if (obj instanceof Reference) {
      Reference ref = (Reference)obj;
      String dataSourceName = getStringRefAddrValue(ref, "jndi-name");

      if (logger.isLoggable(Level.FINEST)) {
          logger.finest("synchronizing on ref for jndi-name ["+dataSourceName+"]: "+ref.hashCode());
      }

      // Locking the Reference means concurrent resolutions of the same instance build the object
      // once; a later caller finds the marker and goes straight to the lookup.
      synchronized(ref) {
        String dataSourceInitialized = getStringRefAddrValue(ref, DATASOURCE_INITIALIZED);
        if (dataSourceInitialized == null) {
          StringRefAddr mappingSizeRefAddress = (StringRefAddr) ref.get("properties-size");
          // properties-size must be present and numeric, or this throws. Example: a size of 2
          // reads key-0/value-0 and key-1/value-1.
          int mappingSize = Integer.parseInt((String) mappingSizeRefAddress.getContent());

          Map<String, String> properties = new HashMap<String, String>();

          for (int i = 0; i < mappingSize; ++i) {
            StringRefAddr key = (StringRefAddr) ref.get("key-" + i);
            StringRefAddr value = (StringRefAddr) ref.get("value-" + i);

            properties.put((String) key.getContent(), (String) value.getContent());
          }

          result = getConfiguredObject(ref.getClassName(), properties);
          // Rebinding replaces the Reference under this name with the built object, so later
          // lookups find the object itself rather than the Reference.
          ic.rebind(dataSourceName, result);

          // now mark that the initialization of this object has completed
          ref.add(new StringRefAddr(DATASOURCE_INITIALIZED, "true"));
        }
      }
      // This final lookup also serves callers that skipped construction, returning the object an
      // earlier call bound.
      result = ic.lookup(dataSourceName);
    }
    return result;
  }

  private String getStringRefAddrValue(Reference ref, String refAddrName) {
    if (ref.get(refAddrName) != null) {
      return (String) ref.get(refAddrName).getContent();
    }
    return null;
  }

  /**
   * Creates the bean through its no-arg constructor, then for each configured entry finds the
   * JavaBean property with exactly that name and calls its setter; entries with no matching
   * property are skipped. Any failure is wrapped in a RuntimeException that names the class.
   */
  private Object getConfiguredObject(String className, Map<String, String> configuration) {

    Class beanClass;
    try {
      try {
        beanClass = Thread.currentThread().getContextClassLoader().loadClass(className);
      } catch (ClassNotFoundException e) {
        throw new RuntimeException("Unable to load class : " + className);
      }


      Object bean = beanClass.newInstance();
      BeanInfo beanInfo = Introspector.getBeanInfo(beanClass);

      PropertyDescriptor[] properties = beanInfo.getPropertyDescriptors();
      for (Map.Entry<String,String> property : configuration.entrySet()) {
        String propertyName = property.getKey();
        String value = property.getValue();

        char[] resolvedValue=null;
        // The password key matches case-insensitively; without a resolver, or if resolving throws,
        // the raw characters are used.
        if (PASSWORD.equalsIgnoreCase(propertyName)) {
          // try to resolve the password
          resolvedValue =value.toCharArray();
          if (resolver != null) {
            try{
              resolvedValue = resolver.getResolvedPassword(value.toCharArray());
            }
            catch(Exception e) {
              logger.log(Level.WARNING, "Resolving password failed", e);
            }
          }
        }
        for (PropertyDescriptor desc : properties) {
          if (desc.getName().equals(propertyName)) {
            // The conversion is chosen by the suffix of the upper-cased type name, which covers
            // primitives and their wrappers. Example: int becomes INT and java.lang.Integer
            // becomes JAVA.LANG.INTEGER, and both are parsed by Integer.valueOf; a type that
            // matches no suffix leaves result null, which is then passed to the setter.
            String type = desc.getPropertyType().getName();
            Object result=null;
            if (type != null) {
              type = type.toUpperCase();
              if (type.endsWith("INT") ||
                  type.endsWith("INTEGER")) {
                result = Integer.valueOf(value);
              }
              else if (type.endsWith("LONG")) {
                result = Long.valueOf(value);
              }
              else if (type.endsWith("DOUBLE")) {
                result = Double.valueOf(value);
              }
              else if (type.endsWith("FLOAT")) {
                result = Float.valueOf(value);
              }
              else if (type.endsWith("CHAR") ||
                       type.endsWith("CHARACTER")) {
                result = Character.valueOf(value.charAt(0));
              }
              else if (type.endsWith("SHORT")) {
                result = Short.valueOf(value);
              }
              else if (type.endsWith("BYTE")) {
                result = Byte.valueOf(value);
              }
              else if (type.endsWith("BOOLEAN")) {
                result = Boolean.valueOf(value);
              }
              else if (type.endsWith("STRING")) {
                result = value;
              }

              Method setter = desc.getWriteMethod();


              if (setter != null) {
                if (propertyName.equalsIgnoreCase(PASSWORD)) {
                  // The password setter gets the resolved characters as a String instead of the
                  // converted value.
                  setter.invoke(bean, String.valueOf(resolvedValue));
                }
                else {
                  setter.invoke(bean, result);
                }
              } else {
                // A property without a setter aborts configuration of the whole bean.
                throw new RuntimeException("Unable to find the setter method for property : " + propertyName);
              }
              break;
            } else {
              throw new RuntimeException("Unable to find the type of property : " + propertyName);
            }
          }
        }
      }

      return bean;
    } catch (Exception e) {
      throw new RuntimeException("Unable to configure [" + className + "]", e);
    }
  }

}
