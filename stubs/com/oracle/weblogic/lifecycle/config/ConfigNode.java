// Stand-in for the host's lifecycle configuration beans: what every bean of the tree has, a parent,
// named attributes, and the change events that the tree's root sends when the host changes a bean.
package com.oracle.weblogic.lifecycle.config;

import java.beans.PropertyChangeEvent;
import java.util.HashMap;
import java.util.Map;

import org.glassfish.hk2.xml.api.XmlHk2ConfigurationBean;
import org.glassfish.hk2.xml.api.XmlRootHandle;
import org.jvnet.hk2.config.ConfigBeanProxy;

public abstract class ConfigNode implements ConfigBeanProxy, XmlHk2ConfigurationBean {
  private ConfigNode parent;
  private final Map<String, String> attributes = new HashMap<String, String>();

  protected <T extends ConfigNode> T adopt(T child) {
    ((ConfigNode) child).parent = this;
    return child;
  }

  protected String get(String name) {
    return attributes.get(name);
  }

  /**
   * Sets an attribute. Once the bean is in a configuration tree, the root tells its listeners.
   */
  public void set(String name, String value) {
    String old = attributes.put(name, value);
    fire(this, name, old, value);
  }

  protected void fire(Object source, String name, Object oldValue, Object newValue) {
    XmlRootHandle<?> root = _getRoot();
    if (root != null) {
      ((LifecycleConfig) root).changed(new PropertyChangeEvent(source, name, oldValue, newValue));
    }
  }

  @Override
  public XmlRootHandle<?> _getRoot() {
    ConfigNode top = this;
    while (top.parent != null) {
      top = top.parent;
    }
    return top instanceof LifecycleConfig ? (LifecycleConfig) top : null;
  }

  @Override
  public ConfigBeanProxy getParent() {
    return parent;
  }

  @Override
  public <T extends ConfigBeanProxy> T getParent(Class<T> type) {
    for (ConfigNode node = parent; node != null; node = node.parent) {
      if (type.isInstance(node)) {
        return type.cast(node);
      }
    }
    return null;
  }

  @Override
  public <T extends ConfigBeanProxy> T createChild(Class<T> type) {
    throw new UnsupportedOperationException("createChild");
  }

  @Override
  public ConfigBeanProxy deepCopy(ConfigBeanProxy parent) {
    throw new UnsupportedOperationException("deepCopy");
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + attributes;
  }
}
