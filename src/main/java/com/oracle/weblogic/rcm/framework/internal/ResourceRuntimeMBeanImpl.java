/*
 * Represents one resource type tracked for a partition. It stores the latest usage figure, the
 * hyphenated resource type, the triggers registered for the resource and at most one fair-share
 * constraint. The resource manager finds it by that type string. UpdateResourceRuntimeMBean writes
 * usage into it and reaches its trigger and constraint runtimes through it.
 */
package com.oracle.weblogic.rcm.framework.internal;

import java.util.ArrayList;
import java.util.Iterator;

import weblogic.management.ManagementException;
import weblogic.management.runtime.FairShareConstraintRuntimeMBean;
import weblogic.management.runtime.ResourceManagerRuntimeMBean;
import weblogic.management.runtime.ResourceRuntimeMBean;
import weblogic.management.runtime.RuntimeMBeanDelegate;
import weblogic.management.runtime.TriggerRuntimeMBean;

public class ResourceRuntimeMBeanImpl extends RuntimeMBeanDelegate implements ResourceRuntimeMBean {

  long usage = 0;
  String resourceType = "";
  private ArrayList<TriggerRuntimeMBean> triggerRuntimeMBeans = new ArrayList<TriggerRuntimeMBean>();
  /**
   * Stays null until setFairShareConstraintRuntime is called.
   */
  private FairShareConstraintRuntimeMBean fairShareConstraintRuntimeMBean = null;

  public ResourceRuntimeMBeanImpl(String name, ResourceManagerRuntimeMBean resourceManagerRuntimeMBean, String resourceType) throws ManagementException {
    super(name, resourceManagerRuntimeMBean, true);
    this.usage = 0;
    // Converts the MBean-style name, e.g. HeapRetained becomes heap-retained. Any other name
    // throws RuntimeException, so construction fails instead of storing an unmapped type.
    this.resourceType = ResourceTypeConstants.getResourceType(resourceType);
  }

  public void updateUsage(long usage) throws ManagementException {
    this.usage = usage;
  }

  @Override
  public String getResourceType() {
    return resourceType;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public long getUsage() {
    return usage;
  }

  @Override
  public TriggerRuntimeMBean[] getTriggerRuntimes() {
    return triggerRuntimeMBeans.toArray(new TriggerRuntimeMBean[triggerRuntimeMBeans.size()]);
  }

  @Override
  public TriggerRuntimeMBean lookupTriggerRuntime(String name) {
    // Returns the first trigger whose name equals the argument, or null when none matches; a null
    // name also yields null, because equals(null) is false.
    Iterator<TriggerRuntimeMBean> itr = triggerRuntimeMBeans.iterator();
    while (itr.hasNext()) {
      TriggerRuntimeMBean triggerRuntimeMBean = itr.next();
      if (triggerRuntimeMBean.getName().equals(name))
        return triggerRuntimeMBean;
    }
    return null;
 }

  @Override
  public boolean addTriggerRuntime(TriggerRuntimeMBean bean) {
    // Always reports true; the same trigger can be added more than once.
    triggerRuntimeMBeans.add(bean);
    return true;
  }

  @Override
  public boolean removeTriggerRuntime(TriggerRuntimeMBean bean) {
    triggerRuntimeMBeans.remove(bean);
    return true;
  }

  @Override
  public FairShareConstraintRuntimeMBean getFairShareConstraintRuntime() {
    return fairShareConstraintRuntimeMBean;
  }

  @Override
  public void setFairShareConstraintRuntime(FairShareConstraintRuntimeMBean bean) {
    this.fairShareConstraintRuntimeMBean = bean;
  }
}
