/*
 * Stand-in for com.ibm.dataexplorer.xml.XmlUtils, from another library of the
 * product that can't be had here. Only the members libmisc calls, done with
 * the JDK's XML APIs.
 */
package com.ibm.dataexplorer.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlUtils {

    private XmlUtils() {
    }

    private static DocumentBuilder newBuilder() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // Keep parsers from loading external entities
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            factory.setExpandEntityReferences(false);
            return factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new ParserConfigurationRuntimeException(e);
        }
    }

    private static Document parse(InputSource source) {
        try {
            return newBuilder().parse(source);
        } catch (SAXException e) {
            throw new SAXRuntimeException(e);
        } catch (IOException e) {
            throw new IORuntimeException(e);
        }
    }

    public static Element stringToElement(String xml) {
        return parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    public static Document newDocument() {
        return newBuilder().newDocument();
    }

    public static Document newDocument(InputStream stream) {
        return parse(new InputSource(stream));
    }

    public static String nodeToString(Element node) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            return writer.toString();
        } catch (TransformerException e) {
            throw new TransformerRuntimeException(e);
        }
    }

    public static Element getFirstChildByName(Element node, String name) {
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(name)) {
                return (Element) child;
            }
        }
        return null;
    }

    public static String stripXmlPreamble(String xml) {
        return xml.replaceFirst("^\\s*<\\?xml[^>]*\\?>", "");
    }

    public static Element wrapNodesIn(String containerTagName, Element[] nodes) {
        Document document = newDocument();
        Element container = document.createElement(containerTagName);
        document.appendChild(container);
        for (Element node : nodes) {
            container.appendChild(document.importNode(node, true));
        }
        return container;
    }

    public static class ParserConfigurationRuntimeException extends RuntimeException {
        public ParserConfigurationRuntimeException(ParserConfigurationException cause) {
            super(cause);
        }

        public ParserConfigurationException getParserConfigurationException() {
            return (ParserConfigurationException) getCause();
        }
    }

    public static class SAXRuntimeException extends RuntimeException {
        public SAXRuntimeException(SAXException cause) {
            super(cause);
        }
    }

    public static class IORuntimeException extends RuntimeException {
        public IORuntimeException(IOException cause) {
            super(cause);
        }
    }

    public static class TransformerRuntimeException extends RuntimeException {
        public TransformerRuntimeException(TransformerException cause) {
            super(cause);
        }

        public TransformerException getTransformerException() {
            return (TransformerException) getCause();
        }
    }
}
