// Stand-in for the server's partition manager: starts and shuts down the domain's partitions,
// keeping only each partition's state. Its calls go through the partition-manager interceptors.
package weblogic.management.partition;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.glassfish.hk2.extras.interception.Intercepted;
import org.jvnet.hk2.annotations.Service;

import weblogic.management.configuration.DomainMBean;
import weblogic.management.configuration.util.PartitionManagerInterception;
import weblogic.management.provider.ManagementService;
import weblogic.security.service.PrivilegedActions;

@Service
@Intercepted
@PartitionManagerInterception
public class PartitionManager {
  private final Map<String, String> states = new ConcurrentHashMap<String, String>();

  public void startPartition(String partitionName) {
    setState(partitionName, "RUNNING");
  }

  public void startPartitionInAdmin(String partitionName) {
    setState(partitionName, "ADMIN");
  }

  /**
   * Only a running partition (or one in admin state) can be shut down.
   */
  public void shutdownPartition(String partitionName, int timeout, boolean ignoreSessions, boolean waitForAllSessions) {
    if (!getState(partitionName).equals("RUNNING") && !getState(partitionName).equals("ADMIN")) {
      throw new IllegalStateException("Partition " + partitionName + " is not running");
    }
    setState(partitionName, "SHUTDOWN");
  }

  public void forceShutdownPartition(String partitionName) {
    setState(partitionName, "SHUTDOWN");
  }

  public String getState(String partitionName) {
    return states.getOrDefault(partitionName, "SHUTDOWN");
  }

  private void setState(String partitionName, String state) {
    DomainMBean domain = ManagementService.getRuntimeAccess(PrivilegedActions.getKernelIdentityAction().run()).getDomain();
    if (domain.lookupPartition(partitionName) == null) {
      throw new IllegalArgumentException("No partition named " + partitionName);
    }
    states.put(partitionName, state);
  }
}
