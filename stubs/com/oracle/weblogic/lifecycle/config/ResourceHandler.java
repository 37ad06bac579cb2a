// Stand-in for the host's contract of a resource type's handler.
package com.oracle.weblogic.lifecycle.config;

import javax.validation.ValidationException;

import org.jvnet.hk2.annotations.Contract;

@Contract
public interface ResourceHandler {

  boolean handles(Resource resource);

  void validate(Resource resource) throws ValidationException;

  void registerResource(Resource resource);

  void unregisterResource(Resource resource);

  void reconfigureResource(Resource resource);
}
