// Stand-in for the lifecycle manager's checked exception.
package com.oracle.weblogic.lifecycle;

public class LifecycleException extends Exception {

  public LifecycleException(String message) {
    super(message);
  }

  public LifecycleException(Throwable cause) {
    super(cause);
  }

  public LifecycleException(String message, Throwable cause) {
    super(message, cause);
  }
}
