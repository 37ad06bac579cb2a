package com.oracle.cie.servicetable.external;

/**
 * Publishes endpoints into a service table. The scope selects the local table or the shared one.
 */
public interface ServiceTable {

    enum Scope { LOCAL, SHARED }

    void publish(EndPoint endpoint) throws ServiceTableException;

    void publish(Scope scope, EndPoint endpoint) throws ServiceTableException;
}
