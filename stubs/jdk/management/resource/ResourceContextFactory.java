// Stand-in for the JDK's resource-management API: the factory of named resource contexts. As the
// real API is on only with a JVM flag, this one is on only with -Djdk.management.resource.enabled=true.
package jdk.management.resource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ResourceContextFactory {
  private static final ResourceContextFactory INSTANCE = new ResourceContextFactory();
  private final Map<String, ResourceContext> contexts = new ConcurrentHashMap<String, ResourceContext>();

  public static boolean isEnabled() {
    return Boolean.getBoolean("jdk.management.resource.enabled");
  }

  public static ResourceContextFactory getInstance() {
    if (!isEnabled()) {
      throw new UnsupportedOperationException("Resource management is not enabled");
    }
    return INSTANCE;
  }

  /**
   * A new context; a name that is in use is refused.
   */
  public ResourceContext create(String name) {
    ResourceContext context = new ResourceContext() {
      public String getName() {
        return name;
      }

      public void close() {
        contexts.remove(name, this);
      }
    };
    if (contexts.putIfAbsent(name, context) != null) {
      throw new IllegalArgumentException("A resource context named " + name + " exists");
    }
    return context;
  }

  public ResourceContext lookup(String name) {
    return contexts.get(name);
  }
}
