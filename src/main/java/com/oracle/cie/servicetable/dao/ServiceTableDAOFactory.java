package com.oracle.cie.servicetable.dao;

import com.oracle.cie.servicetable.external.ServiceTableException;

import java.sql.Connection;

/**
 * Creates the DAO for one table's connection.
 */
public final class ServiceTableDAOFactory {

    private ServiceTableDAOFactory() {
    }

    /**
     * A null connection, a shared scope without a shared table say, is an error.
     */
    public static ServiceTableDAO createServiceTableDAO(Connection connection) throws ServiceTableException {
        if (connection == null) {
            throw new ServiceTableException("No connection to the service table for this scope.");
        }
        return new ServiceTableDAO(connection);
    }
}
