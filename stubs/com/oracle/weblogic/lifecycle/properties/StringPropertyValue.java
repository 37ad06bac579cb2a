// Stand-in for the lifecycle manager's string value of a partition property.
package com.oracle.weblogic.lifecycle.properties;

public class StringPropertyValue implements PropertyValue {
  private final String value;

  StringPropertyValue(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    return value;
  }
}
