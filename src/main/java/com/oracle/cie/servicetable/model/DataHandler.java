package com.oracle.cie.servicetable.model;

import com.oracle.cie.servicetable.external.ServiceTableException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One element of a service-table XML document (an endpoint, a service-data record or the
 * service-datas root) with the reads and writes that the models make on it. Simple values are
 * child elements holding text; complex values are child elements holding elements.
 */
public class DataHandler {

    private final Element element;

    public DataHandler(Element element) {
        this.element = element;
    }

    /**
     * A new document holding only an empty root element of this name.
     */
    public static DataHandler newDocument(String rootName) throws ServiceTableException {
        Element root = builder().newDocument().createElement(rootName);
        root.getOwnerDocument().appendChild(root);
        return new DataHandler(root);
    }

    /**
     * Parses a document. A root element of another name than rootName is refused; a null rootName
     * takes any root.
     */
    public static DataHandler parse(InputStream in, String rootName) throws ServiceTableException {
        Element root;
        try {
            root = builder().parse(in).getDocumentElement();
        } catch (Exception e) {
            throw new ServiceTableException(e);
        }
        if (rootName != null && !rootName.equals(root.getTagName())) {
            throw new ServiceTableException("Expected <" + rootName + "> but found <" + root.getTagName() + ">");
        }
        return new DataHandler(root);
    }

    private static DocumentBuilder builder() throws ServiceTableException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch (Exception e) {
            throw new ServiceTableException(e);
        }
    }

    public Element getElement() {
        return element;
    }

    public DataHandler addComplexValue(String name) {
        Element child = element.getOwnerDocument().createElement(name);
        element.appendChild(child);
        return new DataHandler(child);
    }

    public List<DataHandler> getComplexValues(String name) {
        List<DataHandler> values = new ArrayList<DataHandler>();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && name.equals(child.getNodeName())) {
                values.add(new DataHandler((Element) child));
            }
        }
        return values;
    }

    public DataHandler getComplexValue(String name) {
        List<DataHandler> values = getComplexValues(name);
        return values.isEmpty() ? null : values.get(0);
    }

    /**
     * Copies the value's element in under this one, in place of any element of the same name.
     */
    public void setComplexValue(DataHandler value) {
        Node copy = element.getOwnerDocument().importNode(value.element, true);
        DataHandler old = getComplexValue(value.element.getTagName());
        if (old == null) {
            element.appendChild(copy);
        } else {
            element.replaceChild(copy, old.element);
        }
    }

    public String getSimpleValue(String name) {
        DataHandler value = getComplexValue(name);
        return value == null ? null : value.element.getTextContent();
    }

    public void setSimpleValue(String name, String value) {
        DataHandler old = getComplexValue(name);
        (old == null ? addComplexValue(name) : old).element.setTextContent(value);
    }

    /**
     * Writes this element and what it holds as UTF-8 XML.
     */
    public void save(OutputStream out, boolean omitXmlDeclaration) throws ServiceTableException {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitXmlDeclaration ? "yes" : "no");
            transformer.transform(new DOMSource(element), new StreamResult(out));
        } catch (Exception e) {
            throw new ServiceTableException(e);
        }
    }
}
