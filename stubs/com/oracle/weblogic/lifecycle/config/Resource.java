// Stand-in for the host's lifecycle configuration: a named, typed resource with its properties.
package com.oracle.weblogic.lifecycle.config;

import java.util.ArrayList;
import java.util.List;

import org.jvnet.hk2.config.types.Property;
import org.jvnet.hk2.config.types.PropertyBag;

public class Resource extends ConfigNode implements PropertyBag {
  private final List<Property> properties = new ArrayList<Property>();

  public Resource(String name, String type) {
    set("name", name);
    set("type", type);
  }

  public String getName() {
    return get("name");
  }

  public String getType() {
    return get("type");
  }

  /**
   * Changes a property's value, adding the property when there is none of that name; the root
   * tells its listeners of the change.
   */
  public void setPropertyValue(String name, String value) {
    Property property = getProperty(name);
    String old = property == null ? null : property.getValue();
    if (property == null) {
      addProperty(new ResourceProperty(name, value));
    } else {
      ((ResourceProperty) property).value = value;
    }
    fire(this, name, old, value);
  }

  @Override
  public List<Property> getProperty() {
    return properties;
  }

  @Override
  public Property addProperty(Property property) {
    properties.add(property);
    return property;
  }

  @Override
  public Property lookupProperty(String name) {
    return getProperty(name);
  }

  @Override
  public Property removeProperty(String name) {
    return removeProperty(getProperty(name));
  }

  @Override
  public Property removeProperty(Property property) {
    return properties.remove(property) ? property : null;
  }

  @Override
  public Property getProperty(String name) {
    for (Property property : properties) {
      if (property.getName().equals(name)) {
        return property;
      }
    }
    return null;
  }

  @Override
  public String getPropertyValue(String name) {
    return getPropertyValue(name, null);
  }

  @Override
  public String getPropertyValue(String name, String defaultValue) {
    Property property = getProperty(name);
    return property == null ? defaultValue : property.getValue();
  }

  @Override
  public String toString() {
    return super.toString() + properties;
  }

  static class ResourceProperty extends ConfigNode implements Property {
    private String name;
    private String value;
    private String description;

    ResourceProperty(String name, String value) {
      this.name = name;
      this.value = value;
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public void setName(String name) {
      this.name = name;
    }

    @Override
    public String getValue() {
      return value;
    }

    @Override
    public void setValue(String value) {
      this.value = value;
    }

    @Override
    public String getDescription() {
      return description;
    }

    @Override
    public void setDescription(String description) {
      this.description = description;
    }

    @Override
    public String toString() {
      return name + "=" + value;
    }
  }
}
