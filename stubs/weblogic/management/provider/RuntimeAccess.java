// Stand-in for the server's runtime access: the domain configuration.
package weblogic.management.provider;

import weblogic.management.configuration.DomainMBean;

public class RuntimeAccess {
  private final DomainMBean domain;

  RuntimeAccess(DomainMBean domain) {
    this.domain = domain;
  }

  public DomainMBean getDomain() {
    return domain;
  }
}
