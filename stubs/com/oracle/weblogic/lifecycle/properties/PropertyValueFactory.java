// Stand-in for the lifecycle manager's factory of partition property values; a confidential value
// does not show in toString.
package com.oracle.weblogic.lifecycle.properties;

public class PropertyValueFactory {

  public static StringPropertyValue getStringPropertyValue(String value) {
    return new StringPropertyValue(value);
  }

  public static StringPropertyValue getConfidentialPropertyValue(String value) {
    return new StringPropertyValue(value) {
      @Override
      public String toString() {
        return "********";
      }
    };
  }
}
