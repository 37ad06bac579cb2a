// Stand-in for the hk2-xml API (its Maven parent is not served): the root of a configuration tree,
// which sends every change of the tree to its listeners.
package org.glassfish.hk2.xml.api;

import java.beans.VetoableChangeListener;

public interface XmlRootHandle<T> {

  void addChangeListener(VetoableChangeListener... listeners);

  void removeChangeListener(VetoableChangeListener... listeners);
}
