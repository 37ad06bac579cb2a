/*
 * Registers the global resources from the lifecycle configuration once, validating each one
 * through its handler first. It then subscribes to later changes on that resource set, and
 * teardown unregisters them once.
 */
package com.oracle.jrf.mt.datasource;

import com.oracle.weblogic.lifecycle.config.LifecycleConfig;
import com.oracle.weblogic.lifecycle.config.Resource;
import com.oracle.weblogic.lifecycle.config.Resources;
import com.oracle.weblogic.lifecycle.core.LifecycleConfigFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.inject.Singleton;

import org.jvnet.hk2.annotations.Service;
import org.jvnet.hk2.config.ConfigSupport;
import org.jvnet.hk2.config.ObservableBean;

@Service
@Singleton
public class ResourceChangeListener extends AbstractResourceChangeListener {
  private Logger logger = Logger.getLogger(Constants.DS_PROXY_LOGGER);
  private static boolean configFileLoaded = false;
  private static boolean tearDownCompleted = false;

  /**
   * Register the global resources once and listen for changes to them.
   */
  protected void registerForConfigChanges(LifecycleConfig lifecycleConfig) {

    // The flag is static and nothing in this class resets it, so only the first call across all
    // instances does any work.
    if (configFileLoaded) {
      return;
    }
    configFileLoaded = true;
    addShutdownHook(lifecycleConfig);

    Resources resources = lifecycleConfig.getTenants().getResources();
    for (Resource resource : resources.getResources()) {
      try {
        // Validation must pass before registration. A failure is logged and skipped so that the
        // remaining resources still register.
        resources.getResourceHandler(resource, serviceLocator).validate(resource);
        registerResource(resource);
      } catch (Exception e) {
        logger.log(Level.WARNING, "Unable to register resource [" + resource.getName() + "] of type [" + resource.getType() +
                   "]", e);
      }

    }
    // The listener is attached only after the initial pass, through the observable bean or, with
    // HK2 XML config, the base-class helper.
    if (!LifecycleConfigFactory.USE_HK2_XML) {
      ObservableBean bean = (ObservableBean)ConfigSupport.getImpl(lifecycleConfig.getTenants().getResources());
      bean.addListener(this);
    } else {
      registerBeanForConfigChangesNotification(lifecycleConfig.getTenants().getResources());
    }
  }


  @Override
  protected void tearDown(LifecycleConfig lifecycleConfig) {
    // The static guard makes teardown run at most once.
    if (!tearDownCompleted) {
      tearDownCompleted = true;
      unregisterResources(lifecycleConfig.getTenants().getResources());
    }
  }

}
