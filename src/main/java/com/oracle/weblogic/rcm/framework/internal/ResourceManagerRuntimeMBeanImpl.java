/*
 * Keeps the resource runtimes registered under one partition and answers lookups over them by
 * runtime name or by resource type. UpdateResourceRuntimeMBean reaches this object through the
 * partition and uses the type lookup to find the resource it updates.
 */
package com.oracle.weblogic.rcm.framework.internal;

import java.util.ArrayList;
import java.util.Iterator;

import weblogic.management.ManagementException;
import weblogic.management.runtime.PartitionRuntimeMBean;
import weblogic.management.runtime.ResourceManagerRuntimeMBean;
import weblogic.management.runtime.ResourceRuntimeMBean;
import weblogic.management.runtime.RuntimeMBeanDelegate;

public class ResourceManagerRuntimeMBeanImpl extends RuntimeMBeanDelegate implements ResourceManagerRuntimeMBean {

  /**
   * A plain ArrayList with no locking; duplicates are allowed, and insertion order decides which
   * match a lookup returns first.
   */
  private ArrayList<ResourceRuntimeMBean> resourceRuntimeMBeans = new ArrayList<ResourceRuntimeMBean>();

  public ResourceManagerRuntimeMBeanImpl(String name, PartitionRuntimeMBean partitionRuntimeMBean) throws ManagementException {
    super(name, partitionRuntimeMBean,true);
  }

  @Override
  public ResourceRuntimeMBean[] getResourceRuntimes() {
    return resourceRuntimeMBeans.toArray(new ResourceRuntimeMBean[resourceRuntimeMBeans.size()]);
  }

  @Override
  public ResourceRuntimeMBean lookupResourceRuntime(String name) {
    Iterator<ResourceRuntimeMBean> itr = resourceRuntimeMBeans.iterator();
    while (itr.hasNext()) {
      ResourceRuntimeMBean resourceRuntimeMBean = itr.next();
      if (resourceRuntimeMBean.getName().equals(name))
        return resourceRuntimeMBean;
    }
    return null;
  }

  @Override
  public boolean addResourceRuntime(ResourceRuntimeMBean bean) {
    resourceRuntimeMBeans.add(bean);
    return true;
  }

  @Override
  public boolean removeResourceRuntime(ResourceRuntimeMBean bean) {
    // Reports true whether or not the bean was present; ArrayList.remove drops only the first
    // equal entry.
    resourceRuntimeMBeans.remove(bean);
    return true;
  }

  /**
   * Converts the enum to its hyphenated form, e.g. HEAPRETAINED to heap-retained, and compares it
   * with getResourceType(), which ResourceRuntimeMBeanImpl stores in that same form. Returns the
   * first match, or null when none matches.
   */
  public ResourceRuntimeMBean lookupResourceRuntimeByResourceType(ResourceRuntimeMBean.ResourceType resType) {
    String resourceType = ResourceTypeConstants.getResourceType(resType);
    Iterator<ResourceRuntimeMBean> itr = resourceRuntimeMBeans.iterator();
    while (itr.hasNext()) {
      ResourceRuntimeMBean resourceRuntimeMBean = itr.next();
      if (resourceRuntimeMBean.getResourceType().equals(resourceType))
        return resourceRuntimeMBean;
    }
    return null;
  }
}
