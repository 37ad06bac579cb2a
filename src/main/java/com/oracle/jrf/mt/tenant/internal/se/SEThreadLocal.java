package com.oracle.jrf.mt.tenant.internal.se;

import com.oracle.jrf.mt.tenant.runtime.TenantContext;

/**
 * The tenant context of each thread; null when none is set.
 */
public class SEThreadLocal {
  private static final ThreadLocal<TenantContext> CONTEXT = new ThreadLocal<TenantContext>();

  public static void set(TenantContext context) {
    CONTEXT.set(context);
  }

  public static TenantContext get() {
    return CONTEXT.get();
  }
}
