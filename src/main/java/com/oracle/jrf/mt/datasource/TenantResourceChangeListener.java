/*
 * Registers the resources of each tenant's services from the lifecycle configuration and keeps
 * them in step with later edits. It listens on every tenant bean, so a newly added Service reaches
 * handleAddEvent, and on each service's Resources bean, so resource additions and removals arrive
 * too. Startup, added services and teardown all walk the same tenant, service and resources tree,
 * and static flags limit the startup pass and teardown to one run each.
 */
package com.oracle.jrf.mt.datasource;

import com.oracle.weblogic.lifecycle.config.LifecycleConfig;
import com.oracle.weblogic.lifecycle.config.Resource;
import com.oracle.weblogic.lifecycle.config.Resources;
import com.oracle.weblogic.lifecycle.config.Tenant;
import com.oracle.weblogic.lifecycle.config.Tenants;
import com.oracle.weblogic.lifecycle.core.LifecycleConfigFactory;

import java.util.logging.Level;

import javax.inject.Singleton;

import org.jvnet.hk2.annotations.Service;
import org.jvnet.hk2.config.ConfigSupport;
import org.jvnet.hk2.config.NotProcessed;
import org.jvnet.hk2.config.ObservableBean;

@Service
@Singleton
public class TenantResourceChangeListener extends AbstractResourceChangeListener {

  private static boolean configFileLoaded = false;
  private static boolean tearDownCompleted = false;

  public TenantResourceChangeListener() {
    super();
  }

  /**
   * Register the resources of every tenant-service once and listen for
   * changes to the tenants and their service resources.
   */
  @Override
  protected void registerForConfigChanges(LifecycleConfig lifecycleConfig) {

    // The flags are static and never reset here, so this pass runs at most once even with several
    // instances.
    if (configFileLoaded) {
      return;
    }
    configFileLoaded = true;
    addShutdownHook(lifecycleConfig);

    Tenants tenants = lifecycleConfig.getTenants();
    for (Tenant tenant : tenants.getTenants()) {
      // Listening on the tenant is what delivers new services to handleAddEvent; without it, only
      // services present at startup would get their resources registered.
      if (!LifecycleConfigFactory.USE_HK2_XML) {
        ObservableBean bean = (ObservableBean)ConfigSupport.getImpl(tenant);
        bean.addListener(this);
      } else {
        registerBeanForConfigChangesNotification(tenant);
      }
      if (tenant.getServices() != null) {
        for (com.oracle.weblogic.lifecycle.config.Service service : tenant.getServices()) {
          registerServiceResources(service);
        }
      }
    }
  }

  /**
   * Register tenant-service resources
   */
  private void registerServiceResources(com.oracle.weblogic.lifecycle.config.Service service) {
    // createResourcesIfNotFound gives every service a Resources bean to listen on, even one with
    // no resources yet, so a resource added later is still seen.
    Resources serviceResources = service.createResourcesIfNotFound();
    if (!LifecycleConfigFactory.USE_HK2_XML) {
      ObservableBean bean = (ObservableBean)ConfigSupport.getImpl(serviceResources);
      bean.addListener(this);
    } else {
      registerBeanForConfigChangesNotification(serviceResources);
    }

    for (Resource resource : serviceResources.getResources()) {
      try {
        // Each resource is validated by its own handler first; an invalid one is logged and the
        // loop moves on.
        serviceResources.getResourceHandler(resource, serviceLocator).validate(resource);
        registerResource(resource);
      } catch (Exception e) {
        logger.log(Level.WARNING,
                   "Invalid resource configuration found for resource [" + resource.getName() + "] of type [" +
                   resource.getType() + "]", e);
      }
    }
  }

  /**
   * Handle modification of a resource
   */
  @Override
  protected NotProcessed handleChangeEvent(Object changedInstance) {
    return super.handleChangeEvent(changedInstance);
  }

  /**
   * Handle removal of resource instances from configuration
   * @param changedInstance filtered instance in the change notification
   * @return NotProcessed non null instance of NotProcessed indicates the processing could not commence successfully
   */
  @Override
  protected NotProcessed handleRemoveEvent(Object changedInstance) {
    // Only Resource removals are acted on; removed tenants or services fall through, and null
    // marks the event as processed.
    if (changedInstance instanceof Resource) {
      // When removed from outside, unregister the resource
      Resource resource = (Resource)changedInstance;
      unRegisterResource(resource);
    }
    return null;
  }

  @Override
  protected NotProcessed handleAddEvent(Object changedInstance) {
    // The base handling runs first and its result is returned; an added Service is then walked so
    // its resources register and its Resources bean is listened to.
    NotProcessed np = super.handleAddEvent(changedInstance);
    if (changedInstance instanceof com.oracle.weblogic.lifecycle.config.Service) {
      registerServiceResources((com.oracle.weblogic.lifecycle.config.Service)changedInstance);
    }
    return np;
  }

  @Override
  protected void tearDown(LifecycleConfig lifecycleConfig) {
    if (!tearDownCompleted) {
      tearDownCompleted = true;
      Tenants tenants = lifecycleConfig.getTenants();
      // Teardown walks the same tree but skips a service whose Resources is null instead of
      // creating one.
      for (Tenant tenant : tenants.getTenants())
        if (tenant.getServices() != null)
          for (com.oracle.weblogic.lifecycle.config.Service service : tenant.getServices())
            if (service.getResources() != null)
              unregisterResources(service.getResources());

    }
  }
}
