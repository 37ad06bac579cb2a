// Stand-in for the host's lifecycle configuration service: it keeps the loaded configuration and
// tells every LifecycleConfigListener service when one is loaded. The configuration is watched
// through the hk2-xml API.
package com.oracle.weblogic.lifecycle.core;

import com.oracle.weblogic.lifecycle.config.LifecycleConfig;

import javax.inject.Inject;

import org.glassfish.hk2.api.ServiceLocator;
import org.jvnet.hk2.annotations.Service;

@Service
public class LifecycleConfigFactory {
  public static final boolean USE_HK2_XML = true;

  @Inject
  private ServiceLocator locator;

  private LifecycleConfig lifecycleConfig;

  public LifecycleConfig getLifecycleConfig() {
    return lifecycleConfig;
  }

  public void loadLifecycleConfig(LifecycleConfig config) {
    lifecycleConfig = config;
    for (LifecycleConfigListener listener : locator.getAllServices(LifecycleConfigListener.class)) {
      listener.configFileLoaded(config);
    }
  }
}
