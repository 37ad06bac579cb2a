// Stand-in for the host's lifecycle configuration: a list of resources, global or of a service.
package com.oracle.weblogic.lifecycle.config;

import java.util.ArrayList;
import java.util.List;

import org.glassfish.hk2.api.ServiceLocator;

public class Resources extends ConfigNode {
  private final List<Resource> resources = new ArrayList<Resource>();

  public List<Resource> getResources() {
    return resources;
  }

  public Resource addResource(Resource resource) {
    resources.add(adopt(resource));
    fire(this, "resource", null, resource);
    return resource;
  }

  public void removeResource(Resource resource) {
    resources.remove(resource);
    fire(this, "resource", resource, null);
  }

  /**
   * The first ResourceHandler service that handles the resource.
   */
  public ResourceHandler getResourceHandler(Resource resource, ServiceLocator locator) {
    for (ResourceHandler handler : locator.getAllServices(ResourceHandler.class)) {
      if (handler.handles(resource)) {
        return handler;
      }
    }
    throw new IllegalArgumentException("No resource handler for resource [" + resource.getName() + "] of type [" +
                                       resource.getType() + "]");
  }
}
