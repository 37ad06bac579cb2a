/*
 * Contract for running a Callable or Runnable under another tenant's context. The context is
 * chosen either by tenant id with service type and name, or by service UUID. The Callable forms
 * return the task's result, and every form is declared to throw ExecutionException.
 */
package com.oracle.jrf.mt.tenant.runtime;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.jvnet.hk2.annotations.Contract;

/**
 * Runs a task under another tenant's context and switches back afterwards.
 */
@Contract
public interface TenantTaskRunner {

  /**
   * How far the switched context reaches.
   */
  enum PropagationMode {
    /**
     * ALL is the only propagation mode defined.
     */
    ALL
  }

  <T> T switchPDBWithTenant(String tenantId, String serviceType, String serviceName, PropagationMode propagationMode,
                            Callable<T> action) throws ExecutionException;

  /**
   * Runnable form of the same switch; it returns no result.
   */
  void switchPDBWithTenant(String tenantId, String serviceType, String serviceName, PropagationMode propagationMode,
                           Runnable action) throws ExecutionException;

  <T> T switchTenantContext(UUID serviceUUID, PropagationMode propagationMode, Callable<T> action) throws ExecutionException;

  void switchTenantContext(UUID serviceUUID, PropagationMode propagationMode, Runnable action) throws ExecutionException;
}
