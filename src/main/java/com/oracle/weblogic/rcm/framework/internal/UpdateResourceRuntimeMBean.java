/*
 * Records resource usage and recourse action outcomes on a partition's runtime MBean tree. Each
 * public update resolves a ResourceDomain to a ResourceRuntimeMBeanImpl. It matches the derived
 * partition name against the server's partition runtimes and the resource type parsed from the
 * domain name. It then writes usage or updates a trigger or fair-share constraint runtime. Action
 * updates come in pairs: an Initiated call marks the target and logs an event, and an Execution
 * call clears that mark, sets activated and logs the outcome. One lazily created instance is
 * handed out, and its update methods synchronize on it.
 */
package com.oracle.weblogic.rcm.framework.internal;

import com.oracle.weblogic.rcm.framework.base.RCMHelper;
import com.oracle.weblogic.rcm.framework.constant.ResourceHelper;

import java.security.AccessController;
import java.util.Date;

import javax.rcm.ResourceDomain;

import weblogic.management.ManagementException;
import weblogic.management.provider.ManagementService;
import weblogic.management.provider.RuntimeAccess;
import weblogic.management.runtime.PartitionRuntimeMBean;
import weblogic.management.runtime.ResourceRuntimeMBean;
import weblogic.management.runtime.ServerRuntimeMBean;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.PrivilegedActions;

public class UpdateResourceRuntimeMBean {
  /**
   * The kernel identity is fetched once at class load under a privileged action and passed to
   * getRuntimeAccess on every lookup.
   */
  private static AuthenticatedSubject kernelId =  (AuthenticatedSubject)AccessController.doPrivileged(PrivilegedActions.getKernelIdentityAction());
  private static UpdateResourceRuntimeMBean updateResourceRuntimeMBean = null;
  
  /**
   * Marks the end of the resource-type prefix in a domain name.
   */
  private final String SEPARATOR = "#$#";
  
  private UpdateResourceRuntimeMBean() {
    
  }
  
  /**
   * Synchronized so that concurrent first calls cannot create two instances.
   */
  public static synchronized UpdateResourceRuntimeMBean getUpdateResourceRuntimeMBeanInstance() {
    if (updateResourceRuntimeMBean == null) {
      updateResourceRuntimeMBean = new UpdateResourceRuntimeMBean();
    }
    return updateResourceRuntimeMBean;
  }
  
  /**
   * Scans every partition runtime without stopping at a match, so if several share the name, the
   * last one wins. Returns null when no partition matches, when the matching partition has no
   * resource manager, or when no resource of that type is registered. The casts throw
   * ClassCastException if the runtimes are other implementations.
   */
  private ResourceRuntimeMBean getResourceRuntimeMBean(ResourceDomain resourceDomain) {
    ResourceRuntimeMBeanImpl resourceRuntimeMBean = null;
    
    RuntimeAccess ra = ManagementService.getRuntimeAccess(kernelId);
    ServerRuntimeMBean server = ra.getServerRuntime() ;
    for (PartitionRuntimeMBean partitionRuntimeMBean: server.getPartitionRuntimes()) {
        if(partitionRuntimeMBean.getName().equals(getPartitionName(resourceDomain))){
          ResourceManagerRuntimeMBeanImpl resourceManagerRuntimeMBean = (ResourceManagerRuntimeMBeanImpl)partitionRuntimeMBean.getResourceManagerRuntime();
          if(resourceManagerRuntimeMBean != null) {
            resourceRuntimeMBean = (ResourceRuntimeMBeanImpl)resourceManagerRuntimeMBean.lookupResourceRuntimeByResourceType(getResourceName(resourceDomain));
          }
        }
    }
    return resourceRuntimeMBean;
  }
  
  /**
   * Does nothing when the domain maps to no resource runtime; a ManagementException is only
   * printed.
   */
  public synchronized void updateUsage(long usage, ResourceDomain resourceDomain) {
    ResourceRuntimeMBeanImpl resourceRuntimeMBean = (ResourceRuntimeMBeanImpl) getResourceRuntimeMBean(resourceDomain);
    if(resourceRuntimeMBean != null) {
      try {
        resourceRuntimeMBean.updateUsage(usage);
      } catch (ManagementException e) {
        e.printStackTrace();
      }
    }
  }
  public synchronized void updateTriggerInitiated(String triggerName, ResourceDomain resourceDomain, long usage, boolean isActive, String action) {
    ResourceRuntimeMBeanImpl resourceRuntimeMBean  = (ResourceRuntimeMBeanImpl)getResourceRuntimeMBean(resourceDomain);
    if(resourceRuntimeMBean != null) {
      TriggerRuntimeMBeanImpl triggerRuntimeMBean  = (TriggerRuntimeMBeanImpl)resourceRuntimeMBean.lookupTriggerRuntime(triggerName);
      // The event is logged with initiated true and success false, and with the usage converted by
      // ResourceHelper using the resource attributes' name.
      triggerRuntimeMBean.updateInitiatedFlag(true);
      triggerRuntimeMBean.addRecourseActionEvent(ResourceHelper.convertingValuesForResourceRuntimeMBeans(resourceDomain.getResourceAttributes().getName(),usage),action, new Date(),true, isActive,false);
    }
  }
  
