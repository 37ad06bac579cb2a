// Stand-in for the server's base of a partition-manager interceptor: invoke dispatches the
// partition manager's start and shutdown calls to the methods below, which just proceed unless a
// subclass overrides them; any other call proceeds.
package weblogic.management.configuration.util;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

@PartitionManagerInterception
public abstract class PartitionManagerInterceptorAdapter implements MethodInterceptor {

  @Override
  public Object invoke(MethodInvocation invocation) throws Throwable {
    Object[] args = invocation.getArguments();
    switch (invocation.getMethod().getName()) {
    case "startPartition":
      startPartition(invocation, (String) args[0]);
      return null;
    case "startPartitionInAdmin":
      startPartitionInAdmin(invocation, (String) args[0]);
      return null;
    case "shutdownPartition":
      shutdownPartition(invocation, (String) args[0], (Integer) args[1], (Boolean) args[2], (Boolean) args[3]);
      return null;
    case "forceShutdownPartition":
      forceShutdownPartition(invocation, (String) args[0]);
      return null;
    default:
      return invocation.proceed();
    }
  }

  public void startPartition(MethodInvocation methodInvocation, String partitionName) throws Throwable {
    methodInvocation.proceed();
  }

  public void startPartitionInAdmin(MethodInvocation methodInvocation, String partitionName) throws Throwable {
    methodInvocation.proceed();
  }

  public void shutdownPartition(MethodInvocation methodInvocation, String partitionName, int timeout,
                                boolean ignoreSessions, boolean waitForAllSessions) throws Throwable {
    methodInvocation.proceed();
  }

  public void forceShutdownPartition(MethodInvocation methodInvocation, String partitionName) throws Throwable {
    methodInvocation.proceed();
  }
}
