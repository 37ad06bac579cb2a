/*
 * Implements the service table API over two database tables, a local one and an optional shared
 * one, each reached through a DAO built per call from a JDBC connection. Connections come from
 * caller-supplied objects in offline mode or from JNDI data sources in online mode. Most
 * operations fetch both connections, work through the DAO for the table picked by their Scope, and
 * end with closeConnections, which closes them only when online. Endpoint updates to promoted
 * local entries are mirrored to the shared table, and share moves an entry into or out of the
 * shared table. The scope field supplies the default for overloads that take no Scope.
 */
package com.oracle.cie.servicetable.impl;

import com.oracle.cie.servicetable.ServiceTableEntryInternal;
import com.oracle.cie.servicetable.dao.ServiceTableDAO;
import com.oracle.cie.servicetable.dao.ServiceTableDAOFactory;
import com.oracle.cie.servicetable.external.BindingMetadata;
import com.oracle.cie.servicetable.external.EndPoint;
import com.oracle.cie.servicetable.external.Filter;
import com.oracle.cie.servicetable.external.Policy;
import com.oracle.cie.servicetable.external.ServiceTable;
import com.oracle.cie.servicetable.external.ServiceTableEntry;
import com.oracle.cie.servicetable.external.ServiceTableException;
import com.oracle.cie.servicetable.external.ServiceTableFactory;
import com.oracle.cie.servicetable.helpers.EndPointHelper;
import com.oracle.cie.servicetable.helpers.ServiceDatasHelper;
import com.oracle.cie.servicetable.model.EndPointTypeModel;
import com.oracle.cie.servicetable.model.ServiceDataTypeModel;
import com.oracle.cie.servicetable.model.ServiceDatasTypeModel;
import com.oracle.cie.servicetable.util.ServiceTableUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class ServiceTableImpl implements ServiceTable {

    /**
     * Caller-supplied local connection for offline mode; it is never closed here, since
     * closeConnections acts only when online.
     */
    private Connection connOffline;
    /**
     * Caller-supplied shared connection for offline mode; it may be null, in which case setScope
     * refuses SHARED and shared mirroring is skipped.
     */
    private Connection sharedConnOffline;
    /**
     * Default scope for the overloads without a Scope argument; it is changed only through
     * setScope.
     */
    private Scope scope = Scope.LOCAL;
    /**
     * Reserved service id that both publish methods refuse unless the system property
     * allow.publish.fehost is TRUE, compared ignoring case.
     */
    private static final String FEHOSTURN = "urn:oracle:fmw.wiring.frontend";
    private static final String FALSE = "FALSE";
    private static final String TRUE = "TRUE";
    /**
     * Set to true only by the no-argument constructor; it switches connection sourcing to JNDI and
     * makes closeConnections close what each call opened.
     */
    private boolean isOnline = false;

    public ServiceTableImpl(Connection conn) throws ServiceTableException {
        if (conn == null) {
            throw new ServiceTableException("Connection is null.");
        }
        this.connOffline = conn;
    }

    /**
     * The shared connection is not checked, so null is accepted and simply leaves the shared table
     * unavailable.
     */
    public ServiceTableImpl(Connection conn, Connection sharedConn) throws ServiceTableException {
        if (conn == null) {
            throw new ServiceTableException("Connection is null.");
        }
        this.connOffline = conn;
        this.sharedConnOffline = sharedConn;
    }

    /**
     * No connections are stored; each call looks up and opens fresh ones, so a missing data source
     * only shows up when an operation runs.
     */
    public ServiceTableImpl() throws ServiceTableException {
        this.isOnline = true;
    }

    /**
     * Note, while executing a method in ServiceTable API the conenction used should be based
     * on the scope that is set
     */
    public void setScope(Scope scope) throws ServiceTableException {
        // The scope is assigned after the SHARED check, so a failed check leaves the scope as it was.
        switch (scope) {
        // Online, a shared connection is opened only to prove the data source works and is closed
        // again in the finally block; offline, the stored one is only checked for null. A null
        // scope fails at the switch with a NullPointerException.
        case SHARED:
            Connection sharedCon = null;
            try {
                if (this.isOnline) {
                    sharedCon = this.getOnlineSharedServiceTableConnection();
                } else {
                    sharedCon = this.sharedConnOffline;
                }
                if (sharedCon == null) {
                    throw new ServiceTableException("Shared Connection not available");
                }
            } finally {
                // Offline connections belong to the caller, so only the online one is closed;
                // close errors are ignored.
                if (this.isOnline && sharedCon != null) {
                    try {
                        sharedCon.close();
                    } catch (Exception e) {

                    }
                }
            }
            break;
        default:
            break;
        }
        this.scope = scope;
    }

    /**
     * Wraps every failure, including its own null check, in a ServiceTableException, so a missing
     * local data source makes the calling operation fail.
     */
    private Connection getOnlineLocalServiceTableConnection() throws ServiceTableException {
        Connection conn = null;

        try {
            conn = getOnlineLocalSvcTblConnection();
            if (conn == null) {
                throw new ServiceTableException("Null online connection");
            }
            return conn;
        } catch (Exception e) {
            throw new ServiceTableException(e);
        }
    }

    /**
     * Unlike the local lookup, any failure yields null, which callers treat as no shared table
     * rather than as an error.
     */
    private Connection getOnlineSharedServiceTableConnection() throws ServiceTableException {
        try {
            return getOnlineSharedSvcTblConnection();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * This method inserts a new ServiceTableEntry or updates if one alredy exists. The scope of the operation can be
     * changed using the setScope(scope) method.
     */

    @Override
    public void publish(EndPoint endpoint) throws ServiceTableException {
        publish(this.scope, endpoint);
    }

    /**
     * This method inserts a new ServiceTabkleEntry or updates if one already exists. The scope of the operation can be
     * sepcifed in the call.
     */
    @Override
    public void publish(Scope scope, EndPoint endpoint) throws ServiceTableException {
        if (endpoint == null) {
            throw new ServiceTableException("EndPoint cannot be null");
        }
        if (scope == null) {
            throw new ServiceTableException("Scope cannot be null");
        }
        // The reserved frontend id is rejected before any connection is opened; setting
        // allow.publish.fehost to TRUE in any case lifts the check.
        if (endpoint.getServiceId() != null &&
            FEHOSTURN.equalsIgnoreCase(endpoint.getServiceId().toString())) {
            String allow = System.getProperty("allow.publish.fehost", FALSE);
            if (!allow.equalsIgnoreCase(TRUE)) {
                throw new ServiceTableException("urn:oracle:fmw.wiring.frontend cannot be pubslihed directly using ServiceTable API.");
            }
        }
        Connection connection = null;
        Connection sharedConn = null;
        try {
            connection = getLocalConnection();
            sharedConn = getSharedConnection();
            // The DAO targets the table of the requested scope; the other table is touched only
            // for mirroring below.
            ServiceTableDAO std =
                ServiceTableDAOFactory.createServiceTableDAO(scope == Scope.LOCAL ? connection : sharedConn);
            ServiceTableEntryInternal stei = std.getServiceTableEntry(endpoint.getServiceId());
            // Existing entry: its endpoint XML is replaced, then the copy in the other table is
            // kept in step.
            if (stei != null) {
                std.updateEndPoint(endpoint.getServiceId().toString(),
                                   ServiceTableUtil.getEndPointXMLString(endpoint, true));
                // LOCAL update: the shared copy is rewritten only when a shared connection exists,
                // the local row is promoted and a shared row with that id is present.
                if (scope == Scope.LOCAL) {
                    if (sharedConn != null && stei.getPromoted()) {
                        std = ServiceTableDAOFactory.createServiceTableDAO(sharedConn);
                        stei = std.getServiceTableEntry(endpoint.getServiceId());
                        if (stei != null) {
                            std.updateEndPoint(endpoint.getServiceId().toString(),
                                               ServiceTableUtil.getEndPointXMLString(endpoint, true));
                        }
                    }

                } else if (connection != null) {
                    // SHARED update: a local row with the same id, if present, gets the same XML
                    // whatever its promoted flag.
                    std = ServiceTableDAOFactory.createServiceTableDAO(connection);
                    stei = std.getServiceTableEntry(endpoint.getServiceId());
                    if (stei != null) {
                        std.updateEndPoint(endpoint.getServiceId().toString(),
                                           ServiceTableUtil.getEndPointXMLString(endpoint, true));
                    }
                }
            } else {
                // A new entry is added only to the scope's table, with no mirroring; the two
                // Boolean arguments are always FALSE and TRUE.
                std.addEntry(endpoint.getServiceId().toString(), endpoint.getServiceType(),
                             ServiceTableUtil.getEndPointXMLString(endpoint, true), Boolean.FALSE, Boolean.TRUE);
            }

        } finally {
            // Runs on success and failure alike; offline it leaves the caller's connections open.
            closeConnections(connection, sharedConn);
        }
    }

    /**
     * Tries the plain JNDI name first and falls back to the domain: prefixed name when that lookup
     * returns null or throws NamingException; a NamingException from the fallback propagates. Each
     * call hands out a new connection, which closeConnections later closes.
     */
    private Connection getOnlineLocalSvcTblConnection() throws SQLException, NamingException {
        Context context = new InitialContext();
        DataSource ds = null;

        try {
            ds = (DataSource)context.lookup("jdbc/LocalSvcTblDataSource");
            if (ds == null) {
                ds = (DataSource)context.lookup("domain:jdbc/LocalSvcTblDataSource");
            }

        } catch (NamingException namingException) {
            ds = (DataSource)context.lookup("domain:jdbc/LocalSvcTblDataSource");
        }
        if (ds == null) {
            throw new SQLException("Local DataSource not available.");
        }
        return ds.getConnection();
    }

    /**
     * Same two-step lookup as the local version, for the shared data source;
     * getOnlineSharedServiceTableConnection turns any failure here into null.
     */
    private Connection getOnlineSharedSvcTblConnection() throws SQLException, NamingException {
        Context context = new InitialContext();
        DataSource ds = null;
        try {
            ds = (DataSource)context.lookup("jdbc/SharedSvcTblDataSource");
            if (ds == null) {
                ds = (DataSource)context.lookup("domain:jdbc/SharedSvcTblDataSource");
            }
        } catch (NamingException namingException) {
            ds = (DataSource)context.lookup("domain:jdbc/SharedSvcTblDataSource");

        }
        if (ds == null) {
            throw new SQLException("Shared DataSource not available.");
        }
        return ds.getConnection();
    }

    /**
     * Edits one value inside a stored endpoint: the XML is read from the local table regardless of
     * scope, changed at xpath by ServiceTableUtil, and written back to local, then to shared when
     * the row is promoted and a shared connection exists.
     */
    public void publish(URI urn, String xpath, String value) throws ServiceTableException {
        if (urn == null) {
            throw new ServiceTableException("Null urn value not acceptable.");
        }
        if (urn != null && FEHOSTURN.equalsIgnoreCase(urn.toString())) {
            String allow = System.getProperty("allow.publish.fehost", FALSE);
            if (!allow.equalsIgnoreCase(TRUE)) {
                throw new ServiceTableException("urn:oracle:fmw.wiring.frontend cannot be pubslihed directly using ServiceTable API.");
            }
        }
        Connection connection = null;
        Connection sharedConn = null;

        try {
            connection = getLocalConnection();
            sharedConn = getSharedConnection();
            // Only the local table is searched, so an entry that exists only in the shared table
            // gives the not-found error.
            ServiceTableEntryInternal stei =
                ServiceTableDAOFactory.createServiceTableDAO(connection).getServiceTableEntry(urn);
            if (stei == null) {
                throw new ServiceTableException("No ServiceTable Entry found with id: " + urn.toString());
            }
            String endpoint = stei.getEndPoint();
            endpoint = ServiceTableUtil.getXpathValueAppliedStringXML(endpoint, xpath, value);
            ServiceTableDAOFactory.createServiceTableDAO(connection).updateEndPoint(urn.toString(), endpoint);
            if (stei.getPromoted() && sharedConn != null) {
                ServiceTableDAOFactory.createServiceTableDAO(sharedConn).updateEndPoint(urn.toString(), endpoint);
            }

        } catch (Exception e) {
            // ServiceTableException passes through unchanged and any other exception is wrapped,
            // so the method only throws ServiceTableException.
            if (e instanceof ServiceTableException) {
                throw e;
            } else {
                throw new ServiceTableException(e);
            }
        } finally {
            closeConnections(connection, sharedConn);
        }
    }

    /**
     * Closes connections only in online mode, where getLocalConnection and getSharedConnection
     * opened them for this call; close errors are swallowed so cleanup cannot replace the
     * operation's own result or exception.
     */
    private void closeConnections(Connection connection, Connection sharedConn) {
        if (this.isOnline) {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {

                }
            }
            if (sharedConn != null) {
                try {
                    sharedConn.close();
                } catch (Exception e) {

                }
            }
        }
    }


    /**
     * Online, opens a new local connection per call and throws if none is available; offline,
     * returns the stored one, which the offline constructors keep non-null.
     */
    private Connection getLocalConnection() throws ServiceTableException {
        Connection connection = null;
        if (this.isOnline) {
            connection = getOnlineLocalServiceTableConnection();
        } else {
            connection = this.connOffline;
        }
        return connection;
    }

    /**
     * May return null in both modes: online when the shared data source cannot be reached, offline
     * when no shared connection was given.
     */
    private Connection getSharedConnection() throws ServiceTableException {
        Connection connection = null;
        if (this.isOnline) {
            connection = getOnlineSharedServiceTableConnection();
        } else {
            connection = this.sharedConnOffline;
        }
        return connection;
    }

    /**
     * Ignores the scope field: searches the local table first and turns to the shared table only
     * when local finds nothing and a shared connection exists. Example: an id present only in the
     * shared table is found there, while one present in both returns the local copy.
     */
    public EndPoint[] lookup(BindingMetadata bindingMetadata) throws ServiceTableException {
        Connection connection = null;
        Connection sharedConn = null;

        try {
            connection = this.getLocalConnection();
            sharedConn = this.getSharedConnection();

            EndPoint[] eps = lookup(bindingMetadata, connection);
            if((eps == null  || eps.length == 0) && sharedConn != null){
                eps = lookup(bindingMetadata, sharedConn);
            }
            return eps;
        } finally {
            closeConnections(connection, sharedConn);
        }
    }

    /**
     * A service id takes precedence over a service type; with neither set the candidate list stays
     * empty and an empty array is returned. Stored endpoint XML is parsed from UTF-8 bytes, and
     * one parse failure aborts the whole lookup.
     */
    private EndPoint[] lookup(BindingMetadata bindingMetadata, Connection connection) throws ServiceTableException {
        List<EndPoint> endPointList = new ArrayList<EndPoint>();
        URI serviceId = bindingMetadata.getServiceId();
        String stype = bindingMetadata.getServiceType();
        Policy[] policies = bindingMetadata.getPolicies();

        if (serviceId != null) {
            ServiceTableEntryInternal ste =
                ServiceTableDAOFactory.createServiceTableDAO(connection).getServiceTableEntry(serviceId);
            if (ste != null) {
                String endpoint = ste.getEndPoint();
                try {
                    EndPoint ep =
                        ServiceTableUtil.getEndPoint(new ByteArrayInputStream(endpoint.getBytes("UTF-8")));
                    endPointList.add(ep);
                } catch (Exception e) {
                    throw new ServiceTableException(e);
                }

            }
        } else if (stype != null) {
            List<ServiceTableEntryInternal> steList =
                ServiceTableDAOFactory.createServiceTableDAO(connection).getServiceTableEntries(stype);
            for (ServiceTableEntryInternal stei : steList) {
                String endpoint = stei.getEndPoint();
                try {
                    EndPoint ep =
                        ServiceTableUtil.getEndPoint(new ByteArrayInputStream(endpoint.getBytes("UTF-8")));
                    endPointList.add(ep);
                } catch (Exception e) {
                    throw new ServiceTableException(e);
                }

            }
        }

        // Without requested policies every candidate is returned. Otherwise an endpoint is added
        // once per requested policy it carries, so with requested policies A and B an endpoint
        // holding both appears twice.
        if (policies == null || policies.length == 0) {
            return endPointList.toArray(new EndPoint[endPointList.size()]);
        } else {
            List<EndPoint> resultList = new ArrayList<EndPoint>();
            for (EndPoint eP : endPointList) {
                for (Policy policy : policies) {
                    if (containsPolicy(policy, eP.getPolicies())) {
                        resultList.add(eP);
                    }
                }
            }
            return resultList.toArray(new EndPoint[resultList.size()]);
        }
    }

    /**
     * Matches by Policy.equals; a null or empty policy array on the endpoint never matches.
     */
    private boolean containsPolicy(Policy policy, Policy[] policies) {
        if (policies == null || policies.length == 0) {
            return false;
        }
        for (Policy p : policies) {
            if (p.equals(policy)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Entries are selected through query with a Filter, so scope and id matching are those of
     * query. The model is written to out by a single save after the loop, so a failure while
     * converting any entry means save is never called.
     */
    public void exportServices(Scope scope, URI[] urnsToExport, OutputStream out) throws ServiceTableException {
        if (urnsToExport == null) {
            throw new ServiceTableException("No uris to export.");
        }
        Filter filter = ServiceTableFactory.createFilter();
        filter.setServiceIds(urnsToExport);
        ServiceTableEntry[] serviceTableEntries = query(scope, filter);

        ServiceDatasTypeModel sdtsm = new ServiceDatasTypeModel();
        List<ServiceDataTypeModel> sdtmList = new ArrayList<ServiceDataTypeModel>();
        try {

            for (ServiceTableEntry ste : serviceTableEntries) {
                ServiceDataTypeModel sdtm =
                    new ServiceDataTypeModel(sdtsm.getDataHandler().addComplexValue("service-data"));
                sdtm.setServiceType(ste.getServiceType());
                sdtm.setServiceId(ste.getServiceId().toString());
                sdtm.setPromoted(ste.isPromoted());
                sdtm.setValid(ste.isValid());
                // The published Date is carried into a Calendar because the model's lastupdated
                // setter takes one.
                Calendar cal = Calendar.getInstance();
                cal.setTime(ste.getLastPublishedDate());
                sdtm.setLastupdated(cal);
                EndPointTypeModel eptm =
                    EndPointHelper.getInstance().getEndPoint(new ByteArrayInputStream(ServiceTableUtil.getEndPointXMLString(ste.getEndPoint()).getBytes("UTF-8")));
                sdtm.setEndPointTypeModel(eptm);


                sdtmList.add(sdtm);
            }
            sdtsm.setServiceDataTypeModel(sdtmList);
            sdtsm.save(out);
        } catch (Exception e) {
            throw new ServiceTableException(e);
        }
    }


    public void exportServices(URI[] urnToExport, OutputStream out) throws ServiceTableException {
        exportServices(this.scope, urnToExport, out);
    }

    public void importServices(Scope scope, URI[] urnToImport, InputStream in) throws ServiceTableException {

        try {
            // Reads the whole document before importing anything; only the endpoint and valid flag
            // of each record are applied, while its promoted flag and last-updated time are not
            // used here.
            ServiceDatasTypeModel sdtsm = ServiceDatasHelper.getInstance().getServiceDatas(in);
            List<ServiceDataTypeModel> sdtmList = sdtsm.getServiceDataTypeModel();

            // Only the records named in urnToImport are imported; a null or empty array imports
            // every record. Each record is published before its valid flag is set, because setValid
            // only updates a row that already exists. A failure stops the import, and the records
            // already imported stay in the table.
            for (ServiceDataTypeModel sdtm : sdtmList) {
                URI serviceId = URI.create(sdtm.getServiceId());
                // Filtering uses URI.equals on the record id parsed by URI.create, so ids must
                // match as URIs; a malformed id makes URI.create throw and ends the import.
                if (urnToImport != null && urnToImport.length != 0 && !Arrays.asList(urnToImport).contains(serviceId)) {
                    continue;
                }
                // publish applies the frontend id check, so a file containing that id fails unless
                // allow.publish.fehost is TRUE.
                publish(scope, ServiceTableUtil.getEndPoint(sdtm.getEndPointTypeModel()));
                setValid(scope, serviceId, sdtm.getValid());
            }
        } catch (Exception e) {
            // Every failure, ServiceTableException included, is wrapped again, so callers see the
            // original as the cause.
            throw new ServiceTableException(e);
        }

    }

    public void importServices(URI[] urnToImport, InputStream in) throws ServiceTableException {
        importServices(this.scope, urnToImport, in);
    }

    public ServiceTableEntry[] query(Filter filter) throws ServiceTableException {
        return query(this.scope, filter);
    }

    /**
     * Loads every row of the scope's table and filters in memory; each filter field left null is
     * not applied, and a null filter returns every entry. Results keep the order the DAO returned.
     */
    public ServiceTableEntry[] query(Scope scope, Filter filter) throws ServiceTableException {
        Date maxPublishedDate = null;
        Date minPublishedDate = null;
        URI[] serviceIds = null;
        String stype = null;
        Boolean valid = null;
        Boolean shared = null;
        if (filter != null) {
            maxPublishedDate = filter.getMaxLastPublishedDate();
            minPublishedDate = filter.getMinLastPublishedDate();
            serviceIds = filter.getServiceIds();
            stype = filter.getServiceType();
            valid = filter.getValid();
            shared = filter.getShared();
        }

        Connection connection = null;
        Connection sharedConn = null;
        List<ServiceTableEntry> results = new ArrayList<ServiceTableEntry>();
        try {
            connection = getLocalConnection();
            sharedConn = getSharedConnection();
            List<ServiceTableEntryInternal> listStei =
                ServiceTableDAOFactory.createServiceTableDAO(scope == Scope.LOCAL ? connection : sharedConn).getAllServiceTableEntries();

            for (ServiceTableEntryInternal stei : listStei) {
                // valid and shared are compared against the row's valid and promoted flags.
                if (valid != null) {
                    if (!stei.getValid().equals(valid)) {
                        continue;
                    }
                }
                if (shared != null) {
                    if (!stei.getPromoted().equals(shared)) {
                        continue;
                    }
                }
                // Both date bounds are inclusive: a row whose last update equals the max or min
                // date is kept, since only after and before exclude.
                if (maxPublishedDate != null) {
                    if (stei.getLastUpdated().after(maxPublishedDate)) {
                        continue;
                    }
                }
                if (minPublishedDate != null) {
                    if (stei.getLastUpdated().before(minPublishedDate)) {
                        continue;
                    }
                }

                if (stype != null) {
                    if (!stype.equals(stei.getServiceType())) {
                        continue;
                    }
                }

                try {
                    // Ids are matched by comparing URI strings with the row's urn, and an empty id
                    // array means no id filter. A duplicate id in the array adds the same row
                    // twice.
                    if (serviceIds != null && serviceIds.length != 0) {
                        for (URI sid : serviceIds) {
                            if (sid.toString().equals(stei.getUrn())) {
                                results.add(ServiceTableFactory.createServiceTableEntry(ServiceTableUtil.getEndPoint(new ByteArrayInputStream(stei.getEndPoint().getBytes("UTF-8"))),
                                                                                        stei.getLastUpdated(),
                                                                                        stei.getPromoted(),
                                                                                        stei.getValid()));
                            }
                        }
                    } else {
                        results.add(ServiceTableFactory.createServiceTableEntry(ServiceTableUtil.getEndPoint(new ByteArrayInputStream(stei.getEndPoint().getBytes("UTF-8"))),
                                                                                stei.getLastUpdated(),
                                                                                stei.getPromoted(),
                                                                                stei.getValid()));
                    }
                } catch (Exception e) {
                    // An endpoint that fails to parse aborts the query instead of being skipped.
                    throw new ServiceTableException(e);
                }
            }
        } finally {
            closeConnections(connection, sharedConn);
        }
        return results.toArray(new ServiceTableEntry[0]);
    }

    /**
     * Removes each id from the scope's table only; the other table and the local promoted flag are
     * left as they are. Returns true whenever no exception occurs, including for an empty array.
     */
    public boolean delete(Scope scope, URI[] urnToDelete) throws ServiceTableException {
        if (urnToDelete == null) {
            throw new ServiceTableException("urnToDelete is null.");
        }
        Connection connection = null;
        Connection sharedConn = null;
        try {
            connection = getLocalConnection();
            sharedConn = getSharedConnection();
            for (URI uri : urnToDelete) {
                ServiceTableDAOFactory.createServiceTableDAO(scope == Scope.LOCAL ? connection : sharedConn).removeEntry(uri.toString());
            }
        } finally {
            closeConnections(connection, sharedConn);
        }
        return true;
    }

    public boolean delete(URI[] urnToDelete) throws ServiceTableException {
        return delete(this.scope, urnToDelete);
    }

    public void setValid(URI urn, boolean isValid) throws ServiceTableException {
        setValid(this.scope, urn, isValid);
    }

    /**
     * Changes the valid flag in the scope's table only; it is not mirrored, so the shared copy of
     * a promoted entry keeps its old flag.
     */
    public void setValid(Scope scope, URI urn, boolean isValid) throws ServiceTableException {
        if (urn == null) {
            throw new ServiceTableException("urn is null.");
        }
        Connection connection = null;
        Connection sharedConn = null;
        try {
            connection = getLocalConnection();
            sharedConn = getSharedConnection();
            ServiceTableDAOFactory.createServiceTableDAO(scope == Scope.LOCAL ? connection : sharedConn).updateValid(urn.toString(),
                                                                                                                     isValid);
        } finally {
            closeConnections(connection, sharedConn);
        }
    }

    /**
     * Moves a local entry into or out of the shared table and records the result in the local
     * promoted flag. It acts only when the local table holds exactly one match, the entry is valid
     * and its promoted flag differs from share; otherwise it does nothing, except that sharing an
     * id absent locally throws.
     */
    public void share(URI urn, boolean share) throws ServiceTableException {
        Connection connection = null;
        Connection sharedConn = null;
        try {
            connection = getLocalConnection();
            sharedConn = getSharedConnection();
            // Fails before any query when no shared table is reachable, even when unsharing.
            if (sharedConn == null) {
                throw new ServiceTableException("Shared Table conneciton is not available.");
            }
            Filter filter = ServiceTableFactory.createFilter();
            filter.setServiceIds(new URI[] { urn });
            // query, publish and delete fetch their own connections; online they open and close
            // separate ones while this method keeps its own pair open.
            ServiceTableEntry steArray[] = query(Scope.LOCAL, filter);
            if (steArray != null && steArray.length == 1) {
                // Example: a valid local entry with promoted false and share true is published to
                // SHARED, which adds it or updates an existing shared row, and then its local
                // promoted flag becomes true. An invalid entry is left alone without error.
                if (steArray[0].isValid() && steArray[0].isPromoted() != share) {
                    if (share) {
                        publish(Scope.SHARED, steArray[0].getEndPoint());
                    } else {
                        delete(Scope.SHARED, new URI[] { urn });
                    }
                    // The promoted flag is written only after the shared table change succeeded,
                    // since an exception above skips this line.
                    ServiceTableDAOFactory.createServiceTableDAO(connection).updatePromoted(urn.toASCIIString(),
                                                                                            share);

                }
            } else if (share && (steArray == null || steArray.length == 0)) {
                // Unsharing an id that is not in the local table is not an error and does nothing.
                throw new ServiceTableException(urn.toASCIIString() + " not found in LocalServicetable.");
            }
        } finally {
            closeConnections(connection, sharedConn);
        }
    }
}
