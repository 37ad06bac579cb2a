/*
 * Typed accessors over one service-data element. Each accessor reads or writes a named child
 * element through the shared DataHandler, so setters change the underlying DOM at once. Flags are
 * stored as "true" or "false" text, the time as an XML Schema dateTime string, and the endpoint as
 * a copied child element.
 */
package com.oracle.cie.servicetable.model;

import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

/**
 * One exported entry: {@code <service-data>} with the entry's service type, service id, promoted
 * and valid flags, last-updated time and its endpoint.
 */
public class ServiceDataTypeModel {

    private final DataHandler dataHandler;

    public ServiceDataTypeModel(DataHandler dataHandler) {
        this.dataHandler = dataHandler;
    }

    public DataHandler getDataHandler() {
        return dataHandler;
    }

    public void setServiceType(String serviceType) {
        dataHandler.setSimpleValue("service-type", serviceType);
    }

    public void setServiceId(String serviceId) {
        dataHandler.setSimpleValue("service-id", serviceId);
    }

    public String getServiceId() {
        return dataHandler.getSimpleValue("service-id");
    }

    public void setPromoted(boolean promoted) {
        dataHandler.setSimpleValue("promoted", Boolean.toString(promoted));
    }

    public void setValid(boolean valid) {
        dataHandler.setSimpleValue("valid", Boolean.toString(valid));
    }

    /**
     * Boolean.parseBoolean gives false when the valid element is missing, since the value is then
     * null, or when it holds anything but "true" in any letter case.
     */
    public boolean getValid() {
        return Boolean.parseBoolean(dataHandler.getSimpleValue("valid"));
    }

    public void setLastupdated(Calendar lastUpdated) throws DatatypeConfigurationException {
        // newXMLGregorianCalendar takes only a GregorianCalendar, so the same zone and instant are
        // copied into one; the written text keeps that zone's offset.
        GregorianCalendar calendar = new GregorianCalendar(lastUpdated.getTimeZone());
        calendar.setTimeInMillis(lastUpdated.getTimeInMillis());
        dataHandler.setSimpleValue("lastupdated",
                                   DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar).toXMLFormat());
    }

    public void setEndPointTypeModel(EndPointTypeModel endPoint) {
        // setComplexValue imports a copy, so later edits to the passed endpoint do not reach this
        // record. An existing child of the same name is replaced rather than duplicated.
        dataHandler.setComplexValue(endPoint.getDataHandler());
    }

    public EndPointTypeModel getEndPointTypeModel() {
        DataHandler endPoint = dataHandler.getComplexValue("endpoint");
        // Wraps the first endpoint child, or gives null when the record has none.
        return endPoint == null ? null : new EndPointTypeModel(endPoint);
    }
}
