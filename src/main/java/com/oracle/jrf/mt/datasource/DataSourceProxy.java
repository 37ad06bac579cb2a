package com.oracle.jrf.mt.datasource;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.sql.DataSource;

import weblogic.jdbc.extensions.DataSourceSwitchingCallback;

/**
 * Proxy class to set on JNDI tree from where it can be bound from servlets etc.
 * This class delegates getConnection method to the callback creating the actual
 * datasource.
 */
public class DataSourceProxy implements DataSource, Referenceable {

  /**
   * Assigned only by setProxySwitchingClass, and stays null until that succeeds.
   */
  private DataSourceSwitchingCallback callback;
  /**
   * Name of the proxy-datasource without the tenant-service information
   */
  private String name;
  /**
   * Assigned only after the callback class has loaded and been instantiated, so a non-null value
   * here means callback is non-null too.
   */
  private String proxySwitchingClassName;
  private String proxySwitchingProperties;
  private Logger logger = Logger.getLogger(Constants.DS_PROXY_LOGGER);

  public DataSourceProxy() {
    super();

  }

  /**
   * Sets the name of the DataSourceProxy
   * @param name String name of the proxy-datasource
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * Get the connection from the datasource selected for the current tenant-service
   * @return Connection JDBC Connection retrieved from the datasource
   * @exception SQLException if datasource is not able to provide a connection
   */
  public Connection getConnection() throws SQLException {

    // The target datasource is resolved again on every call, so the tenant context at call time
    // decides which pool the connection comes from.
    Connection con = getDataSource().getConnection();

    // The URL needs a metadata round trip, so it is fetched only when FINEST is enabled.
    if (logger.isLoggable(Level.FINEST))
      logger.log(Level.FINEST, "DataSourceProxy : URL : " + con.getMetaData().getURL());
    return con;
  }

  /**
   * Get the connection from the datasource selected for the current tenant-service
   * @param username String username to try to login
   * @param password String password to try to login
   * @return Connection JDBC datasource valid connection
   * @exception SQLException if datasource is not able to provide a connection
   */
  public Connection getConnection(String username, String password) throws SQLException {
    return getDataSource().getConnection(username, password);
  }

  /**
   * Get the datasource from the callback implementation.
   * @return the datasource selected by the callback for this proxy
   */
  private DataSource getDataSource() {
    // Name and properties are passed as they are; either is null if its setter was never called.
    return getCallback().getDataSource(name, proxySwitchingProperties);
  }

  /**
   * Get the callback class from the specified proxy-switching-class.
   * @return the callback class instance
   * @throws RuntimeException if proxy-switching-class is not specified
   */
  private DataSourceSwitchingCallback getCallback() {
    // The class name is checked instead of the callback field because both are assigned together
    // in setProxySwitchingClass.
    if (proxySwitchingClassName == null)
      throw new RuntimeException("No switching class-name specified, specify value for property 'proxy-switching-class' in datasource's configuration");

    return callback;
  }

  /**
   * Get the log-writer of the underlying datasource
   * @return writer log writer of the underlying datasource, can be null
   */
  public PrintWriter getLogWriter() throws SQLException {
    return getDataSource().getLogWriter();
  }

  /**
   * Set the log-writer for logging connection related information
   * @param out log writer for connection information
   */
  public void setLogWriter(PrintWriter out) throws SQLException {
    // This applies to whichever datasource the current tenant resolves to, not to the proxy, so
    // datasources of other tenants keep their own settings.
    getDataSource().setLogWriter(out);
  }

  /**
   * Set the login timeout in seconds for make-connection request to succeed
   * @param seconds timeout in seconds
   */
  public void setLoginTimeout(int seconds) throws SQLException {
    getDataSource().setLoginTimeout(seconds);
  }

  /**
   * Get the login timeout of the underlying datasource
   * @return seconds login timeout for create-connection request
   */
  public int getLoginTimeout() throws SQLException {
    return getDataSource().getLoginTimeout();
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    return null;
  }

  public <T> T unwrap(Class<T> iface) throws SQLException {
    return getDataSource().unwrap(iface);
  }

  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    return getDataSource().isWrapperFor(iface);
  }

  public void setProxySwitchingProperties(String properties) {
    proxySwitchingProperties = properties;
  }

  public void setProxySwitchingClass(String className) {
    try {
      // The class is loaded through the thread's context class loader. A class that is not a
      // DataSourceSwitchingCallback fails the cast and ends up in the catch.
      this.callback =
          (DataSourceSwitchingCallback)Thread.currentThread().getContextClassLoader().loadClass(className).newInstance();
    } catch (Exception e) {
      logger.log(Level.WARNING, "unable to load callback implementation class [" + className + "] ", e);
      throw new IllegalArgumentException("Unable to load class : " + className);
    }
    // This runs only after loading succeeds, so a failed call leaves the previous class name and
    // callback unchanged.
    proxySwitchingClassName = className;
  }

  public Reference getReference() throws NamingException {
    // DataSourceProxyFactory rebuilds the proxy from these three addresses, so the keys must match
    // the ones it reads. Unset values are stored with null content.
    Reference ref = new Reference(getClass().getName(), DataSourceProxyFactory.class.getName(), null);
    ref.add(new StringRefAddr("name", name));
    ref.add(new StringRefAddr("proxy-switching-properties", proxySwitchingProperties));
    ref.add(new StringRefAddr("proxy-switching-class", proxySwitchingClassName));
    return ref;
  }
}
