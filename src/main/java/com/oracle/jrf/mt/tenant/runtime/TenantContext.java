package com.oracle.jrf.mt.tenant.runtime;

import com.oracle.jrf.mt.tenant.Tenant;

import java.util.UUID;

/**
 * The tenant and service that the current work runs for.
 */
public interface TenantContext {

  /**
   * UUID of the global tenant, whose tenant id is "0".
   */
  UUID GLOBAL_UUID = new UUID(0L, 0L);

  Tenant getTenant();

  String getServiceName();

  /**
   * True for the global tenant's context.
   */
  boolean isGlobal();
}
