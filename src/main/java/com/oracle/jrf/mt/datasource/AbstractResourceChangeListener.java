/*
 * Base listener that binds lifecycle config resources through the ResourceHandler that their
 * parent Resources supplies, and keeps them in step with later config edits. Subclasses are
 * started through configFileLoaded, which calls their registerForConfigChanges, and may install a
 * shutdown hook that runs their tearDown. LifecycleConfigFactory.USE_HK2_XML chooses between two
 * notification paths: a per-bean ObservableBean listener that feeds changed, or one hk2-xml root
 * listener that feeds vetoableChange. Both paths end in handleAddEvent, handleChangeEvent or
 * handleRemoveEvent, which register, reconfigure or unregister the resource. On the hk2-xml path,
 * the registeredBeans set, guarded by its own monitor, decides which events this listener acts on.
 */
package com.oracle.jrf.mt.datasource;

import com.oracle.weblogic.lifecycle.config.LifecycleConfig;
import com.oracle.weblogic.lifecycle.config.Resource;
import com.oracle.weblogic.lifecycle.config.Resources;
import com.oracle.weblogic.lifecycle.core.LifecycleConfigFactory;
import com.oracle.weblogic.lifecycle.core.LifecycleConfigListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.inject.Inject;

import org.glassfish.hk2.api.ServiceLocator;
import org.glassfish.hk2.xml.api.XmlHk2ConfigurationBean;
import org.glassfish.hk2.xml.api.XmlRootHandle;
import org.jvnet.hk2.config.Changed;
import org.jvnet.hk2.config.ConfigBeanProxy;
import org.jvnet.hk2.config.ConfigListener;
import org.jvnet.hk2.config.ConfigSupport;
import org.jvnet.hk2.config.NotProcessed;
import org.jvnet.hk2.config.ObservableBean;
import org.jvnet.hk2.config.UnprocessedChangeEvents;

/**
 * class used by the proxy driver manager runtime to register datasources and listen for config changes
 * to the XML
 */
