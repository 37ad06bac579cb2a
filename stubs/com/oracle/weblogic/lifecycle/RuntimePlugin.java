// Stand-in for the lifecycle manager's contract of a runtime plug-in, found by its service name.
package com.oracle.weblogic.lifecycle;

import org.jvnet.hk2.annotations.Contract;

@Contract
public abstract class RuntimePlugin {

  public abstract boolean isRunning(LifecycleRuntime runtime) throws LifecycleException;

  public abstract void create(String runtimeName, LifecycleContext ctx) throws LifecycleException;

  public abstract void delete(String runtimeName, LifecycleContext ctx) throws LifecycleException;

  public abstract void update(String runtimeName, LifecycleContext ctx) throws LifecycleException;

  public abstract LifecycleTask scaleUp(String runtimeName, int scaleFactor, LifecycleContext ctx) throws LifecycleException;

  public abstract LifecycleTask scaleDown(String runtimeName, int scaleFactor, LifecycleContext ctx) throws LifecycleException;

  public abstract LifecycleTask quiesce(String runtimeName, String phase, LifecycleContext ctx) throws LifecycleException;

  public abstract LifecycleTask start(String runtimeName, String phase, LifecycleContext ctx) throws LifecycleException;
}
