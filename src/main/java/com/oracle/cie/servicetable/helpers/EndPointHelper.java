/*
 * A single shared instance turns an input stream into an EndPointTypeModel by handing it to
 * DataHandler.parse with "endpoint" as the element name.
 */
package com.oracle.cie.servicetable.helpers;

import com.oracle.cie.servicetable.external.ServiceTableException;
import com.oracle.cie.servicetable.model.DataHandler;
import com.oracle.cie.servicetable.model.EndPointTypeModel;

import java.io.InputStream;

/**
 * Reads an {@code <endpoint>} document.
 */
public class EndPointHelper {

    private static final EndPointHelper INSTANCE = new EndPointHelper();

    private EndPointHelper() {
    }

    public static EndPointHelper getInstance() {
        return INSTANCE;
    }

    public EndPointTypeModel getEndPoint(InputStream in) throws ServiceTableException {
        // Errors from DataHandler.parse reach the caller unchanged.
        return new EndPointTypeModel(DataHandler.parse(in, "endpoint"));
    }
}
