// Stand-in for the host's lifecycle configuration: the pluggable database of a service.
package com.oracle.weblogic.lifecycle.config;

import java.util.Date;

public class PDB extends ConfigNode {
  private final Date createdOnDate;

  public PDB(String id, String name, Date createdOnDate) {
    set("id", id);
    set("name", name);
    this.createdOnDate = createdOnDate;
  }

  public String getId() {
    return get("id");
  }

  public String getName() {
    return get("name");
  }

  public Date getCreatedOnDate() {
    return createdOnDate;
  }
}
