/*
 * Exercises the partition plug-in registered as "template" over HTTP. Create, delete and
 * credential handling run against ProvisioningEndpoint instances, which record the partitions they
 * hold and the request bodies they receive, and are closed through try-with-resources. A bare JDK
 * HttpServer answering 500 covers failures. The static getJSON and getWebTarget are called
 * directly to pin down how bodies and URLs are built from context and runtime properties.
 */
package com.oracle.weblogic.lifecycle.plugin.template;

import com.oracle.weblogic.lifecycle.LifecycleContext;
import com.oracle.weblogic.lifecycle.LifecycleException;
import com.oracle.weblogic.lifecycle.LifecycleRuntime;
import com.oracle.weblogic.lifecycle.PartitionPlugin;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.NotAuthorizedException;

import org.codehaus.jettison.json.JSONObject;
import org.junit.Test;

import standin.ProvisioningEndpoint;

import weblogic.server.GlobalServiceLocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class TemplatePluginTest {
  /**
   * Looked up by contract and name from the global locator; if nothing is registered as
   * "template", getService gives null and each test fails on first use.
   */
  private final PartitionPlugin plugin = GlobalServiceLocator.getServiceLocator().getService(PartitionPlugin.class, "template");

  /**
   * Reads the arguments as key, value pairs: ("a", "1", "b", "2") sets a=1 and b=2, while an odd
   * count such as ("a", "1", "b") throws ArrayIndexOutOfBoundsException on the dangling key.
   */
  static Properties runtimeProperties(String... keysAndValues) {
    Properties properties = new Properties();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
    }
    return properties;
  }

  /**
   * Credentials come as alternating keys and values, e.g. "username", "admin", "password", "pw";
   * hostname and port are set afterwards, so they override the same keys in credentials.
   */
  static LifecycleRuntime server(int port, String... credentials) {
    Properties properties = runtimeProperties(credentials);
    properties.setProperty("hostname", "127.0.0.1");
    properties.setProperty("port", Integer.toString(port));
    return new LifecycleRuntime("Server", properties);
  }

  static LifecycleContext context() {
    Map<String, Object> properties = new HashMap<String, Object>();
    properties.put("componentName", "orders");
    properties.put("properties", Map.of("tier", "gold"));
    return new LifecycleContext(properties);
  }

  @Test
  public void createAndDeletePostThePartitionToTheProvisioner() throws Exception {
    try (ProvisioningEndpoint endpoint = new ProvisioningEndpoint("admin", "pw")) {
      LifecycleRuntime server = server(endpoint.getPort(), "username", "admin", "password", "pw");
      plugin.create("p1", context(), server);
      assertEquals(Set.of("p1"), endpoint.partitions);
      JSONObject body = new JSONObject(endpoint.bodies.get(0));
      assertEquals("orders", body.getString("componentName"));
      // The properties map reaches the body as a JSON array of objects; its single entry tier=gold
      // sits at index 0.
      assertEquals("gold", body.getJSONArray("properties").getJSONObject(0).getString("value"));
      plugin.delete("p1", context(), server);
      assertTrue(endpoint.partitions.isEmpty());
      // Delete sends a request body of its own, so the endpoint has now seen two.
      assertEquals(2, endpoint.bodies.size());
    }
  }

  @Test
  public void credentialsAreSentOnlyWithAUsername() throws Exception {
    try (ProvisioningEndpoint open = new ProvisioningEndpoint(null, null);
         ProvisioningEndpoint secured = new ProvisioningEndpoint("admin", "pw")) {
      plugin.create("p1", context(), server(open.getPort()));
      assertEquals(Set.of("p1"), open.partitions);
      try {
        // Without a username in the runtime properties no credentials are sent, and the secured
        // endpoint's 401 surfaces from the JAX-RS client as NotAuthorizedException.
        plugin.create("p1", context(), server(secured.getPort()));
        fail();
      } catch (NotAuthorizedException expected) {
      }
      assertTrue(secured.partitions.isEmpty());
    }
  }

  @Test
  public void jsonDropsEmptyAndNullEntries() throws Exception {
    Map<String, Object> properties = new HashMap<String, Object>();
    Map<String, String> attributes = new HashMap<String, String>();
    attributes.put("a", null);
    // Group c1 holds only a null value, so it is dropped whole and c2 is left alone, which also
    // keeps the expected string independent of Map.of's unspecified order.
    properties.put("configurableAttributes", Map.of("c1", attributes, "c2", Map.of("b", "2")));
    Map<String, String> props = new HashMap<String, String>();
    props.put("", "x");
    props.put("k", null);
    // The empty key and the null value are both discarded, leaving no "properties" entry at all.
    properties.put("properties", props);
    JSONObject json = TemplateBasedPartitionPlugin.getJSON("p1", properties);
    assertEquals("{\"partitionName\":\"p1\",\"configurableAttributes\":[{\"name\":\"c2\",\"configurableAttributes\":" +
                 "[{\"name\":\"b\",\"value\":\"2\"}]}]}", json.toString());
    assertFalse(TemplateBasedPartitionPlugin.getJSON("p1", Map.of("properties", Map.of())).has("properties"));
  }

  @Test
  public void webTargetFromRuntimeProperties() throws Exception {
    String path = "/x";
    // The protocol is trimmed before comparison, so " t3s " selects https, and a blank port falls
    // back to 443.
    assertEquals("https://h:443/x",
                 TemplateBasedPartitionPlugin.getWebTarget(runtimeProperties("protocol", " t3s ", "hostname", "h", "port", " "), path).getUri().toString());
    // The comparison is case-sensitive: "T3S" is not taken as secure, and with no port the http
    // default 80 is used.
    assertEquals("http://h:80/x",
                 TemplateBasedPartitionPlugin.getWebTarget(runtimeProperties("protocol", "T3S", "hostname", "h"), path).getUri().toString());
    // A non-numeric port and a missing hostname each raise LifecycleException.
    for (Properties bad : new Properties[] { runtimeProperties("hostname", "h", "port", "http"), runtimeProperties("port", "80") }) {
      try {
        TemplateBasedPartitionPlugin.getWebTarget(bad, path);
        fail();
      } catch (LifecycleException expected) {
      }
    }
  }

  @Test
  public void serverErrorPropagates() throws Exception {
    // Port 0 lets the system pick a free port; every request gets status 500 with no body (length
    // -1).
    HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    failing.createContext("/", exchange -> {
      exchange.sendResponseHeaders(500, -1);
      exchange.close();
    });
    failing.start();
    try {
      plugin.create("p1", context(), server(failing.getAddress().getPort()));
      fail();
    } catch (InternalServerErrorException expected) {
    } finally {
      failing.stop(0);
    }
  }
}
