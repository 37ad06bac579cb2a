// Stand-in for the hk2-xml API (its Maven parent is not served): a configuration bean and its root.
package org.glassfish.hk2.xml.api;

public interface XmlHk2ConfigurationBean {

  /**
   * The root of the configuration tree this bean is in, or null when it is in none.
   */
  XmlRootHandle<?> _getRoot();
}
