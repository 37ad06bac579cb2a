package com.oracle.jrf.mt.tenant.runtime;

import org.jvnet.hk2.annotations.Contract;

/**
 * Gives the tenant context of the calling thread.
 */
@Contract
public interface TenantContextFactory {

  TenantContext getTenantContext();
}
