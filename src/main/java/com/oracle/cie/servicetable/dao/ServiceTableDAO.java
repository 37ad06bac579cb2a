/*
 * JDBC access to SERVICE_TABLE on one caller-owned connection. Every query is the SELECT constant
 * plus a WHERE or ORDER BY clause. prepare binds values by position, and update and select close
 * their statements and turn any SQLException into a ServiceTableException. select maps each row to
 * a ServiceTableEntryInternal.
 */
package com.oracle.cie.servicetable.dao;

import com.oracle.cie.servicetable.ServiceTableEntryInternal;
import com.oracle.cie.servicetable.external.ServiceTableException;
import com.oracle.cie.servicetable.util.ServiceTableUtil;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * JDBC access to the SERVICE_TABLE of one connection (schema in servicetable.sql). Every change
 * sets the row's last-updated time. The connection belongs to the caller and stays open.
 */
public class ServiceTableDAO {

    /**
     * Column order here must match the indexes 1 to 6 that select reads.
     */
    private static final String SELECT =
        "SELECT URN, SERVICE_TYPE, ENDPOINT, PROMOTED, VALID, LAST_UPDATED FROM SERVICE_TABLE";

    /**
     * Never closed here; only statements and result sets opened by this class are closed.
     */
    private final Connection connection;

    public ServiceTableDAO(Connection connection) {
        this.connection = connection;
    }

    /**
     * Null when no row has this urn.
     */
    public ServiceTableEntryInternal getServiceTableEntry(URI urn) throws ServiceTableException {
        // Only the first row returned is used.
        List<ServiceTableEntryInternal> entries = select(SELECT + " WHERE URN = ?", urn.toString());
        return entries.isEmpty() ? null : entries.get(0);
    }

    public List<ServiceTableEntryInternal> getServiceTableEntries(String serviceType) throws ServiceTableException {
        // ORDER BY URN keeps the result order stable between calls.
        return select(SELECT + " WHERE SERVICE_TYPE = ? ORDER BY URN", serviceType);
    }

    public List<ServiceTableEntryInternal> getAllServiceTableEntries() throws ServiceTableException {
        return select(SELECT + " ORDER BY URN");
    }

    public void addEntry(String urn, String serviceType, String endPoint, Boolean promoted,
                         Boolean valid) throws ServiceTableException {
        // The caller's Boolean flags are passed to setObject as given, and LAST_UPDATED is set to
        // the current time.
        update("INSERT INTO SERVICE_TABLE (URN, SERVICE_TYPE, ENDPOINT, PROMOTED, VALID, LAST_UPDATED) VALUES (?, ?, ?, ?, ?, ?)",
               urn, serviceType, endPoint, promoted, valid, now());
    }

    /**
     * The row's service type is read from the new endpoint's service-type.
     */
    public void updateEndPoint(String urn, String endPoint) throws ServiceTableException {
        // The new endpoint XML is parsed first, so the stored SERVICE_TYPE follows the new XML; if
        // parsing throws, the row is left unchanged.
        String serviceType = ServiceTableUtil.getEndPoint(
            new ByteArrayInputStream(endPoint.getBytes(StandardCharsets.UTF_8))).getServiceType();
        // The update count is discarded, so a urn with no row updates nothing and raises no error;
        // the same holds for removeEntry, updateValid and updatePromoted.
        update("UPDATE SERVICE_TABLE SET ENDPOINT = ?, SERVICE_TYPE = ?, LAST_UPDATED = ? WHERE URN = ?",
               endPoint, serviceType, now(), urn);
    }

    public void removeEntry(String urn) throws ServiceTableException {
        update("DELETE FROM SERVICE_TABLE WHERE URN = ?", urn);
    }

    public void updateValid(String urn, boolean valid) throws ServiceTableException {
        update("UPDATE SERVICE_TABLE SET VALID = ?, LAST_UPDATED = ? WHERE URN = ?", valid, now(), urn);
    }

    public void updatePromoted(String urn, boolean promoted) throws ServiceTableException {
        update("UPDATE SERVICE_TABLE SET PROMOTED = ?, LAST_UPDATED = ? WHERE URN = ?", promoted, now(), urn);
    }

    private static Timestamp now() {
        return new Timestamp(System.currentTimeMillis());
    }

    private PreparedStatement prepare(String sql, Object... values) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            // JDBC parameters count from 1, so value i goes to parameter i + 1.
            statement.setObject(i + 1, values[i]);
        }
        return statement;
    }

    private void update(String sql, Object... values) throws ServiceTableException {
        // The statement is closed whether or not executeUpdate succeeds.
        try (PreparedStatement statement = prepare(sql, values)) {
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new ServiceTableException(e);
        }
    }

    private List<ServiceTableEntryInternal> select(String sql, Object... values) throws ServiceTableException {
        List<ServiceTableEntryInternal> entries = new ArrayList<ServiceTableEntryInternal>();
        // The ResultSet is opened after the statement in the same try, so it is closed first.
        try (PreparedStatement statement = prepare(sql, values); ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                // getBoolean reads SQL NULL as false; rows written through this class always carry
                // a LAST_UPDATED, which getTimestamp(6) reads.
                entries.add(new ServiceTableEntryInternal(rs.getString(1), rs.getString(2), rs.getString(3),
                                                          rs.getBoolean(4), rs.getBoolean(5),
                                                          new Date(rs.getTimestamp(6).getTime())));
            }
        } catch (SQLException e) {
            throw new ServiceTableException(e);
        }
        return entries;
    }
}
