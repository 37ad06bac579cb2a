// Stand-in for the server's service that sets up the domain directory; other services depend on it
// having started. This host has no domain directory, so there is nothing to set up.
package weblogic.server;

import javax.inject.Named;

import org.jvnet.hk2.annotations.Service;

@Service
@Named
public class DomainDirectoryService extends AbstractServerService {

  @Override
  public void start() {
  }

  @Override
  public void stop() {
  }

  @Override
  public void halt() {
  }
}
