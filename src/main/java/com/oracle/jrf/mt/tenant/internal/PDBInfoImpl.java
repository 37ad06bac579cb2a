/*
 * Holds a name and id fixed at construction and a creation date set afterwards; toString shows
 * "created null" until setCreationDate is called.
 */
package com.oracle.jrf.mt.tenant.internal;

import java.util.Date;

/**
 * The pluggable database of a tenant's service.
 */
public class PDBInfoImpl {
  private final String name;
  private final String id;
  private Date creationDate;

  public PDBInfoImpl(String name, String id) {
    this.name = name;
    this.id = id;
  }

  public void setCreationDate(Date creationDate) {
    this.creationDate = creationDate;
  }

  @Override
  public String toString() {
    return name + " (id " + id + ", created " + creationDate + ")";
  }
}
