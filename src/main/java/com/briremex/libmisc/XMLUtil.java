package com.briremex.libmisc;

import com.ibm.dataexplorer.xml.XmlCharRefUtils;
import com.ibm.dataexplorer.xml.XmlUtils;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The XMLUtil class is no longer maintained; the functions are deprecated.
 */
@Deprecated
public class XMLUtil {
    private static Logger LOGGER = Logger.getLogger(XMLUtil.class);
    private static final ThreadLocal<DocumentBuilderFactory> GLOBAL_DOCUMENT_BUILDER_FACTORY = new ThreadLocal<DocumentBuilderFactory>() {
        @Override
        protected DocumentBuilderFactory initialValue() {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Keep parsers from loading external entities
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                // Feature not supported by this parser
            }
            factory.setExpandEntityReferences(false);
            return factory;
        }
    };
    
    private XMLUtil() {
        // Do not construct
    }
    
    /**
     * Converts a given XML element node to a string by delegating to
     * XmlUtils.nodeToString.
     * 
     * @param node
     *            The node to transform to a string (note: this can be the root
     *            of the document or just an element.)
     * @return A string indicative of the XML document held by the given node,
     *         or null if the transformation fails.
     */
    @Deprecated
    public static String nodeToString(Element node) {
        try {
            return XmlUtils.nodeToString(node);
        } catch (XmlUtils.TransformerRuntimeException te) {
            LOGGER.error("nodeToString: Unexpected exception", te.getTransformerException());
            return null;
        }
    }
    
    /**
     * Reads a valid XML string and converts it to a Document, returning the
     * root element or null if the root is invalid. Primary purpose of this
     * method is to handle XML fragments with invalid few-bit values.
     * 
     * @param fragment
     *            The string containing an XML fragment.
     * @return An Element that is the root of the node or null if the XML is
     *         invalid.
     */
    @Deprecated
    public static Element stringToNode(String fragment) {
        // Remove invalid characters from the XML fragment
        fragment = XmlCharRefUtils.replaceInvalidCharacters(fragment, ' ');
        
        try {
            return XmlUtils.stringToElement(fragment);
        } catch (XmlUtils.ParserConfigurationRuntimeException pce) {
            LOGGER.error("stringToNode: Unexpected exception", pce); // Config of parse broken.
        } catch (XmlUtils.SAXRuntimeException se) {
            LOGGER.error("stringToNode: Unexpected exception", se);
        } catch (XmlUtils.IORuntimeException ioe) {
            LOGGER.error("stringToNode: Unexpected exception", ioe);
        }
        return null;
    }
    
    /**
     * Returns the first direct child of the given node with the given name.
     * The node passed in need not be the root element of the DOM document, and
     * can be an element of any depth.
     * 
     * @param node
     *            The node whose children we search
     * @param name
     *            The name to search for.
     * @return The first child with the given name.
     */
    @Deprecated
    public static Element getFirstChildByName(Element node, String name) {
        return XmlUtils.getFirstChildByName(node, name);
    }
    
    @Deprecated
    public static void resolveLog4jFileName(Node root, String name, String protocol) {
        LoggingUtils.resolveLog4jFileName(root, name, protocol);
    }
    
    @Deprecated
    public static void replaceLog4jFileName(Node root, File dir, String fileName) {
        LoggingUtils.replaceLog4jFileName(root, dir, fileName);
    }
    
    @Deprecated
    public static Document getNewXMLDocument() throws ParserConfigurationException {
        try {
            return XmlUtils.newDocument();
        } catch (XmlUtils.ParserConfigurationRuntimeException e) {
            throw e.getParserConfigurationException();
        }
    }
    
    @Deprecated
    public static DocumentBuilder getNewXMLBuilder() throws ParserConfigurationException {
        // The factory is kept per thread; each call creates a new builder
        return GLOBAL_DOCUMENT_BUILDER_FACTORY.get().newDocumentBuilder();
    }
    
    /**
     * Strips the XML declaration from the given string.
     * 
     * @param xmlWithHeader
     *            The XML string containing a header
     * @return The XML string without a header.
     */
    @Deprecated
    public static String stripXMLHeader(String xmlWithHeader) {
        return XmlUtils.stripXmlPreamble(xmlWithHeader);
    }
    
    /**
     * Utility method for wrapping an array of nodes into a new document under
     * an element with the given name.
     * 
     * @param nodes
     *            A list of nodes to wrap
     * @param containerTagName
     *            The name of the element that wraps the nodes
     * @return The element wrapping the given nodes.
     * @throws ParserConfigurationException
     *             if a new document cannot be created.
     */
    @Deprecated
    public static Element wrapNodesIn(Element[] nodes, String containerTagName) throws ParserConfigurationException {
        try {
            return XmlUtils.wrapNodesIn(containerTagName, nodes);
        } catch (XmlUtils.ParserConfigurationRuntimeException e) {
            throw e.getParserConfigurationException();
        }
    }
}
