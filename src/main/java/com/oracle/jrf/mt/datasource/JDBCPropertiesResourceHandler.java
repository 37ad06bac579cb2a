/*
 * Accepts resources of type jdbc-properties and only checks that each one has at least one
 * property; registering, removing and reconfiguring such a resource take no action here.
 */
package com.oracle.jrf.mt.datasource;

import com.oracle.weblogic.lifecycle.config.Resource;
import com.oracle.weblogic.lifecycle.config.ResourceHandler;

import javax.inject.Singleton;
import javax.validation.ValidationException;

import org.jvnet.hk2.annotations.Service;

/**
 * Handles resources of type <code>jdbc-properties</code>.
 */
@Service
@Singleton
public class JDBCPropertiesResourceHandler implements ResourceHandler {

  public boolean handles(Resource resource) {

    // A null resource is reported as not handled instead of failing.
    if (resource != null && "jdbc-properties".equals(resource.getType())) {
      return true;
    }
    return false;
  }


  @Override
  public void registerResource(Resource resource) {

  }

  @Override
  public void unregisterResource(Resource resource) {

  }

  @Override
  public void reconfigureResource(Resource resource) {

  }

  @Override
  public void validate(Resource resource) throws ValidationException {
    // An empty property list fails validation, and the message names the resource.
    if (resource.getProperty().size() == 0)
      throw new ValidationException("No JDBC properties specified in resource [" + resource.getName() + "]");
  }
}
