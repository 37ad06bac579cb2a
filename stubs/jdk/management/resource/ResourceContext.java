// Stand-in for the JDK's resource-management API: a named resource context.
package jdk.management.resource;

public interface ResourceContext extends AutoCloseable {

  String getName();

  @Override
  void close();
}
