package com.oracle.cie.servicetable.external;

import com.oracle.cie.servicetable.model.DataHandler;
import com.oracle.cie.servicetable.model.EndPointTypeModel;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * A service endpoint: the {@code <endpoint>} XML it was read from, with {@code <service-id>},
 * {@code <service-type>} and {@code <policies><policy>...</policy></policies>}. Any other element,
 * an address say, stays in that XML as it is. Build one with ServiceTableUtil.getEndPoint.
 */
public class EndPoint {

    private final EndPointTypeModel model;

    public EndPoint(EndPointTypeModel model) {
        this.model = model;
    }

    public EndPointTypeModel getEndPointTypeModel() {
        return model;
    }

    public URI getServiceId() {
        String serviceId = model.getDataHandler().getSimpleValue("service-id");
        return serviceId == null ? null : URI.create(serviceId.trim());
    }

    public String getServiceType() {
        String serviceType = model.getDataHandler().getSimpleValue("service-type");
        return serviceType == null ? null : serviceType.trim();
    }

    /**
     * An endpoint without a policies element has none.
     */
    public Policy[] getPolicies() {
        List<Policy> policies = new ArrayList<Policy>();
        DataHandler policiesElement = model.getDataHandler().getComplexValue("policies");
        if (policiesElement != null) {
            for (DataHandler policy : policiesElement.getComplexValues("policy")) {
                policies.add(new Policy(policy.getElement().getTextContent().trim()));
            }
        }
        return policies.toArray(new Policy[policies.size()]);
    }
}
