/*
 * Server lifecycle hook that HK2 starts at run level 10 and that drives the RCMStartupService
 * singleton. With RCM enabled, start and stop start and stop that singleton. With RCM disabled,
 * start only registers its update listener and stop does nothing.
 */
package com.oracle.weblogic.rcm.framework.init;

import com.oracle.weblogic.rcm.framework.base.RCMHelper;
import com.oracle.weblogic.rcm.framework.core.RCMStartupService;

import javax.inject.Named;

import org.glassfish.hk2.runlevel.RunLevel;
import org.jvnet.hk2.annotations.Service;

import weblogic.server.AbstractServerService;
import weblogic.server.ServiceFailureException;

@Service
@Named // Contract is ServerService
@RunLevel(10)
public class RCMConfigInitService extends AbstractServerService {

  @Override
  public void start() throws ServiceFailureException {
    if (RCMHelper.isRcmEnabled()) {
      if (RCMHelper.isDebugEnabled()) {
        debug("[RCMConfigInitService] : Starting Service");
      }

      RCMStartupService startupService = RCMStartupService.getInstance();
      startupService.start();
    } else {
      // Even with RCM disabled, the update listener is registered here, so later configuration
      // updates can still reach the startup service.
      RCMStartupService startupService = RCMStartupService.getInstance();
      startupService.registerUpdateListener();
    }
  }

  @Override
  public void stop() throws ServiceFailureException {
    if (RCMHelper.isRcmEnabled()) {
      if (RCMHelper.isDebugEnabled()) {
        debug("[RCMConfigInitService] : Stopping Service");
      }
      RCMStartupService startupService = RCMStartupService.getInstance();
      startupService.stop();
    }
  }

  @Override
  public void halt() throws ServiceFailureException {
    // Halt follows the same path as stop, so with RCM disabled a halt also does nothing.
    stop();
  }


  private static void debug(String msg) {
    RCMHelper.debug(msg);
  }
  
}
