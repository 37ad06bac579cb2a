/*
 * HK2 method interceptor around partition lifecycle calls that keeps RCM's per-partition state in
 * step with the partition. For starts, it resets the partition's shutdown flags and calls
 * partitionStart before the wrapped call proceeds. For shutdowns, it lets the call proceed first,
 * then resets the initialization flags and calls partitionStop. All state goes through the
 * RCMInitializationService singleton and the PartitionLocknFlag it returns for each partition
 * name. With RCM disabled, starts only log when the partition has an RCM policy the JDK cannot
 * apply, and shutdowns do nothing.
 */
package com.oracle.weblogic.rcm.framework.init;

import com.oracle.weblogic.rcm.framework.RCMLogger;
import com.oracle.weblogic.rcm.framework.base.RCMHelper;
import com.oracle.weblogic.rcm.framework.core.PartitionLocknFlag;
import com.oracle.weblogic.rcm.framework.core.RCMInitializationService;
import com.oracle.weblogic.rcm.framework.core.RCMPolicyHelper;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.glassfish.hk2.api.Rank;
import org.glassfish.hk2.extras.interception.Interceptor;
import org.jvnet.hk2.annotations.ContractsProvided;
import org.jvnet.hk2.annotations.Service;

import weblogic.logging.Loggable;
import weblogic.management.configuration.util.PartitionManagerInterceptorAdapter;

/**
 * Ranked just below the maximum.
 */
@Rank(Integer.MAX_VALUE - 1)
@Service
@Interceptor
@ContractsProvided({RCMPartitionStartStopService.class, MethodInterceptor.class})
public class RCMPartitionStartStopService extends PartitionManagerInterceptorAdapter {

  // RCM context is set up before proceed, so it exists while the partition starts. If proceed
  // throws, the throwable propagates, the After line is skipped and the context stays initialized.
  @Override
  public void startPartition(MethodInvocation methodInvocation, String partitionName) throws Throwable {

    boolean isDebug = RCMHelper.isDebugEnabled();
    
    if (isDebug) {
      debug("[Before] startPartition " + partitionName);
    }

    initializePartitionJDKResourceContext(partitionName);

    methodInvocation.proceed();

    if (isDebug) {
      debug("[After] startPartition " + partitionName);
    }
  }

  // Same ordering as startPartition, applied to a start into admin state.
  @Override
  public void startPartitionInAdmin(MethodInvocation methodInvocation, String partitionName) throws Throwable {

    boolean isDebug = RCMHelper.isDebugEnabled();
    
    if (isDebug) {
      debug("[Before] startPartitionInAdmin " + partitionName);
    }

    initializePartitionJDKResourceContext(partitionName);

    methodInvocation.proceed();

    if (isDebug) {
      debug("[After] startPartitionInAdmin " + partitionName);
    }
  }

  // Cleanup runs only after proceed returns normally. If the shutdown throws, partitionStop is not
  // called for this partition.
  @Override
  public void shutdownPartition(MethodInvocation methodInvocation, String partitionName, int timeout,
                                boolean ignoreSessions, boolean waitForAllSessions) throws Throwable {

    boolean isDebug = RCMHelper.isDebugEnabled();
    if (isDebug) {
      debug("[Before] shutdownPartition " + partitionName);
    }

    methodInvocation.proceed();

    if (isDebug) {
      debug("[After] shutdownPartition " + partitionName);
    }

    cleanupPartitionJDKResourceContext(partitionName);
  }

  // Mirrors shutdownPartition, including skipping cleanup when the forced shutdown throws.
  @Override
  public void forceShutdownPartition(MethodInvocation methodInvocation, String partitionName) throws Throwable {
    boolean isDebug = RCMHelper.isDebugEnabled();
    if (isDebug) {
      debug("[Before] forceShutdownPartition " + partitionName);
    }

    methodInvocation.proceed();

    if (isDebug) {
      debug("[After] forceShutdownPartition " + partitionName);
    }

    cleanupPartitionJDKResourceContext(partitionName);
  }


  // The shutdown and shutdown-error flags are cleared before partitionStart, so a partition shut
  // down earlier is no longer marked shut down. The initialization flags are left alone here; the
  // cleanup method clears them.
  private void initializePartitionJDKResourceContext(String partitionName) {
    if (RCMHelper.isRcmEnabled()) {
      try {
        RCMInitializationService initService = RCMInitializationService.getInstance();
        PartitionLocknFlag partitionLock = initService.getPartitionLocknFlag(partitionName);
        partitionLock.isShutdown = false;
        partitionLock.hasErrorsWhileShuttingDown = false;
        initService.partitionStart(partitionName, false);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    } else if (RCMPolicyHelper.isRCMPolicyDefined(partitionName)){
      if (!RCMHelper.isRMSupportedInJDK()) {
        Loggable l = RCMLogger.logRCMPolicyDefinedButRMNotSupportedLoggable(partitionName);
        l.log();
      } else if (!RCMHelper.isRMEnabledInJDK()) {
        Loggable l = RCMLogger.logRCMPolicyDefinedRMNotEnabledLoggable(partitionName);
        l.log();
      }
    }
  }

  // Counterpart of initialization: it clears the initialized and initialization-error flags, then
  // calls partitionStop. Exceptions are printed and swallowed, so they never reach the shutdown
  // caller.
  private void cleanupPartitionJDKResourceContext(String partitionName) {
    if (RCMHelper.isRcmEnabled()) {
      try {
        RCMInitializationService initService = RCMInitializationService.getInstance();
        PartitionLocknFlag partitionLock = initService.getPartitionLocknFlag(partitionName);
        partitionLock.isInitialized = false;
        partitionLock.hasErrorsWhileInitializing = false;
        initService.partitionStop(partitionName);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  // Adds the class tag to each message, so callers pass only the phase, operation and partition
  // name.
  private void debug(String msg) {
    RCMHelper.debug("[RCMPartitionStartStopService]::"+msg);
  }
}
