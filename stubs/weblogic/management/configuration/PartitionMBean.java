// Stand-in for the server's partition configuration: its name and the resource manager (the
// resource-consumption policy) it names; setting one is a change sent to the domain's listeners.
package weblogic.management.configuration;

import java.beans.PropertyChangeEvent;

public class PartitionMBean {
  private final DomainMBean domain;
  private final String name;
  private String resourceManager;

  PartitionMBean(DomainMBean domain, String name) {
    this.domain = domain;
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public String getResourceManager() {
    return resourceManager;
  }

  public void setResourceManager(String resourceManager) {
    String old = this.resourceManager;
    this.resourceManager = resourceManager;
    domain.changed(new PropertyChangeEvent(this, "ResourceManager", old, resourceManager));
  }
}
