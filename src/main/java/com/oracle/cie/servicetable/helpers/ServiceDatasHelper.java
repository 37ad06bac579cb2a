/*
 * Singleton that parses an export stream into a ServiceDatasTypeModel. DataHandler.parse refuses
 * any root element not named service-datas and reports parse or read failures as
 * ServiceTableException, so a model is only ever built over a service-datas root.
 */
package com.oracle.cie.servicetable.helpers;

import com.oracle.cie.servicetable.external.ServiceTableException;
import com.oracle.cie.servicetable.model.DataHandler;
import com.oracle.cie.servicetable.model.ServiceDatasTypeModel;

import java.io.InputStream;

/**
 * Reads a {@code <service-datas>} export document.
 */
public class ServiceDatasHelper {

    private static final ServiceDatasHelper INSTANCE = new ServiceDatasHelper();

    private ServiceDatasHelper() {
    }

    public static ServiceDatasHelper getInstance() {
        return INSTANCE;
    }

    public ServiceDatasTypeModel getServiceDatas(InputStream in) throws ServiceTableException {
        return new ServiceDatasTypeModel(DataHandler.parse(in, "service-datas"));
    }
}
