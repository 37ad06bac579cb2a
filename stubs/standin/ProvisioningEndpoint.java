// Stand-in for the remote lifecycle provisioning endpoint: an HTTP server on 127.0.0.1 that takes
// POST .../provisioner and .../deprovisioner with a partition's JSON, requires the X-Requested-By
// header, checks basic credentials when it was given some, keeps the provisioned partitions and
// records every JSON body it accepted.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.codehaus.jettison.json.JSONObject;

public class ProvisioningEndpoint implements AutoCloseable {
  public static final String PATH = "/management/lifecycle/latest/";

  public final Set<String> partitions = ConcurrentHashMap.newKeySet();
  public final List<String> bodies = new CopyOnWriteArrayList<String>();
  private final String authorization;
  private final HttpServer server;

  /**
   * Listens on a free port of 127.0.0.1. With a username, every request must carry its basic
   * credentials.
   */
  public ProvisioningEndpoint(String username, String password) throws IOException {
    authorization = username == null ? null : "Basic " +
      Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext(PATH + "provisioner", exchange -> handle(exchange, true));
    server.createContext(PATH + "deprovisioner", exchange -> handle(exchange, false));
    server.start();
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  private void handle(HttpExchange exchange, boolean provision) throws IOException {
    int status;
    String reply;
    try {
      if (!"POST".equals(exchange.getRequestMethod())) {
        status = 405;
        reply = "POST only";
      } else if (exchange.getRequestHeaders().getFirst("X-Requested-By") == null) {
        status = 400;
        reply = "X-Requested-By header required";
      } else if (authorization != null && !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
        status = 401;
        reply = "unauthorized";
      } else {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String partition = new JSONObject(body).getString("partitionName");
        if (provision ? !partitions.add(partition) : !partitions.remove(partition)) {
          status = provision ? 409 : 404;
          reply = partition + (provision ? " is already provisioned" : " is not provisioned");
        } else {
          bodies.add(body);
          status = 200;
          reply = new JSONObject().put("partitionName", partition).put("provisioned", provision).toString();
        }
      }
    } catch (Exception e) {
      status = 500;
      reply = String.valueOf(e);
    }
    byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
