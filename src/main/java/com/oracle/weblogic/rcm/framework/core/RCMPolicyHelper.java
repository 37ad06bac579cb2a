/*
 * Looks up partitions in the runtime domain configuration, reached under the kernel identity, to
 * tell whether a partition has a resource manager.
 */
package com.oracle.weblogic.rcm.framework.core;

import java.security.AccessController;

import weblogic.management.configuration.DomainMBean;
import weblogic.management.configuration.PartitionMBean;
import weblogic.management.provider.ManagementService;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.PrivilegedActions;

/**
 * Reads the resource consumption policies of the domain configuration.
 */
public class RCMPolicyHelper {
  /**
   * Obtained once, when the class loads, inside doPrivileged; every domain lookup is made with it.
   */
  private static AuthenticatedSubject kernelId = (AuthenticatedSubject)AccessController.doPrivileged(PrivilegedActions.getKernelIdentityAction());

  static DomainMBean getDomain() {
    return ManagementService.getRuntimeAccess(kernelId).getDomain();
  }

  /**
   * The partition names a resource manager.
   */
  public static boolean isRCMPolicyDefined(String partitionName) {
    PartitionMBean partition = getDomain().lookupPartition(partitionName);
    // An unknown partition name gives false rather than an error.
    return partition != null && partition.getResourceManager() != null;
  }
}
