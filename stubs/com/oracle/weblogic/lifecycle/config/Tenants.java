// Stand-in for the host's lifecycle configuration: the tenants and the global resources.
package com.oracle.weblogic.lifecycle.config;

import java.util.ArrayList;
import java.util.List;

public class Tenants extends ConfigNode {
  private final List<Tenant> tenants = new ArrayList<Tenant>();
  private final Resources resources = adopt(new Resources());

  public List<Tenant> getTenants() {
    return tenants;
  }

  public Resources getResources() {
    return resources;
  }

  public Tenant addTenant(Tenant tenant) {
    tenants.add(adopt(tenant));
    fire(this, "tenant", null, tenant);
    return tenant;
  }

  public Tenant getTenant(String id) {
    for (Tenant tenant : tenants) {
      if (tenant.getId().equals(id)) {
        return tenant;
      }
    }
    return null;
  }

  public Service getServiceById(String id) {
    for (Tenant tenant : tenants) {
      for (Service service : tenant.getServices()) {
        if (id.equals(service.getId())) {
          return service;
        }
      }
    }
    return null;
  }
}
