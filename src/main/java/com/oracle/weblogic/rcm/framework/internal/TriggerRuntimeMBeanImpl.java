/*
 * Holds the runtime state of one trigger under a resource runtime, in the same shape as the
 * fair-share constraint runtime: initiated and activated flags, a last-execution time and a
 * history of recourse action events. UpdateResourceRuntimeMBean finds it by name. When an action
 * starts, it marks the trigger initiated and logs an event. When the action ends, it clears
 * initiated, sets activated and logs again.
 */
package com.oracle.weblogic.rcm.framework.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import weblogic.management.ManagementException;
import weblogic.management.runtime.RecourseActionEventVBean;
import weblogic.management.runtime.ResourceRuntimeMBean;
import weblogic.management.runtime.RuntimeMBeanDelegate;
import weblogic.management.runtime.TriggerRuntimeMBean;

public class TriggerRuntimeMBeanImpl extends RuntimeMBeanDelegate implements TriggerRuntimeMBean {

  /**
   * Plain fields with no volatile or locking; only the event list below is synchronized.
   */
  boolean isActivated = false;
  boolean isInitiated = false;
  Date lastTimeExecuted = null;
  List<RecourseActionEventVBean> recourseActionEvents = Collections.synchronizedList(new ArrayList<RecourseActionEventVBean>());

  public TriggerRuntimeMBeanImpl(String nameArg, ResourceRuntimeMBean resourceRuntimeMBean) throws ManagementException {
    super(nameArg, resourceRuntimeMBean);
  }

  @Override
  public boolean isActivated() {
    return isActivated;
  }

  public boolean isInitiated() {
    return isInitiated;
  }

  @Override
  public Date getLastTimeExecuted() {
    return this.lastTimeExecuted;
  }

  @Override
  public RecourseActionEventVBean[] getRecourseActionEventsHistory() {
    // Sized from the current count; should an add occur before toArray, a larger array is returned
    // instead, so no entry is lost from the snapshot.
    RecourseActionEventVBean[] triggerEventsArr = new RecourseActionEventVBean[this.recourseActionEvents.size()];
    triggerEventsArr = this.recourseActionEvents.toArray(triggerEventsArr);
    return triggerEventsArr;

  }

  public void setLastTimeExecuted(Date lastTimeExecuted) {
    this.lastTimeExecuted = lastTimeExecuted;
  }

  public void updateActivatedFlag(boolean flag) {
    this.isActivated = flag;
  }

  public void updateInitiatedFlag(boolean flag) {
    this.isInitiated = flag;
  }

  public void addRecourseActionEvent(Long value, String action, Date lastTimeExecuted, boolean isInitiated, boolean isActive,boolean isActionSuccessful) {
    RecourseActionEventVBean recourseActionEvent = new RecourseActionEventVBeanImpl(value, action, lastTimeExecuted, isInitiated, isActive,isActionSuccessful);
    this.recourseActionEvents.add(recourseActionEvent);
  }
}
