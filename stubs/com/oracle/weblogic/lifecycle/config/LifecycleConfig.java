// Stand-in for the host's lifecycle configuration: the root of the tree and its root handle.
package com.oracle.weblogic.lifecycle.config;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.glassfish.hk2.xml.api.XmlRootHandle;

public class LifecycleConfig extends ConfigNode implements XmlRootHandle<LifecycleConfig> {
  private final Tenants tenants = adopt(new Tenants());
  private final List<VetoableChangeListener> listeners = new CopyOnWriteArrayList<VetoableChangeListener>();

  public Tenants getTenants() {
    return tenants;
  }

  @Override
  public void addChangeListener(VetoableChangeListener... added) {
    listeners.addAll(Arrays.asList(added));
  }

  @Override
  public void removeChangeListener(VetoableChangeListener... removed) {
    listeners.removeAll(Arrays.asList(removed));
  }

  void changed(PropertyChangeEvent event) {
    for (VetoableChangeListener listener : listeners) {
      try {
        listener.vetoableChange(event);
      } catch (PropertyVetoException e) {
        throw new IllegalStateException(e);
      }
    }
  }
}
