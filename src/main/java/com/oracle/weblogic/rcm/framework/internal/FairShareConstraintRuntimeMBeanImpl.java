/*
 * Holds the runtime state of one fair-share constraint under a resource runtime: an initiated
 * flag, an activated flag, a last-execution time and a history of recourse action events.
 * UpdateResourceRuntimeMBean drives it in two steps. When an action starts, it sets initiated and
 * logs an event. When the action ends, it clears initiated, sets activated, possibly sets the
 * time, and logs a second event.
 */
package com.oracle.weblogic.rcm.framework.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import weblogic.management.ManagementException;
import weblogic.management.runtime.FairShareConstraintRuntimeMBean;
import weblogic.management.runtime.RecourseActionEventVBean;
import weblogic.management.runtime.ResourceRuntimeMBean;
import weblogic.management.runtime.RuntimeMBeanDelegate;

public class FairShareConstraintRuntimeMBeanImpl extends RuntimeMBeanDelegate implements FairShareConstraintRuntimeMBean {

  /**
   * Wrapped so that concurrent adds and snapshot reads each lock the list; no code here removes
   * entries.
   */
  List<RecourseActionEventVBean> recourseActionEvents = Collections.synchronizedList(new ArrayList<RecourseActionEventVBean>());
  boolean isActivated = false;
  Date lastTimeExecuted = null;
  boolean isInitiated = false;

  public FairShareConstraintRuntimeMBeanImpl(String nameArg, ResourceRuntimeMBean resourceRuntimeMBean) throws ManagementException {
    super(nameArg, resourceRuntimeMBean);
  }

  public boolean isInitiated() {
    return this.isInitiated;
  }

  public void updateInitiatedFlag(boolean flag) {
    this.isInitiated = flag;
  }

  public void setLastTimeExecuted(Date lastTimeExecuted) {
    this.lastTimeExecuted = lastTimeExecuted;
  }

  /**
   * value is unboxed into the event's long usage field, so a null value throws
   * NullPointerException.
   */
  public void addRecourseActionEvent(Long value, String action, Date lastTimeExecuted, boolean isInitiated, boolean isActive, boolean isActionSuccessful) {
    RecourseActionEventVBean recourseActionEvent = new RecourseActionEventVBeanImpl(value, action, lastTimeExecuted, isInitiated, isActive, isActionSuccessful);
    this.recourseActionEvents.add(recourseActionEvent);
  }

  public RecourseActionEventVBean[] getRecourseActionEventsHistory() {
    // The array is sized from the current count; if an add happens before toArray runs, toArray
    // returns a new, larger array instead, so the snapshot still holds every entry.
    RecourseActionEventVBean[] recourseActionEventsArr = new RecourseActionEventVBean[this.recourseActionEvents.size()];
    recourseActionEventsArr = this.recourseActionEvents.toArray(recourseActionEventsArr);
    return recourseActionEventsArr;
  }


  @Override
  public boolean isActivated() {
    return isActivated;
  }

  public void updateActivatedFlag(boolean flag) {
    this.isActivated = flag;
  }

  public Date getLastTimeExecuted() {
    return lastTimeExecuted;
  }
}
