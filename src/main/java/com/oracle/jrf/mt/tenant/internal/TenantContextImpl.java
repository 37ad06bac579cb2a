/*
 * Tenant context whose tenant is fixed at construction, while the service fields are filled in
 * later by setters and stay null until set. The public constructors build the TenantImpl either
 * from a UUID, whose string form becomes the tenant id, or from an id string, whose UUID is parsed
 * when it can be. isGlobal checks only the tenant's UUID against GLOBAL_UUID, never its name or
 * id.
 */
package com.oracle.jrf.mt.tenant.internal;

import com.oracle.jrf.mt.tenant.Tenant;
import com.oracle.jrf.mt.tenant.runtime.TenantContext;
import com.oracle.jrf.mt.tenant.runtime.internal.TenantManagerImplHelper;
import com.oracle.weblogic.lifecycle.Environment;

import java.util.UUID;

/**
 * A tenant context: the tenant, and the service with its settings.
 */
public class TenantContextImpl implements TenantContext {
  private final Tenant tenant;
  private String serviceName;
  private String serviceType;
  private UUID serviceUUID;
  private String identityDomain;
  private Environment environment;
  private String topLevelDir;
  private String twoTask;
  private PDBInfoImpl pdb;

  /**
   * Private so that outside callers use the name/UUID or name/id forms; the global factory goes
   * through it to set its own id.
   */
  private TenantContextImpl(Tenant tenant) {
    this.tenant = tenant;
  }

  public TenantContextImpl(String tenantName, UUID tenantUUID) {
    // A null tenantUUID throws NullPointerException here, because its string form becomes the id.
    this(new TenantImpl(tenantName, tenantUUID, tenantUUID.toString()));
  }

  /**
   * The tenant's UUID is read from the id when the id is one, and is null otherwise.
   */
  public TenantContextImpl(String tenantName, String tenantId) {
    // An id such as "0" or "abc" is not a UUID, so it gives a null UUID and isGlobal is false,
    // even for id "0".
    this(new TenantImpl(tenantName, TenantManagerImplHelper.toUUID(tenantId), tenantId));
  }

  /**
   * The global context: tenant GLOBAL, id "0", GLOBAL_UUID, no service.
   */
  public static TenantContextImpl getGlobalContextUUID() {
    // A new instance on each call, with id "0" and GLOBAL_UUID, which makes isGlobal true.
    return new TenantContextImpl(new TenantImpl("GLOBAL", GLOBAL_UUID, "0"));
  }

  public Tenant getTenant() {
    return tenant;
  }

  public String getServiceName() {
    return serviceName;
  }

  public boolean isGlobal() {
    // Called on GLOBAL_UUID so that a null tenant UUID gives false instead of throwing.
    return GLOBAL_UUID.equals(tenant.getTenantUUID());
  }

  public void setServiceName(String serviceName) {
    this.serviceName = serviceName;
  }

  public void setServiceType(String serviceType) {
    this.serviceType = serviceType;
  }

  public void setServiceUUID(UUID serviceUUID) {
    this.serviceUUID = serviceUUID;
  }

  public void setIdentityDomain(String identityDomain) {
    this.identityDomain = identityDomain;
  }

  public void setEnvironment(Environment environment) {
    this.environment = environment;
  }

  public void setTopLevelDir(String topLevelDir) {
    this.topLevelDir = topLevelDir;
  }

  public void setTwoTask(String twoTask) {
    this.twoTask = twoTask;
  }

  public void setPDB(PDBInfoImpl pdb) {
    this.pdb = pdb;
  }

  @Override
  public String toString() {
    // Fields that were never set print as "null"; the tenant and the pdb print through their own
    // toString.
    return "TenantContext[tenant=" + tenant + ", service=" + serviceName + ", serviceType=" + serviceType +
           ", serviceUUID=" + serviceUUID + ", identityDomain=" + identityDomain + ", environment=" + environment +
           ", topLevelDir=" + topLevelDir + ", twoTask=" + twoTask + ", pdb=" + pdb + "]";
  }
}
