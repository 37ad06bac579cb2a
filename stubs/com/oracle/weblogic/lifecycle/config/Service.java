// Stand-in for the host's lifecycle configuration: a tenant's service. Its other attributes
// (environment-ref, two-task, top-level-dir, identity-domain) are set with set(name, value).
package com.oracle.weblogic.lifecycle.config;

public class Service extends ConfigNode {
  private PDB pdb;
  private Resources resources;

  public Service(String id, String name, String serviceType) {
    set("id", id);
    set("name", name);
    set("service-type", serviceType);
  }

  public String getId() {
    return get("id");
  }

  public String getName() {
    return get("name");
  }

  public String getServiceType() {
    return get("service-type");
  }

  public String getEnvironmentRef() {
    return get("environment-ref");
  }

  public String getTwoTask() {
    return get("two-task");
  }

  public String getTopLevelDir() {
    return get("top-level-dir");
  }

  public String getIdentityDomain() {
    return get("identity-domain");
  }

  public PDB getPdb() {
    return pdb;
  }

  public void setPdb(PDB pdb) {
    this.pdb = adopt(pdb);
  }

  public Resources getResources() {
    return resources;
  }

  public Resources createResourcesIfNotFound() {
    if (resources == null) {
      resources = adopt(new Resources());
    }
    return resources;
  }
}
