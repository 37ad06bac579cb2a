// Stand-in for the host's access to the process's one HK2 service locator, populated from the
// generated META-INF/hk2-locator/default.
package weblogic.server;

import org.glassfish.hk2.api.ServiceLocator;
import org.glassfish.hk2.utilities.ServiceLocatorUtilities;

public class GlobalServiceLocator {
  private static ServiceLocator locator;

  public static synchronized ServiceLocator getServiceLocator() {
    if (locator == null) {
      locator = ServiceLocatorUtilities.createAndPopulateServiceLocator();
    }
    return locator;
  }
}
