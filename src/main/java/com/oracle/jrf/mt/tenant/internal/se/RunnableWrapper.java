package com.oracle.jrf.mt.tenant.internal.se;

import com.oracle.jrf.mt.tenant.runtime.TenantContext;

/**
 * Wrapper for a Runnable that executes the Runnable with the given
 * TenantContext set on the current Thread and clears it afterwards.
 */
public class RunnableWrapper implements Runnable {
  /// The Runnable that should be executed with the TenantContext set.
  Runnable action;
  /// The TenantContext that should be set when the action is executed.
  TenantContext context;

  public RunnableWrapper() {

  }

  public RunnableWrapper(Runnable action,
                         TenantContext context) {
    this.action = action;
    this.context = context;
  }

  /**
   * Same rule as CallableWrapper: the context is cleared in finally even when the action throws,
   * so a reused thread starts with no tenant.
   */
  public void run() {
    SEThreadLocal.set(context);
    try {

      action.run();

    } finally {
      SEThreadLocal.set(null);
    }
  }
}
