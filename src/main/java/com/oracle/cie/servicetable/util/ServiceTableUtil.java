/*
 * Static helpers that turn endpoints into XML text and back. Output goes through DataHandler.save
 * into a byte buffer, which is decoded as UTF-8 to match the encoding save writes. An input stream
 * is read by EndPointHelper into a model, which is then wrapped as an EndPoint.
 * getXpathValueAppliedStringXML parses a document with any root, changes one node's text and
 * writes the result again without a declaration.
 */
package com.oracle.cie.servicetable.util;

import com.oracle.cie.servicetable.external.EndPoint;
import com.oracle.cie.servicetable.external.ServiceTableException;
import com.oracle.cie.servicetable.helpers.EndPointHelper;
import com.oracle.cie.servicetable.model.DataHandler;
import com.oracle.cie.servicetable.model.EndPointTypeModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

/**
 * Conversions between endpoints and their XML text.
 */
public final class ServiceTableUtil {

    private ServiceTableUtil() {
    }

    /**
     * The endpoint's XML, without the XML declaration when omitXmlDeclaration is true.
     */
    public static String getEndPointXMLString(EndPoint endpoint, boolean omitXmlDeclaration) throws ServiceTableException {
        // Only the endpoint's own element is written, not the rest of its owning document.
        return toXMLString(endpoint.getEndPointTypeModel().getDataHandler(), omitXmlDeclaration);
    }

    public static String getEndPointXMLString(EndPoint endpoint) throws ServiceTableException {
        // The one-argument form keeps the XML declaration.
        return getEndPointXMLString(endpoint, false);
    }

    public static EndPoint getEndPoint(InputStream in) throws ServiceTableException {
        return getEndPoint(EndPointHelper.getInstance().getEndPoint(in));
    }

    public static EndPoint getEndPoint(EndPointTypeModel endPointTypeModel) {
        return new EndPoint(endPointTypeModel);
    }

    /**
     * Sets the value of the first node that xpath selects in xml and returns the changed XML. An
     * XPath that selects nothing is an error.
     */
    public static String getXpathValueAppliedStringXML(String xml, String xpath, String value) throws ServiceTableException {
        // The string is encoded as UTF-8 for the parser. A null root name lets any root through,
        // for example endpoint or service-datas.
        DataHandler document = DataHandler.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), null);
        try {
            // XPathConstants.NODE yields only the first match in document order, so with two
            // matches only the first changes. An absolute path such as /endpoint/address resolves
            // from the document even though it is evaluated against the root element.
            Node node = (Node) XPathFactory.newInstance().newXPath().evaluate(xpath, document.getElement(),
                                                                              XPathConstants.NODE);
            if (node == null) {
                throw new ServiceTableException("No node found for XPath: " + xpath);
            }
            // setTextContent replaces all of the node's children with one text node.
            node.setTextContent(value);
        } catch (XPathExpressionException e) {
            throw new ServiceTableException(e);
        }
        // The declaration is always left out here, unlike in the endpoint form's default.
        return toXMLString(document, true);
    }

    private static String toXMLString(DataHandler dataHandler, boolean omitXmlDeclaration) throws ServiceTableException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        dataHandler.save(out, omitXmlDeclaration);
        // Decoded as UTF-8 because save sets that output encoding.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
