// Stand-in for the lifecycle manager's contract of a partition plug-in, found by its service name.
package com.oracle.weblogic.lifecycle;

import java.util.List;

import org.jvnet.hk2.annotations.Contract;

@Contract
public abstract class PartitionPlugin {

  public abstract LifecyclePartition create(String partitionName, LifecycleContext ctx, LifecycleRuntime runtime)
    throws LifecycleException;

  public abstract LifecyclePartition migrate(String partitionName, String phase, LifecycleContext ctx,
                                             LifecycleRuntime runtime) throws LifecycleException;

  public abstract List<LifecycleTask> quiesce(String partitionName, String phase, LifecycleContext ctx,
                                              LifecycleRuntime runtime) throws LifecycleException;

  public abstract List<LifecycleTask> start(String partitionName, String phase, LifecycleContext ctx,
                                            LifecycleRuntime runtime) throws LifecycleException;

  public abstract void delete(String partitionName, LifecycleContext ctx, LifecycleRuntime runtime)
    throws LifecycleException;

  public abstract LifecyclePartition update(String partitionName, LifecycleContext ctx, LifecycleRuntime runtime)
    throws LifecycleException;

  public abstract void associate(LifecycleContext ctx, LifecyclePartition partition, LifecyclePartition otherPartition,
                                 LifecycleRuntime runtime) throws LifecycleException;

  public abstract void dissociate(LifecycleContext ctx, LifecyclePartition partition, LifecyclePartition otherPartition,
                                  LifecycleRuntime runtime) throws LifecycleException;
}
