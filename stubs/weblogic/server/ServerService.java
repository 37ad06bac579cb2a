// Stand-in for the server's contract of a service that the server starts and stops.
package weblogic.server;

import org.jvnet.hk2.annotations.Contract;

@Contract
public interface ServerService {

  void start() throws ServiceFailureException;

  void stop() throws ServiceFailureException;

  void halt() throws ServiceFailureException;
}
