/*
 * Early server lifecycle hook, at HK2 run level 5, that starts and stops the
 * RCMInitializationService singleton when RCM is enabled. Before starting it, the hook logs
 * whether the heap-retained metric is available. With RCM disabled, start only logs a reason,
 * picked by whether the JDK supports resource management and whether it is enabled there. HK2
 * starts lower run levels first, so this runs before the level-10 config service in this package.
 */
package com.oracle.weblogic.rcm.framework.init;

import com.oracle.weblogic.rcm.framework.RCMLogger;
import com.oracle.weblogic.rcm.framework.base.RCMHelper;
import com.oracle.weblogic.rcm.framework.core.RCMInitializationService;

import javax.inject.Inject;
import javax.inject.Named;

import org.glassfish.hk2.api.Rank;
import org.glassfish.hk2.runlevel.RunLevel;
import org.jvnet.hk2.annotations.Service;

import weblogic.logging.Loggable;
import weblogic.server.AbstractServerService;
import weblogic.server.ServerService;
import weblogic.server.ServiceFailureException;

@Service
@Named
@RunLevel(5)
@Rank(100)
public class RCMInitService extends AbstractServerService {

  /**
   * Injecting DomainDirectoryService makes HK2 create that service before this one, which orders
   * the two at startup.
   */
  @Inject
  @Named("DomainDirectoryService")
  private ServerService dependencyOnDomainDirectoryService;

  @Override
  public void start() throws ServiceFailureException {

    boolean isDebug = RCMHelper.isDebugEnabled();

    if (RCMHelper.isRcmEnabled()) {
      if (isDebug) {
        debug("[RCMInitService] : Starting Service");
      }

      // A missing heap-retained metric only produces a debug line and a log entry. The
      // initialization service is started either way.
      if (!RCMHelper.isHeapRetainedMetricAvailable()) {
        if (isDebug) {
          debug("RCM Heap Retained is not supported as Heap Retained Metric is not available for partition." +
              "Heap Retained Metric is only available if G1 GC is enabled in JVM.");
        }

        Loggable l = RCMLogger.logHeapRetainedMetricNotAvailableLoggable();
        l.log();
      }

      RCMInitializationService initService = RCMInitializationService.getInstance();
      initService.start();
    } else {
      // RCM disabled
      if (!RCMHelper.isRMSupportedInJDK()) {
        // Only one message is logged here: missing JDK support is checked first, and the
        // not-enabled message appears only when support exists.
        Loggable l = RCMLogger.logRMNotSupportedLoggable();
        l.log();
      } else if (!RCMHelper.isRMEnabledInJDK()) {
        Loggable l = RCMLogger.logRMNotEnabledLoggable();
        l.log();
      }
    }
  }

  @Override
  public void stop() throws ServiceFailureException {
    if (RCMHelper.isRcmEnabled()) {
      if (RCMHelper.isDebugEnabled()) {
        debug("[RCMInitService] : Stopping Service");
      }

      RCMInitializationService initService = RCMInitializationService.getInstance();
      initService.stop();
    }
  }

  @Override
  public void halt() throws ServiceFailureException {
    stop();
  }

  private static void debug(String msg) {
    RCMHelper.debug(msg);
  }

}
