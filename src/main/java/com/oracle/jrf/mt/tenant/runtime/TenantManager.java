package com.oracle.jrf.mt.tenant.runtime;

import java.util.UUID;

import org.jvnet.hk2.annotations.Contract;

/**
 * Resolves tenant contexts from the tenant configuration.
 */
@Contract
public interface TenantManager {

  TenantContext getTenant(String tenantID, String serviceName, String serviceType);

  TenantContext getTenantContext(UUID serviceUUID);
}
