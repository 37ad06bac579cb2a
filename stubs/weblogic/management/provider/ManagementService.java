// Stand-in for the server's management service: the runtime access of this server.
package weblogic.management.provider;

import weblogic.management.configuration.DomainMBean;
import weblogic.security.acl.internal.AuthenticatedSubject;

public class ManagementService {
  private static final RuntimeAccess RUNTIME_ACCESS = new RuntimeAccess(new DomainMBean());

  public static RuntimeAccess getRuntimeAccess(AuthenticatedSubject kernelId) {
    return RUNTIME_ACCESS;
  }
}
