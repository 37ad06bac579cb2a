package com.oracle.jrf.mt.tenant.internal.se;

import com.oracle.jrf.mt.tenant.internal.TenantContextImpl;
import com.oracle.jrf.mt.tenant.runtime.TenantContext;
import com.oracle.jrf.mt.tenant.runtime.TenantContextFactory;

import org.jvnet.hk2.annotations.Service;

/**
 * HK2 service that gives the thread's context from SEThreadLocal, or the global context where the
 * thread has none.
 */
@Service
public class TenantContextFactoryImpl implements TenantContextFactory {

  @Override
  public TenantContext getTenantContext() {
    TenantContext context = SEThreadLocal.get();
    return context != null ? context : TenantContextImpl.getGlobalContextUUID();
  }
}
