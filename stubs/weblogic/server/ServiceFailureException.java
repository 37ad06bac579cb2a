// Stand-in for the server's exception of a service that fails to start or stop.
package weblogic.server;

public class ServiceFailureException extends Exception {

  public ServiceFailureException(String message) {
    super(message);
  }
}
