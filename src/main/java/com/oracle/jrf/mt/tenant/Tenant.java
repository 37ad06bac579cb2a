package com.oracle.jrf.mt.tenant;

import java.util.UUID;

/**
 * A tenant: its name, its UUID (null when its id is not one) and its id.
 */
public interface Tenant {

  String getTenantName();

  UUID getTenantUUID();

  String getTenantId();
}
