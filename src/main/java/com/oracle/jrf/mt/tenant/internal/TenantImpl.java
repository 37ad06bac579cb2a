/*
 * Immutable Tenant that keeps name, UUID and id exactly as given, without checking that the UUID
 * matches the id; toString prints "name (id X, uuid Y)", with null for a missing UUID.
 */
package com.oracle.jrf.mt.tenant.internal;

import com.oracle.jrf.mt.tenant.Tenant;

import java.util.UUID;

public class TenantImpl implements Tenant {
  private final String name;
  private final UUID uuid;
  private final String id;

  public TenantImpl(String name, UUID uuid, String id) {
    this.name = name;
    this.uuid = uuid;
    this.id = id;
  }

  public String getTenantName() {
    return name;
  }

  public UUID getTenantUUID() {
    return uuid;
  }

  public String getTenantId() {
    return id;
  }

  @Override
  public String toString() {
    return name + " (id " + id + ", uuid " + uuid + ")";
  }
}
