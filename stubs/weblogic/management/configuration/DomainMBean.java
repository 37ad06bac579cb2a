// Stand-in for the server's domain configuration: its partitions, and the changes of their settings
// sent to the domain's listeners.
package weblogic.management.configuration;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DomainMBean {
  private final Map<String, PartitionMBean> partitions = new ConcurrentHashMap<String, PartitionMBean>();
  private final PropertyChangeSupport changes = new PropertyChangeSupport(this);

  public PartitionMBean createPartition(String name) {
    PartitionMBean partition = new PartitionMBean(this, name);
    partitions.put(name, partition);
    return partition;
  }

  public PartitionMBean lookupPartition(String name) {
    return partitions.get(name);
  }

  public void addPropertyChangeListener(PropertyChangeListener listener) {
    changes.addPropertyChangeListener(listener);
  }

  public void removePropertyChangeListener(PropertyChangeListener listener) {
    changes.removePropertyChangeListener(listener);
  }

  void changed(PropertyChangeEvent event) {
    changes.firePropertyChange(event);
  }
}