public abstract class AbstractResourceChangeListener
    implements LifecycleConfigListener, ConfigListener, VetoableChangeListener {
  /**
   * Supplied by hk2 injection and passed to getResourceHandler so the parent Resources can pick
   * the handler for a resource.
   */
  @Inject
  protected ServiceLocator serviceLocator;
  protected Logger logger = Logger.getLogger(Constants.DS_PROXY_LOGGER);

  /**
   * Beans whose hk2-xml events this listener acts on, kept in insertion order. Its size also works
   * as a count: the root listener is attached when the set reaches one entry and detached when it
   * empties again.
   */
  private LinkedHashSet<Object> registeredBeans = new LinkedHashSet<Object>();

  /**
   * The resource is bound through its handler first and subscribed second, so if the handler
   * throws, the resource is never subscribed.
   */
  protected void registerResource(Resource resource) {

    ((Resources) resource.getParent()).getResourceHandler(resource, serviceLocator).registerResource(resource);
    registerResourceForConfigChangesNotification(resource);
  }

  protected void registerResourceForConfigChangesNotification(Resource resource) {

    // Classic config beans carry their own listener list, so each resource gets this listener
    // directly and registeredBeans is not touched.
    if (!LifecycleConfigFactory.USE_HK2_XML) {
      ObservableBean bean = (ObservableBean) ConfigSupport.getImpl(resource);
      bean.addListener(this);
    }
    else {
      // Beans that are not hk2-xml beans, or that have no root yet, cannot be observed on this
      // path and are skipped silently.
      if (!(resource instanceof XmlHk2ConfigurationBean)) {
        return;
      }
      XmlHk2ConfigurationBean configBean = (XmlHk2ConfigurationBean) resource;
      XmlRootHandle<Resource> configRoot = (XmlRootHandle<Resource>) configBean._getRoot();

      if (configRoot == null) {
        return;
      }

      synchronized (registeredBeans) {
        registeredBeans.add(resource);
        // The listener is attached only when the set holds exactly one entry after the add, and it
        // goes on the root of that bean; beans added later rely on that one attachment.
        if (registeredBeans.size() == 1) {
          configRoot.addChangeListener(this);
        }
      }
    }
  }

  /**
   * Same hk2-xml bookkeeping as the resource variant, but for any bean; a null or non hk2-xml bean
   * is ignored, and there is no ObservableBean path here.
   */
  protected void registerBeanForConfigChangesNotification(Object bean) {
    if (bean == null) {
      return;
    }

    if (!(bean instanceof XmlHk2ConfigurationBean)) {
      return;
    }
    XmlHk2ConfigurationBean configBean = (XmlHk2ConfigurationBean) bean;

    XmlRootHandle<?> configRoot = configBean._getRoot();
    if (configRoot == null) {
      return;
    }

    synchronized (registeredBeans) {
      registeredBeans.add(bean);
      if (registeredBeans.size() == 1) {
        configRoot.addChangeListener(this);
      }
    }
  }

  /**
   * Reverse of registerBeanForConfigChangesNotification: it drops the bean and detaches the root
   * listener once no bean remains.
   */
  protected void unRegisterBeanForConfigChangesNotification(Object bean) {
    if (bean == null) {
      return;
    }

    if (!(bean instanceof XmlHk2ConfigurationBean)) {
      return;
    }
    XmlHk2ConfigurationBean configBean = (XmlHk2ConfigurationBean) bean;

    XmlRootHandle<?> configRoot = configBean._getRoot();
    if (configRoot == null) {
      return;
    }

    synchronized (registeredBeans) {
      registeredBeans.remove(bean);

      // The listener stays on the root while any other bean is still registered, so removing one
      // of several beans leaves events flowing for the rest.
      if (registeredBeans.isEmpty()) {
        configRoot.removeChangeListener(this);
      }
    }
  }

  protected void unRegisterResourceForConfigChangesNotification(Resource resource) {

    // Mirrors the register path: the ObservableBean listener is removed directly, while hk2-xml
    // beans go through the shared set.
    if (!LifecycleConfigFactory.USE_HK2_XML) {
      ObservableBean bean = (ObservableBean) ConfigSupport.getImpl(resource);
      bean.removeListener(this);
    }
    else {
      if (!(resource instanceof XmlHk2ConfigurationBean)) {
        return;
      }
      XmlHk2ConfigurationBean configBean = (XmlHk2ConfigurationBean) resource;
      XmlRootHandle<Resource> configRoot = (XmlRootHandle<Resource>) configBean._getRoot();

      if (configRoot == null) {
        return;
      }

      synchronized (registeredBeans) {
        registeredBeans.remove(resource);
        if (registeredBeans.isEmpty()) {
          configRoot.removeChangeListener(this);
        }
      }
    }
  }

  /**
   * The handler unbinds first and the subscription is dropped second, so an exception from the
   * handler leaves the resource subscribed.
   */
  protected void unRegisterResource(Resource resource) {
    ((Resources) resource.getParent()).getResourceHandler(resource, serviceLocator).unregisterResource(resource);
    unRegisterResourceForConfigChangesNotification(resource);
  }

  /**
   * LifecycleConfigListener callback; the subclass decides which resources to register.
   */
  public void configFileLoaded(final LifecycleConfig lifecycleConfig) {
    logger.log(Level.FINEST, "Config file load event received by proxy datasource module config listener");
    registerForConfigChanges(lifecycleConfig);
  }


  /**
   * Runs the subclass's tearDown when the JVM shuts down; any exception it throws is logged as a
   * warning instead of escaping the hook thread.
   */
  protected void addShutdownHook(final LifecycleConfig lifecycleConfig) {
    Runtime.getRuntime().addShutdownHook(new Thread() {
        @Override
        public void run() {
          try {
            tearDown(lifecycleConfig);
            logger.log(Level.FINEST,
                    "tearDown for resources managed by the class [" + getClass().getName() +
                       "] completed during shutdown of runtime");
          } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while shutting down runtime", e);
          }
        }
      });
  }


  /**
   * Reconfiguration is handed to the resource's handler. The null result tells the dispatcher the
   * event was processed, and beans that are not a Resource are ignored but still reported as
   * processed.
   */
  protected NotProcessed handleChangeEvent(Object changedInstance) {

    if (changedInstance instanceof Resource) {
      Resource resource = (Resource) changedInstance;

      ((Resources) resource.getParent()).getResourceHandler(resource, serviceLocator)
                                        .reconfigureResource(resource);
    }
    return null;
  }

  protected NotProcessed handleRemoveEvent(Object changedInstance) {

    if (changedInstance instanceof Resource) {
      Resource resource = (Resource) changedInstance;
      // Unbinds through the handler and also drops the change subscription for this resource.
      unRegisterResource(resource);
    }
    return null;
  }

  protected NotProcessed handleAddEvent(Object changedInstance) {

    if (changedInstance instanceof Resource) {
      Resource resource = (Resource) changedInstance;
      // Binds the new resource and subscribes it, so its own later edits are also seen.
      registerResource(resource);
    }
    return null;
  }

  protected abstract void registerForConfigChanges(LifecycleConfig lifecycleConfig);

  protected abstract void tearDown(LifecycleConfig lifecycleConfig);

  /**
   * ConfigListener callback for the classic path: timestamp-only events are dropped, then
   * sortAndDispatch routes the rest through PropertyChangeHandler and returns any NotProcessed
   * results.
   */
  public UnprocessedChangeEvents changed(PropertyChangeEvent[] events) {
    PropertyChangeEvent[] filteredEvents = filterEvents(events);

    return ConfigSupport.sortAndDispatch(filteredEvents, new PropertyChangeHandler(filteredEvents), logger);
  }

  /**
   * Keeps every event except created-on and updated-on, and a null array yields an empty one.
   * Example: events for url, updated-on and user leave url and user.
   */
  private PropertyChangeEvent[] filterEvents(PropertyChangeEvent[] events) {
    List<PropertyChangeEvent> filteredEvents = new ArrayList<PropertyChangeEvent>();
    if (events != null) {
      for (PropertyChangeEvent event : events) {
        if ("created-on".equals(event.getPropertyName()) ||
            "updated-on".equals(event.getPropertyName())) {
          // timestamp properties, not actual config changes
          if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Ignoring config-change-event " + event);
          }
        } else {
          filteredEvents.add(event);
        }
      }
    }
    return filteredEvents.toArray(new PropertyChangeEvent[filteredEvents.size()]);
  }

  /**
   * Each resource is unregistered in its own try block, so one failing handler does not stop the
   * rest; each failure is logged with the resource's name and type.
   */
  protected void unregisterResources(Resources resources) {
    for (Resource resource : resources.getResources()) {
      try {
        unRegisterResource(resource);
      }
      catch (Exception e) {
        logger.log(Level.WARNING,
                   "exception while unregistering resource [" + resource.getName() + "] of type [" + resource.getType() +
                   "]", e);
      }
    }
  }


  /**
   * Adapter that maps each Changed callback onto the outer class's add, change or remove handler
   * according to the change type.
   */
  class PropertyChangeHandler implements Changed {
    PropertyChangeEvent[] events;

    private PropertyChangeHandler(PropertyChangeEvent[] events) {
      this.events = events;
    }

    public <T extends ConfigBeanProxy> NotProcessed changed(TYPE type, Class<T> changedType, T changedInstance) {
      NotProcessed np = null;

      switch (type) {
      case ADD:
        if (logger.isLoggable(Level.FINE)) {
          logger.log(Level.FINE, "A new " + changedType.getName() + " was added : " + changedInstance);
        }
        np = handleAddEvent(changedInstance);
        break;
      case CHANGE:
        if (logger.isLoggable(Level.FINE)) {
          logger.log(Level.FINE, "A " + changedType.getName() + " was changed : " + changedInstance);
        }
        np = handleChangeEvent(changedInstance);
        break;
      case REMOVE:
        if (logger.isLoggable(Level.FINE)) {
          logger.log(Level.FINE, "A " + changedType.getName() + " was removed : " + changedInstance);
        }
        np = handleRemoveEvent(changedInstance);
        break;
      // Any other change type is reported back as not processed instead of being dropped.
      default:
        np = new NotProcessed("Unrecognized type of change: " + type);
      }
      return np;
    }


    /**
     * The explicit outer-class qualifier is required because these private methods share the outer
     * methods' names and would otherwise call themselves.
     */
    private <T extends ConfigBeanProxy> NotProcessed handleChangeEvent(T changedInstance) {

      return AbstractResourceChangeListener.this.handleChangeEvent(changedInstance);
    }

    private <T extends ConfigBeanProxy> NotProcessed handleRemoveEvent(T changedInstance) {

      return AbstractResourceChangeListener.this.handleRemoveEvent(changedInstance);
    }

    private <T extends ConfigBeanProxy> NotProcessed handleAddEvent(T changedInstance) {

      return AbstractResourceChangeListener.this.handleAddEvent(changedInstance);
    }
  }

  /**
   * hk2-xml callback. A null old value with a non-null new value is an add. A non-null old value
   * with a null new value is a remove. Anything else is a change on the source. Only beans in
   * registeredBeans are acted on (for an add, the source the new bean was added to), and no change
   * is ever vetoed.
   */
  @Override
  public void vetoableChange(PropertyChangeEvent evt)
    throws PropertyVetoException {

    Object rawSource = evt.getSource();
    Object rawOld = evt.getOldValue();
    Object rawNew = evt.getNewValue();

    if (rawOld == null && rawNew != null) {
      // add operation: the new bean is not registered yet, so its parent, the source, must be
      synchronized (registeredBeans) {
        if (!registeredBeans.contains(rawSource)) {
          // not targetted for us, not found
          return;
        }
      }

      // The new bean, not its parent, is handled; for a Resource, registering it also adds it to
      // registeredBeans on the hk2-xml path.
      handleAddEvent(rawNew);
      return;
    }

    if (rawOld != null && rawNew == null) {
      // remove operation
      synchronized (registeredBeans) {
        if (!registeredBeans.contains(rawOld)) {
          // not targetted for us, not found
          return;
        }
      }

      // Unregistering drops the resource from registeredBeans and detaches the root listener if it
      // was the last one.
      handleRemoveEvent(rawOld);
      return;
    }

    // else just a simple change
    if (rawSource == null) {
      // no source object
      return;
    }

    synchronized (registeredBeans) {
      if (!registeredBeans.contains(rawSource)) {
        // not targetted for us, not found
        return;
      }
    }

    handleChangeEvent(rawSource);
  }
}
