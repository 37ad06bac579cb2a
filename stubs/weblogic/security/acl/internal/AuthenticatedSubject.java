// Stand-in for the server's authenticated subject.
package weblogic.security.acl.internal;

public class AuthenticatedSubject {
  private final String name;

  public AuthenticatedSubject(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return name;
  }
}
