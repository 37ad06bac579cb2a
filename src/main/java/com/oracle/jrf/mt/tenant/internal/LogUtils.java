package com.oracle.jrf.mt.tenant.internal;

import com.oracle.jrf.mt.tenant.runtime.TenantContext;
import com.oracle.weblogic.lifecycle.core.LifecycleUtils;

public class LogUtils {

  /**
   * Writes the context, or that there is none, to the lifecycle debug log.
   */
  public static void printTenantContext(TenantContext tenantContext) {
    LifecycleUtils.debug(tenantContext == null ? "TenantContext: none" : tenantContext.toString());
  }
}
