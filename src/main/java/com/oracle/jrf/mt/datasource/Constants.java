/*
 * Shared logger name and resource property keys used across the datasource proxy classes.
 */
package com.oracle.jrf.mt.datasource;

public interface Constants {

   public static final String DS_PROXY_LOGGER= "com.oracle.jrf.mt.datasource";

   public static final String PROXY_SWITCHING_PROPERTIES = "proxy-switching-properties";

   public static final String PROXY_SWITCHING_CLASS = "proxy-switching-class";

   /**
    * Property that names the DataSource class; DataSourceHandler keeps it out of the bean property
    * map.
    */
   public static final String DATASOURCE_CLASS_NAME = "datasource-class";
}
