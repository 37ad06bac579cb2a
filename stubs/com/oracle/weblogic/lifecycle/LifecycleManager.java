// Stand-in for the host's lifecycle manager service: only the environment a service names.
package com.oracle.weblogic.lifecycle;

import org.jvnet.hk2.annotations.Service;

@Service
public class LifecycleManager {

  public Environment getEnvironment(String name) {
    return name == null ? null : new Environment(name);
  }
}
