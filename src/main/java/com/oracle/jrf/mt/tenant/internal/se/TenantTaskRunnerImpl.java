/*
 * Runs a caller's task while the current thread is bound to a chosen tenant context in the SE
 * environment, then puts back the context that was in place before. Each Callable entry point
 * checks its arguments and rejects PropagationMode.ALL. It then uses the injected HK2
 * ServiceLocator to find a TenantContextFactory and the TenantManager named "se", and requires the
 * thread to start in the global context. The target context comes from the manager, either by
 * tenant id, service name and type, or by service UUID. That context is stored in SEThreadLocal
 * while the task runs, and any Exception the task throws is wrapped in ExecutionException. The
 * Runnable overloads adapt their task into a Callable that returns null and delegate to the
 * matching Callable method.
 */
package com.oracle.jrf.mt.tenant.internal.se;

import com.oracle.jrf.mt.tenant.runtime.TenantContext;
import com.oracle.jrf.mt.tenant.runtime.TenantContextFactory;
import com.oracle.jrf.mt.tenant.runtime.TenantManager;
import com.oracle.jrf.mt.tenant.runtime.TenantTaskRunner;
import com.oracle.weblogic.lifecycle.core.LifecycleUtils;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import org.glassfish.hk2.api.ServiceLocator;
import org.jvnet.hk2.annotations.Service;

/**
 * Registered as an HK2 service, so callers obtain it through the locator rather than constructing
 * it.
 */
@Service
public class TenantTaskRunnerImpl implements TenantTaskRunner {

  /**
   * Used on every call to look up the factory and the "se" manager; nothing is cached, so each
   * call sees the current registrations.
   */
  @Inject
  private ServiceLocator locator;

  
  @Override
  public <T> T switchPDBWithTenant(String tenantId, String serviceType, String serviceName, PropagationMode propagationMode, Callable<T> action) throws ExecutionException {
     
    // Checks run in the order name, type, tenant id, action, so when several arguments are bad the
    // first failing one decides the exception message; an empty string fails exactly like null.
    if (!ok(serviceName)){
      throw new IllegalArgumentException( "Error:Service Name Passed is either null or empty");
    }
    if (!ok(serviceType)){
      throw new IllegalArgumentException( "Error:Service Type Passed is either null or empty");
    }
    if (!ok(tenantId)){
      throw new IllegalArgumentException( "Error:TenantID Passed is either null or empty");
    }
    if (action == null){
      throw new IllegalArgumentException( "Error:Null callable passed");
    }
    
    // A null mode passes this check and is otherwise only logged.
    if (propagationMode != null && propagationMode == PropagationMode.ALL){
      throw new IllegalArgumentException( "PropagationMode.ALL not supported in SE");
    }
    
    if (LifecycleUtils.isDebugEnabled()) {
      LifecycleUtils.debug("TenantTaskRunnerImpl SE:switchTenantContext"
                           + " tenantId=" + tenantId
                           + " serviceName" + serviceName
                           + " serviceType=" + serviceType
                           + " propagationMode=" + propagationMode);
    }
    
    TenantContextFactory tcf = locator.getService(TenantContextFactory.class);
    if (tcf == null){
      throw new IllegalStateException("Error: TenantContextFactory IS NULL");
    }    
    // The context in force on entry is kept so the finally block can restore it after the task.
    TenantContext startTenantContext = tcf.getTenantContext(); 
    if (startTenantContext == null){
      throw new IllegalStateException("Error: Tenant Switch can only be done from Global Tenant scope: Current TenantContext is NULL");
    }
    // This overload tests globality with isGlobal(), while the UUID overload compares the tenant's
    // UUID with GLOBAL_UUID.
    if (!startTenantContext.isGlobal()){
      throw new IllegalStateException("Error: Tenant Switch  can only be done from Global Context");
    }
    TenantManager manager = locator.getService(TenantManager.class, "se");
    if (manager == null)
      throw new IllegalStateException("TenantTaskRunner:  TenantManager IS null");
    TenantContext context = manager.getTenant(tenantId, serviceName, serviceType);
    if ( context == null)
      throw new IllegalArgumentException("TenantTaskRunner: A valid TenantContext could not be computed from information provided. Please provide valid Tenant information");
    // Set only after every lookup has succeeded, so a failed lookup leaves the thread's context
    // untouched.
    SEThreadLocal.set(context);
    try {
      return action.call();
    } catch (Exception ex) {
      throw new ExecutionException(ex.getMessage(), ex);
    } finally {
      // Restores the starting global context whether the task returned or threw, so the thread
      // does not stay bound to the tenant.
      SEThreadLocal.set(startTenantContext);
    }
  }
  
