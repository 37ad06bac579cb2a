// Stand-in for the lifecycle manager's context of a plug-in call: its properties, as a raw map.
package com.oracle.weblogic.lifecycle;

import java.util.Map;

public class LifecycleContext {
  private final Map properties;

  public LifecycleContext(Map properties) {
    this.properties = properties;
  }

  public Map getProperties() {
    return properties;
  }
}
