package com.oracle.cie.servicetable.model;

import com.oracle.cie.servicetable.external.ServiceTableException;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The export document: {@code <service-datas>} holding one {@code <service-data>} per entry.
 */
public class ServiceDatasTypeModel {

    private final DataHandler dataHandler;

    /**
     * A new, empty export document.
     */
    public ServiceDatasTypeModel() throws ServiceTableException {
        this(DataHandler.newDocument("service-datas"));
    }

    public ServiceDatasTypeModel(DataHandler dataHandler) {
        this.dataHandler = dataHandler;
    }

    public DataHandler getDataHandler() {
        return dataHandler;
    }

    /**
     * Puts the records in this order under the root; records made with
     * getDataHandler().addComplexValue are already there and only move.
     */
    public void setServiceDataTypeModel(List<ServiceDataTypeModel> serviceDatas) {
        for (ServiceDataTypeModel serviceData : serviceDatas) {
            dataHandler.getElement().appendChild(serviceData.getDataHandler().getElement());
        }
    }

    public List<ServiceDataTypeModel> getServiceDataTypeModel() {
        List<ServiceDataTypeModel> serviceDatas = new ArrayList<ServiceDataTypeModel>();
        for (DataHandler serviceData : dataHandler.getComplexValues("service-data")) {
            serviceDatas.add(new ServiceDataTypeModel(serviceData));
        }
        return serviceDatas;
    }

    public void save(OutputStream out) throws ServiceTableException {
        dataHandler.save(out, false);
    }
}