  @Override
  public void switchPDBWithTenant(String tenantId, String serviceType, String serviceName, PropagationMode propagationMode, final Runnable action) throws ExecutionException {
 
    // Checked here because the anonymous Callable built below is never null, so the delegate's own
    // null check could not catch a missing Runnable.
    if (action == null){
      throw new IllegalArgumentException( "Error:Null Runnable passed");
    }
 
                                 
   
    switchPDBWithTenant(tenantId, serviceType, serviceName, propagationMode, new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        action.run();
        return null;
      }
    });
  }
  
  /**
   * True only for a non-null string of at least one character; whitespace such as " " counts as
   * valid.
   */
  private static boolean ok(final String s) {
    return s != null && s.length() > 0;
  }

  @Override
  public <T> T switchTenantContext(UUID serviceUUID, PropagationMode propagationMode, Callable<T> action) throws ExecutionException {
    if ( serviceUUID == null){
      throw new IllegalArgumentException( "Error: serviceUUID is null");
    }
    if (action == null){
      throw new IllegalArgumentException( "Error:Null callable passed");
    }
    if (propagationMode != null && propagationMode == PropagationMode.ALL){
      throw new IllegalArgumentException( "PropagationMode.ALL not supported in SE");
    }
    
    if (LifecycleUtils.isDebugEnabled()) {
      LifecycleUtils.debug("TenantTaskRunnerImpl SE:switchTenantContext"
                           + " serviceUUID=" + serviceUUID
                           
                           + " propagationMode=" + propagationMode);
    }
 
    TenantContextFactory tcf = locator.getService(TenantContextFactory.class);
    if (tcf == null){
      throw new IllegalStateException("Error: TenantContextFactory IS NULL");
    }    
    TenantContext startTenantContext = tcf.getTenantContext();
    if (startTenantContext == null){
      throw new IllegalStateException("Error: Tenant Switch can only be done from Global Tenant scope: Current TenantContext is NULL");
    }
    // Reads the UUID from the start context's tenant, so that context is expected to carry a
    // tenant.
    if(!TenantContext.GLOBAL_UUID.equals(startTenantContext.getTenant().getTenantUUID())){
      throw new IllegalStateException("Error: Tenant Switch  can only be done from Global Context");
    }
    TenantManager manager = locator.getService(TenantManager.class, "se");
    if (manager == null)
      throw new IllegalStateException("TenantTaskRunner:  TenantManager IS null");
    // Resolves the context from the UUID alone, instead of the id, name and type used by
    // switchPDBWithTenant.
    TenantContext context = manager.getTenantContext(serviceUUID);
    if ( context == null)
      throw new IllegalArgumentException("TenantTaskRunner: A valid TenantContext could not be computed from information provided. Please provide valid Tenant information");
    SEThreadLocal.set(context);
    try {
      return action.call();
    } catch (Exception ex) {
      throw new ExecutionException(ex.getMessage(), ex);
    } finally {
      // Same restore as in switchPDBWithTenant: the global context comes back on both return and
      // failure.
      SEThreadLocal.set(startTenantContext);
    }
  }

  @Override
  public void switchTenantContext(UUID serviceUUID, PropagationMode propagationMode, final Runnable action) throws ExecutionException {
    if (action == null){
      throw new IllegalArgumentException( "Error:Null Runnable passed");
    }
 
                                 
    if (LifecycleUtils.isDebugEnabled()) {
      LifecycleUtils.debug("TenantTaskRunnerImpl SE:switchTenantContext"
                           + " serviceUUID=" + serviceUUID
                           + " propagationMode=" + propagationMode);
    }
    
    // The adapter's null result is discarded, and anything run() throws reaches the caller wrapped
    // in ExecutionException.
    switchTenantContext(serviceUUID, propagationMode, new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        action.run();
        return null;
      }
    });
  }
}
