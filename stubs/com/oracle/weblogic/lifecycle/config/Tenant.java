// Stand-in for the host's lifecycle configuration: a tenant and its services.
package com.oracle.weblogic.lifecycle.config;

import java.util.ArrayList;
import java.util.List;

public class Tenant extends ConfigNode {
  private final List<Service> services = new ArrayList<Service>();

  public Tenant(String id, String name) {
    set("id", id);
    set("name", name);
  }

  public String getId() {
    return get("id");
  }

  public String getName() {
    return get("name");
  }

  public List<Service> getServices() {
    return services;
  }

  public Service addService(Service service) {
    services.add(adopt(service));
    fire(this, "service", null, service);
    return service;
  }
}
