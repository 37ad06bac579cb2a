package com.oracle.weblogic.rcm.framework.core;

import com.oracle.weblogic.rcm.framework.RCMLogger;
import com.oracle.weblogic.rcm.framework.base.RCMHelper;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import weblogic.management.configuration.PartitionMBean;

/**
 * Follows the domain configuration for resource managers set on partitions.
 */
public class RCMStartupService {
  private static final RCMStartupService INSTANCE = new RCMStartupService();

  private PropertyChangeListener updateListener;

  private RCMStartupService() {
  }

  public static RCMStartupService getInstance() {
    return INSTANCE;
  }

  public void start() {
    registerUpdateListener();
  }

  public synchronized void stop() {
    if (updateListener != null) {
      RCMPolicyHelper.getDomain().removePropertyChangeListener(updateListener);
      updateListener = null;
    }
  }

  /**
   * Registers, once, the listener for a partition's resource manager being set.
   */
  public synchronized void registerUpdateListener() {
    if (updateListener == null) {
      updateListener = this::resourceManagerChanged;
      RCMPolicyHelper.getDomain().addPropertyChangeListener(updateListener);
    }
  }

  /**
   * With RCM enabled, an initialised partition gets a new resource context for the new policy;
   * with RCM disabled, the policy is reported as not enforced.
   */
  private void resourceManagerChanged(PropertyChangeEvent event) {
    if (!"ResourceManager".equals(event.getPropertyName()) || event.getNewValue() == null) {
      return;
    }
    String partitionName = ((PartitionMBean) event.getSource()).getName();
    if (RCMHelper.isRcmEnabled()) {
      RCMInitializationService initService = RCMInitializationService.getInstance();
      if (initService.getPartitionLocknFlag(partitionName).isInitialized) {
        initService.partitionStart(partitionName, true);
      }
    } else if (!RCMHelper.isRMSupportedInJDK()) {
      RCMLogger.logRCMPolicyDefinedButRMNotSupportedLoggable(partitionName).log();
    } else if (!RCMHelper.isRMEnabledInJDK()) {
      RCMLogger.logRCMPolicyDefinedRMNotEnabledLoggable(partitionName).log();
    }
  }
}
