// Stand-in for the server's privileged actions: the one that gives the kernel identity.
package weblogic.security.service;

import java.security.PrivilegedAction;

import weblogic.security.acl.internal.AuthenticatedSubject;

public class PrivilegedActions {
  private static final AuthenticatedSubject KERNEL = new AuthenticatedSubject("kernel");

  public static PrivilegedAction<AuthenticatedSubject> getKernelIdentityAction() {
    return () -> KERNEL;
  }
}
