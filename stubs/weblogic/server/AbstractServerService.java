// Stand-in for the server's base of its services: HK2 starts the service when it creates it (for a
// run-level service, when the run level is reached) and stops it when it destroys it.
package weblogic.server;

import org.glassfish.hk2.api.PostConstruct;
import org.glassfish.hk2.api.PreDestroy;

public abstract class AbstractServerService implements ServerService, PostConstruct, PreDestroy {

  @Override
  public void postConstruct() {
    try {
      start();
    } catch (ServiceFailureException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public void preDestroy() {
    try {
      stop();
    } catch (ServiceFailureException e) {
      throw new IllegalStateException(e);
    }
  }
}
