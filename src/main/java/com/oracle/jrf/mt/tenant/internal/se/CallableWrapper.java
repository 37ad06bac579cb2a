package com.oracle.jrf.mt.tenant.internal.se;

import com.oracle.jrf.mt.tenant.runtime.TenantContext;

import java.util.concurrent.Callable;

/**
 * Wrapper for a Callable that executes the Callable with the given
 * TenantContext set on the current Thread and clears it afterwards.
 */
public class CallableWrapper<T> implements Callable {
  /// The Callable that should be executed with the TenantContext set.
  Callable<T> action;
  /// The TenantContext that should be set when the action is executed.
  TenantContext context;

  public CallableWrapper() {

  }

  public CallableWrapper(Callable<T> action, TenantContext context) {
    this.action = action;
    this.context = context;
  }

  /**
   * The context is cleared in finally, so a thread that runs this and is then reused never carries
   * this tenant into its next task. It is reset to null, not to any earlier value.
   */
  public T call() throws Exception {
    SEThreadLocal.set(context);
    try {
      return action.call();
    } finally {
      SEThreadLocal.set(null);
    }
  }
}
