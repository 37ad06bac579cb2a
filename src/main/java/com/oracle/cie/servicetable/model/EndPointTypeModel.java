package com.oracle.cie.servicetable.model;

/**
 * The {@code <endpoint>} element, on its own or inside a service-data record.
 */
public class EndPointTypeModel {

    private final DataHandler dataHandler;

    public EndPointTypeModel(DataHandler dataHandler) {
        this.dataHandler = dataHandler;
    }

    public DataHandler getDataHandler() {
        return dataHandler;
    }
}