  public synchronized void updateFairShareInitiated(ResourceDomain resourceDomain, long usage, boolean isActive, String action) {
    ResourceRuntimeMBeanImpl resourceRuntimeMBean  = (ResourceRuntimeMBeanImpl)getResourceRuntimeMBean(resourceDomain);
    if(resourceRuntimeMBean != null) {
      // Same sequence as updateTriggerInitiated, but applied to the resource's single fair-share
      // constraint runtime instead of a named trigger.
      FairShareConstraintRuntimeMBeanImpl fairShareConstraintRuntimeMBean  = (FairShareConstraintRuntimeMBeanImpl) resourceRuntimeMBean.getFairShareConstraintRuntime();
      fairShareConstraintRuntimeMBean.updateInitiatedFlag(true);
      fairShareConstraintRuntimeMBean.addRecourseActionEvent(ResourceHelper.convertingValuesForResourceRuntimeMBeans(resourceDomain.getResourceAttributes().getName(),usage),action, new Date(),true, isActive,false);
    }
  }
  
  public synchronized void updateTriggerExecution(String triggerName, ResourceDomain resourceDomain, long usage, String action, boolean isActive,boolean isActionSuccessful ) {
    // For shutdown and restart actions nothing is recorded: the initiated flag keeps its value and
    // no event is logged.
    if(action.equals("shutdown") || action.equals("restart") ) {
      return;
    }
    ResourceRuntimeMBeanImpl resourceRuntimeMBean  = (ResourceRuntimeMBeanImpl)getResourceRuntimeMBean(resourceDomain);
    if(resourceRuntimeMBean != null) {
      TriggerRuntimeMBeanImpl triggerRuntimeMBean  = (TriggerRuntimeMBeanImpl)resourceRuntimeMBean.lookupTriggerRuntime(triggerName);
      triggerRuntimeMBean.updateInitiatedFlag(false);
      // Net effect: activated becomes true exactly when isActive equals isActionSuccessful. For
      // example, active and successful gives true, active and failed gives false, and inactive and
      // failed gives true. The last-execution time changes only in the active and successful case.
      if((isActionSuccessful) && isActive){
        triggerRuntimeMBean.updateActivatedFlag(true);
        triggerRuntimeMBean.setLastTimeExecuted(new Date());
      }else if(!(isActionSuccessful) && isActive){
        triggerRuntimeMBean.updateActivatedFlag(false);

      }else if(!(isActive) && isActionSuccessful){
        triggerRuntimeMBean.updateActivatedFlag(false);

      }else if(!(isActive) && !(isActionSuccessful)){
        triggerRuntimeMBean.updateActivatedFlag(true);
      }
      // Logged in every branch, with initiated false and the caller's success flag.
      triggerRuntimeMBean.addRecourseActionEvent(ResourceHelper.convertingValuesForResourceRuntimeMBeans(resourceDomain.getResourceAttributes().getName(),usage),action, new Date(),false,isActive,isActionSuccessful);
    }
  }
  
  public synchronized void updateFairShareExecution(ResourceDomain resourceDomain, long usage, String action, boolean isActive,boolean isActionSuccessful) {
    ResourceRuntimeMBeanImpl resourceRuntimeMBean  = (ResourceRuntimeMBeanImpl)getResourceRuntimeMBean(resourceDomain);
    if(resourceRuntimeMBean != null) {
      FairShareConstraintRuntimeMBeanImpl fairShareConstraintRuntimeMBean  = (FairShareConstraintRuntimeMBeanImpl) resourceRuntimeMBean.getFairShareConstraintRuntime();
      fairShareConstraintRuntimeMBean.updateInitiatedFlag(false);
      // Same flag rules as updateTriggerExecution, but this method has no shutdown or restart
      // early return.
      if((isActionSuccessful) && isActive){
        fairShareConstraintRuntimeMBean.updateActivatedFlag(true);
        fairShareConstraintRuntimeMBean.setLastTimeExecuted(new Date());
      }else if(!(isActionSuccessful) && isActive){
        fairShareConstraintRuntimeMBean.updateActivatedFlag(false);

      }else if(!(isActive) && isActionSuccessful){
        fairShareConstraintRuntimeMBean.updateActivatedFlag(false);

      }else if(!(isActive) && !(isActionSuccessful)){
        fairShareConstraintRuntimeMBean.updateActivatedFlag(true);

      }
      fairShareConstraintRuntimeMBean.addRecourseActionEvent(ResourceHelper.convertingValuesForResourceRuntimeMBeans(resourceDomain.getResourceAttributes().getName(),usage),action, new Date(),false,isActive,isActionSuccessful);
    }
  }
  private ResourceRuntimeMBean.ResourceType getResourceName(ResourceDomain domain) {
    String domainName = domain.getName();
    // Takes the text before the first #$#, e.g. HeapRetained#$#x gives HeapRetained, then
    // heap-retained, then HEAPRETAINED. A name without the separator makes substring(0, -1) throw
    // StringIndexOutOfBoundsException, and an unknown prefix throws RuntimeException.
    String resourceType = ResourceTypeConstants.getResourceType(domainName.substring(0, domainName.indexOf(SEPARATOR)));
    return ResourceTypeConstants.getEnumResourceType(resourceType);
  }

  private String getPartitionName(ResourceDomain domain) {
    return RCMHelper.derivePartitionName(domain);
  }

}
