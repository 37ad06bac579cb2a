// Stand-in for the lifecycle manager's value of a partition property.
package com.oracle.weblogic.lifecycle.properties;

public interface PropertyValue {
}
