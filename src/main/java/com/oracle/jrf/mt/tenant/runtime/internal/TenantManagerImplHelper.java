package com.oracle.jrf.mt.tenant.runtime.internal;

import com.oracle.jrf.mt.tenant.Tenant;
import com.oracle.jrf.mt.tenant.internal.TenantImpl;
import com.oracle.weblogic.lifecycle.config.Tenants;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Turns the configured tenants into runtime tenants.
 */
public class TenantManagerImplHelper {

  /**
   * One tenant per configured tenant, in configuration order. A tenant id that is not a UUID
   * gives a tenant without a UUID.
   */
  public static List<Tenant> getTenants(Tenants tenants) {
    List<Tenant> result = new ArrayList<Tenant>();
    for (com.oracle.weblogic.lifecycle.config.Tenant tenant : tenants.getTenants()) {
      result.add(new TenantImpl(tenant.getName(), toUUID(tenant.getId()), tenant.getId()));
    }
    return result;
  }

  /**
   * Null when the id is not a UUID.
   */
  public static UUID toUUID(String id) {
    try {
      return UUID.fromString(id);
    } catch (IllegalArgumentException iae) {
      return null;
    }
  }
}
