/*
 * Works the service table library against two in-memory H2 databases, each given its schema by the
 * servicetable.sql script, which ServiceTableImpl uses as the local and shared tables. main
 * publishes two endpoints built from XML by endPoint, then shows lookups, an XPath publish,
 * sharing, filtered queries, invalidation, export, delete and import. The two print overloads
 * print endpoint XML or entry fields.
 */
import com.oracle.cie.servicetable.external.BindingMetadata;
import com.oracle.cie.servicetable.external.EndPoint;
import com.oracle.cie.servicetable.external.Filter;
import com.oracle.cie.servicetable.external.Policy;
import com.oracle.cie.servicetable.external.ServiceTable.Scope;
import com.oracle.cie.servicetable.external.ServiceTableEntry;
import com.oracle.cie.servicetable.external.ServiceTableFactory;
import com.oracle.cie.servicetable.impl.ServiceTableImpl;
import com.oracle.cie.servicetable.util.ServiceTableUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;

/**
 * Uses the service table library offline, over a local and a shared H2 table.
 */
public class ServiceTableExample {

    /**
     * Appended to each H2 URL, INIT runs the script from the classpath on connect, so both
     * databases get the same tables.
     */
    static final String SCHEMA = ";INIT=RUNSCRIPT FROM 'classpath:servicetable.sql'";

    public static void main(String[] args) throws Exception {
        // Try-with-resources closes both connections at the end; these in-memory databases have no
        // DB_CLOSE_DELAY, so their data goes with them.
        try (Connection local = DriverManager.getConnection("jdbc:h2:mem:local" + SCHEMA);
             Connection shared = DriverManager.getConnection("jdbc:h2:mem:shared" + SCHEMA)) {
            ServiceTableImpl table = new ServiceTableImpl(local, shared);

            table.publish(endPoint("urn:example:orders", "http://localhost:7001/orders", "secure"));
            // billing is published without a policy, so the policy lookup below separates it from
            // orders.
            table.publish(endPoint("urn:example:billing", "http://localhost:7001/billing", null));
            System.out.println("published urn:example:orders and urn:example:billing");

            print("lookup by type", table.lookup(new BindingMetadata(null, "rest", null)));
            print("lookup by policy", table.lookup(new BindingMetadata(null, "rest", new Policy[] { new Policy("secure") })));

            URI orders = URI.create("urn:example:orders");
            // Publishes a new value at an XPath inside the orders endpoint; the lookup by service
            // id then prints the endpoint as stored.
            table.publish(orders, "/endpoint/address", "http://localhost:8001/orders");
            print("after XPath publish", table.lookup(new BindingMetadata(orders, null, null)));

            // orders is marked shared; the filter then queries the local table for shared entries
            // only.
            table.share(orders, true);
            Filter sharedOnly = ServiceTableFactory.createFilter();
            sharedOnly.setShared(Boolean.TRUE);
            print("shared in local table", table.query(Scope.LOCAL, sharedOnly));
            // The one-argument query uses the table's current scope, so the scope is set to SHARED
            // for this query and then back to LOCAL for the queries that follow.
            table.setScope(Scope.SHARED);
            print("shared table", table.query(null));
            table.setScope(Scope.LOCAL);

            // billing is marked invalid, and the validOnly filter is then applied.
            table.setValid(URI.create("urn:example:billing"), false);
            Filter validOnly = ServiceTableFactory.createFilter();
            validOnly.setValid(Boolean.TRUE);
            print("valid in local table", table.query(validOnly));

            ByteArrayOutputStream export = new ByteArrayOutputStream();
            // The local table is written to a byte buffer, and the same bytes are read back by the
            // import after the delete.
            table.exportServices(Scope.LOCAL, new URI[0], export);
            System.out.println("export:");
            System.out.println(export.toString(StandardCharsets.UTF_8.name()));

            System.out.println("delete: " + table.delete(Scope.LOCAL, new URI[] { orders, URI.create("urn:example:billing") }));
            print("local table after delete", table.query(Scope.LOCAL, null));

            // The import reads the exported bytes, and the query after it shows what is back in
            // the local table.
            table.importServices(Scope.LOCAL, null, new ByteArrayInputStream(export.toByteArray()));
            print("local table after import", table.query(Scope.LOCAL, null));
        }
    }

    /**
     * Builds an endpoint XML string with a policies element only when policy is non-null, and
     * parses it with ServiceTableUtil.
     */
    static EndPoint endPoint(String serviceId, String address, String policy) throws Exception {
        String xml = "<endpoint><service-id>" + serviceId + "</service-id><service-type>rest</service-type>" +
                     "<address>" + address + "</address>" +
                     (policy == null ? "" : "<policies><policy>" + policy + "</policy></policies>") + "</endpoint>";
        return ServiceTableUtil.getEndPoint(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    static void print(String title, EndPoint[] endPoints) throws Exception {
        System.out.println(title + ": " + endPoints.length);
        for (EndPoint endPoint : endPoints) {
            System.out.println("  " + ServiceTableUtil.getEndPointXMLString(endPoint, true));
        }
    }

    static void print(String title, ServiceTableEntry[] entries) throws Exception {
        System.out.println(title + ": " + entries.length);
        for (ServiceTableEntry entry : entries) {
            System.out.println("  " + entry.getServiceId() + " type=" + entry.getServiceType() + " promoted=" +
                               entry.isPromoted() + " valid=" + entry.isValid() + " published=" +
                               entry.getLastPublishedDate());
        }
    }
}
