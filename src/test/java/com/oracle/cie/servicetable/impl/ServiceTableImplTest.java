/*
 * JUnit tests of ServiceTableImpl, each run against two fresh in-memory H2 databases, one for the
 * local table and one for the shared, both built from the servicetable.sql script. Endpoints are
 * written as XML text and parsed through ServiceTableUtil, and the address helper reads back what
 * a query by id returns. The tests pin down publish and update, the front-end URN guard, promotion
 * between the tables, XPath edits, lookup and query matching, export and import, and scope
 * switching.
 */
package com.oracle.cie.servicetable.impl;

import com.oracle.cie.servicetable.external.BindingMetadata;
import com.oracle.cie.servicetable.external.EndPoint;
import com.oracle.cie.servicetable.external.Filter;
import com.oracle.cie.servicetable.external.Policy;
import com.oracle.cie.servicetable.external.ServiceTable.Scope;
import com.oracle.cie.servicetable.external.ServiceTableEntry;
import com.oracle.cie.servicetable.external.ServiceTableException;
import com.oracle.cie.servicetable.external.ServiceTableFactory;
import com.oracle.cie.servicetable.util.ServiceTableUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Date;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ServiceTableImplTest {

    /**
     * Used as service ids; they also appear in expected error texts such as "No ServiceTable Entry
     * found with id: urn:test:b".
     */
    private static final URI A = URI.create("urn:test:a");
    private static final URI B = URI.create("urn:test:b");

    private Connection local;
    private Connection shared;
    private ServiceTableImpl table;

    @Before
    public void setUp() throws Exception {
        // Separate databases, so local and shared rows can be told apart by which connection holds
        // them.
        local = open();
        shared = open();
        table = new ServiceTableImpl(local, shared);
    }

    @After
    public void tearDown() throws Exception {
        local.close();
        shared.close();
        // Cleared so that the front-end test's setting does not carry over into later tests in the
        // same JVM.
        System.clearProperty("allow.publish.fehost");
    }

    static Connection open() throws Exception {
        // The random UUID in the name gives each call its own private in-memory database, and INIT
        // runs the schema script on connect.
        return DriverManager.getConnection("jdbc:h2:mem:" + UUID.randomUUID() +
                                           ";INIT=RUNSCRIPT FROM 'classpath:servicetable.sql'");
    }

    /**
     * Builds the XML by plain concatenation, so arguments are not escaped. Each policy becomes one
     * policy element, and with no policies the policies element is empty.
     */
    public static EndPoint endPoint(URI id, String type, String address, String... policies) throws Exception {
        StringBuilder xml = new StringBuilder("<endpoint><service-id>").append(id).append("</service-id><service-type>")
            .append(type).append("</service-type><address>").append(address).append("</address><policies>");
        for (String policy : policies) {
            xml.append("<policy>").append(policy).append("</policy>");
        }
        xml.append("</policies></endpoint>");
        return ServiceTableUtil.getEndPoint(new ByteArrayInputStream(xml.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private String address(Scope scope, URI id) throws Exception {
        Filter filter = ServiceTableFactory.createFilter();
        filter.setServiceIds(new URI[] { id });
        ServiceTableEntry[] entries = table.query(scope, filter);
        // Gives the address text of the first entry found for the id in that scope, or null when
        // there is none; for example, after publish(endPoint(A, "rest", "one")),
        // address(Scope.LOCAL, A) is "one".
        return entries.length == 0 ? null :
            entries[0].getEndPoint().getEndPointTypeModel().getDataHandler().getSimpleValue("address");
    }

    /**
     * Passes only when call throws an exception whose message contains message. fail throws
     * AssertionError, which is not an Exception, so the catch below does not swallow it.
     */
    private static void assertFails(String message, Call call) {
        try {
            call.run();
            fail("expected: " + message);
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    /**
     * Lambda target that may throw checked exceptions, which Runnable does not allow.
     */
    interface Call {
        void run() throws Exception;
    }

    @Test
    public void publishInsertsThenUpdates() throws Exception {
        table.publish(endPoint(A, "rest", "one"));
        // Publishing the same id again updates its row, so address and type become "two" and soap,
        // and a lookup by the old type rest finds nothing.
        table.publish(endPoint(A, "soap", "two"));
        assertEquals("two", address(Scope.LOCAL, A));
        assertEquals(1, table.lookup(new BindingMetadata(null, "soap", null)).length);
        assertEquals(0, table.lookup(new BindingMetadata(null, "rest", null)).length);
        table.publish(Scope.SHARED, endPoint(B, "rest", "three"));
        assertEquals("three", address(Scope.SHARED, B));
        // Publishing to SHARED leaves the local table without B.
        assertEquals(null, address(Scope.LOCAL, B));
    }

    @Test
    public void publishRejectsNullEndpointOrScope() throws Exception {
        assertFails("EndPoint cannot be null", () -> table.publish(Scope.LOCAL, null));
        assertFails("Scope cannot be null", () -> table.publish(null, endPoint(A, "rest", "one")));
    }

    @Test
    public void frontEndUrnNeedsSystemProperty() throws Exception {
        URI fe = URI.create("urn:oracle:fmw.wiring.frontend");
        // The expected text is matched letter for letter as the implementation writes it.
        assertFails("cannot be pubslihed", () -> table.publish(endPoint(fe, "rest", "one")));
        // With the property set to true, the front-end id can be published and also edited by
        // XPath.
        System.setProperty("allow.publish.fehost", "true");
        table.publish(endPoint(fe, "rest", "one"));
        table.publish(fe, "/endpoint/address", "two");
        assertEquals("two", address(Scope.LOCAL, fe));
    }

    @Test
    public void updateOfPromotedEntryUpdatesSharedCopy() throws Exception {
        table.publish(endPoint(A, "rest", "one"));
        table.share(A, true);
        // Once A is promoted, a local publish also rewrites the shared copy, and a shared publish
        // rewrites the local one.
        table.publish(endPoint(A, "rest", "two"));
        assertEquals("two", address(Scope.SHARED, A));
        table.publish(Scope.SHARED, endPoint(A, "rest", "three"));
        assertEquals("three", address(Scope.LOCAL, A));
    }

    @Test
    public void xpathPublishEditsStoredEndpoint() throws Exception {
        table.publish(endPoint(A, "rest", "one"));
        table.share(A, true);
        // The XPath edit reaches both the local row and its promoted shared copy.
        table.publish(A, "/endpoint/address", "two");
        assertEquals("two", address(Scope.LOCAL, A));
        assertEquals("two", address(Scope.SHARED, A));
        // Editing an id that was never published fails.
        assertFails("No ServiceTable Entry found with id: urn:test:b", () -> table.publish(B, "/endpoint/address", "x"));
    }

    @Test
    public void lookupByIdTypeAndPolicy() throws Exception {
        table.publish(endPoint(A, "rest", "one", "p1", "p2"));
        table.publish(endPoint(B, "rest", "two", "p2"));
        // With a service id given, A is found even though its type is rest, not other.
        assertEquals(1, table.lookup(new BindingMetadata(A, "other", null)).length);
        assertEquals(2, table.lookup(new BindingMetadata(null, "rest", null)).length);
        // p1 is carried only by A, so one result comes back.
        EndPoint[] p1 = table.lookup(new BindingMetadata(null, "rest", new Policy[] { new Policy("p1") }));
        assertEquals(A, p1[0].getServiceId());
        assertEquals(1, p1.length);
        // an endpoint that carries both requested policies comes back once for each
        assertEquals(3, table.lookup(new BindingMetadata(null, "rest", new Policy[] { new Policy("p1"), new Policy("p2") })).length);
        // With no id, no type and no policies, nothing matches, rather than everything.
        assertEquals(0, table.lookup(new BindingMetadata(null, null, null)).length);
    }

    @Test
    public void localEntryHidesSharedOneInLookup() throws Exception {
        table.publish(Scope.SHARED, endPoint(A, "rest", "shared"));
        assertEquals(1, table.lookup(new BindingMetadata(A, null, null)).length);
        table.publish(Scope.LOCAL, endPoint(B, "rest", "local"));
        // Once a local entry exists, the type lookup returns only B; A's shared rest entry is not
        // among the results.
        EndPoint[] found = table.lookup(new BindingMetadata(null, "rest", null));
        assertEquals(1, found.length);
        assertEquals(B, found[0].getServiceId());
    }

    @Test
    public void queryFilters() throws Exception {
        table.publish(endPoint(A, "rest", "one"));
        table.publish(endPoint(B, "soap", "two"));
        // B is marked invalid, so the valid filter below leaves only A.
        table.setValid(B, false);
        Filter filter = ServiceTableFactory.createFilter();
        filter.setValid(Boolean.TRUE);
        assertEquals(A, table.query(filter)[0].getServiceId());
        filter = ServiceTableFactory.createFilter();
        filter.setServiceType("soap");
        filter.setShared(Boolean.FALSE);
        assertEquals(B, table.query(filter)[0].getServiceId());
        // B exists only locally, so asking for shared soap entries returns none.
        filter.setShared(Boolean.TRUE);
        assertEquals(0, table.query(filter).length);
        // A null filter returns every entry.
        assertEquals(2, table.query(null).length);
    }

    @Test
    public void queryDateBoundsAreInclusive() throws Exception {
        table.publish(endPoint(A, "rest", "one"));
        // The stored timestamp is read back so that both bounds can equal it exactly.
        Date published = table.query(null)[0].getLastPublishedDate();
        Filter filter = ServiceTableFactory.createFilter();
        filter.setMinLastPublishedDate(published);
        filter.setMaxLastPublishedDate(published);
        assertEquals(1, table.query(filter).length);
        // One millisecond past the stored time excludes the entry, so the equal bound above was
        // included.
        filter.setMinLastPublishedDate(new Date(published.getTime() + 1));
        assertEquals(0, table.query(filter).length);
    }

    @Test
    public void exportThenImport() throws Exception {
        table.publish(endPoint(A, "rest", "one", "p1"));
        table.publish(endPoint(B, "rest", "two"));
        table.setValid(B, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        table.exportServices(new URI[] { A, B }, out);
        assertTrue(out.toString("UTF-8").contains("<address>one</address>"));

        ServiceTableImpl other = new ServiceTableImpl(open());
        // A table over a single connection has no shared table, and a null id array imports every
        // record in the document.
        other.importServices(Scope.LOCAL, null, new ByteArrayInputStream(out.toByteArray()));
        ServiceTableEntry[] imported = other.query(null);
        assertEquals(2, imported.length);
        // These index checks rely on query returning A before B.
        assertEquals("p1", imported[0].getEndPoint().getPolicies()[0].getName());
        assertTrue(imported[0].isValid());
        assertFalse(imported[1].isValid());
        ServiceTableImpl selected = new ServiceTableImpl(open());
        // An id array imports only the listed records.
        selected.importServices(Scope.LOCAL, new URI[] { B }, new ByteArrayInputStream(out.toByteArray()));
        assertEquals(1, selected.query(null).length);
        assertEquals(B, selected.query(null)[0].getServiceId());
        // A null id array is refused on export, unlike on import.
        assertFails("No uris to export.", () -> table.exportServices(null, out));
    }

    @Test
    public void deleteAndSetValid() throws Exception {
        table.publish(endPoint(A, "rest", "one"));
        table.setValid(Scope.LOCAL, A, false);
        assertFalse(table.query(null)[0].isValid());
        // delete returns true here after removing A's local row.
        assertTrue(table.delete(new URI[] { A }));
        assertEquals(0, table.query(null).length);
    }

    @Test
    public void shareAndUnshare() throws Exception {
        table.publish(endPoint(A, "rest", "one"));
        table.share(A, true);
        // Sharing marks the local entry promoted and copies it to the shared table; unsharing
        // clears the flag and removes the shared copy.
        assertTrue(table.query(null)[0].isPromoted());
        assertEquals("one", address(Scope.SHARED, A));
        table.share(A, false);
        assertFalse(table.query(null)[0].isPromoted());
        assertEquals(0, table.query(Scope.SHARED, null).length);
    }

    @Test
    public void shareRules() throws Exception {
        // Sharing an id that is missing from the local table fails.
        assertFails("urn:test:a not found in LocalServicetable.", () -> table.share(A, true));
        table.publish(endPoint(A, "rest", "one"));
        table.setValid(A, false);
        // Sharing an invalid entry raises no error but copies nothing to the shared table.
        table.share(A, true);
        assertEquals(0, table.query(Scope.SHARED, null).length);
        // Built without a shared connection, so share fails with this message.
        ServiceTableImpl localOnly = new ServiceTableImpl(local);
        assertFails("Shared Table conneciton is not available.", () -> localOnly.share(A, true));
    }

    @Test
    public void setScope() throws Exception {
        // After setScope(SHARED), the publish without a scope writes to the shared table only.
        table.setScope(Scope.SHARED);
        table.publish(endPoint(A, "rest", "one"));
        assertEquals("one", address(Scope.SHARED, A));
        assertEquals(null, address(Scope.LOCAL, A));
        // An explicit null shared connection makes the switch to SHARED fail, with a different
        // message from share's.
        ServiceTableImpl localOnly = new ServiceTableImpl(local, null);
        assertFails("Shared Connection not available", () -> localOnly.setScope(Scope.SHARED));
    }
}
