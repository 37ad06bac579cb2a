/*
 * An immutable record of one recourse action event: the usage value, action name, execution date
 * and three flags, all fixed at construction and exposed through getters.
 */
package com.oracle.weblogic.rcm.framework.internal;

import java.util.Date;

import weblogic.management.runtime.RecourseActionEventVBean;

public class RecourseActionEventVBeanImpl implements RecourseActionEventVBean {

  private final long usage ;
  private final String action ;
  private final Date executionDate ;
  private final boolean isActive ;
  private final boolean isInitiated ;
  private final boolean isActionSuccessful ;

  /**
   * Parameter order differs from field order, with isInitiated before isActive; both
   * addRecourseActionEvent methods in this package pass them in that order.
   */
  public RecourseActionEventVBeanImpl(long usage, String action, Date executionDate, boolean isInitiated, boolean isActive,boolean isActionSuccessful) {
    this.isInitiated = isInitiated ;
    this.usage = usage ;
    this.action = action ;
    this.executionDate = executionDate ;
    this.isActive = isActive ;
    this.isActionSuccessful = isActionSuccessful;
  }

  public boolean isInitiated() {
    return isInitiated;
  }

  @Override
  public long getUsage() {
    return usage;
  }

  @Override
  public String getAction() {
    return action;
  }

  @Override
  public Date getExecutionDate() {
    // Returns the same Date object given to the constructor, since it is stored without copying.
    return executionDate;
  }

  @Override
  public boolean isActive() {
    return isActive;
  }

  @Override
  public boolean isActionSuccessful() {
    return isActionSuccessful;
  }
}
