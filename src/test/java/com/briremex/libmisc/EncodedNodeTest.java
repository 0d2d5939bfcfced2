/*
 * Tests EncodedNode, which stores bytes in a DOM element and reads them back with getDataFromNode
 * or getXMLDataFromNode. Text that is valid XML is stored as is without an encoding attribute,
 * other bytes as Base64, data with the xml encoding as child nodes, and data past the memory limit
 * in a temporary file named by a filename attribute. The helpers store and read carry out the
 * write, close and setNode sequence and the read-back used by every test.
 */
package com.briremex.libmisc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EncodedNodeTest {

    /** Stores the bytes with the given encoding in a new element, as a caller does. */
    static Element store(byte[] data, Encoding encoding, long maximumMemorySize) throws Exception {
        // The element is made the root of a new document so each test gets its own owner document.
        Element element = XMLUtil.getNewXMLDocument().createElement("content");
        element.getOwnerDocument().appendChild(element);
        EncodedNode node = new EncodedNode();
        node.setMaximumMemorySize(maximumMemorySize);
        node.setEncoding(encoding);
        node.write(data);
        node.close();
        node.setNode(element);
        return element;
    }

    static byte[] read(Element element) throws IOException {
        // try-with-resources closes the stream, which may be reading a temporary file.
        try (InputStream in = EncodedNode.getDataFromNode(element)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void storesTextInAnElementAndReadsItBack() throws Exception {
        Element element = store("naïve café".getBytes(StandardCharsets.UTF_8), Encoding.NULL, 1024);
        assertFalse(element.hasAttribute("encoding"));
        assertEquals("naïve café", element.getTextContent());
        assertEquals("naïve café", new String(read(element), StandardCharsets.UTF_8));
    }

    @Test
    public void bytesThatNeedItAreStoredAsBase64() throws Exception {
        // Byte 1 is a control character XML forbids and 0xff is not valid UTF-8, so these bytes
        // are stored as Base64.
        byte[] data = { 'a', 1, (byte) 0xff };
        Element element = store(data, Encoding.NULL, 1024);
        assertEquals("base64", element.getAttribute("encoding"));
        assertEquals(Base64.encode(data), element.getTextContent());
        assertArrayEquals(data, read(element));
    }

    @Test
    public void quotedPrintableTextFromStringUtilsReadsBack() throws Exception {
        // qp_encode gives ASCII text such as "caf=C3=A9 =3D ok"; stored with qputf8, it reads back
        // as the decoded UTF-8 text.
        String encoded = StringUtils.qp_encode("café = ok");
        Element element = store(encoded.getBytes(StandardCharsets.US_ASCII), Encoding.qputf8, 1024);
        assertEquals("qp-utf8", element.getAttribute("encoding"));
        assertEquals("café = ok", new String(read(element), StandardCharsets.UTF_8));

        // With a limit of 8 the 16 encoded characters go to a temporary file, so decoding from a
        // file is covered as well; deleteOnExit removes the file.
        Element stored = store(encoded.getBytes(StandardCharsets.US_ASCII), Encoding.qputf8, 8);
        new File(stored.getAttribute("filename")).deleteOnExit();
        assertEquals("café = ok", new String(read(stored), StandardCharsets.UTF_8));
    }

    @Test
    public void xmlIsStoredAsNodes() throws Exception {
        Element element = store("<x><y/></x>".getBytes(StandardCharsets.UTF_8), Encoding.xml, 1024);
        assertEquals("xml", element.getAttribute("encoding"));
        Element x = XMLUtil.getFirstChildByName(element, "x");
        assertEquals("y", x.getFirstChild().getNodeName());
        NodeList data = EncodedNode.getXMLDataFromNode(element);
        assertEquals(1, data.getLength());
        assertEquals("x", data.item(0).getNodeName());
        // Data stored as nodes has no byte form, so getDataFromNode must throw IOException.
        try {
            EncodedNode.getDataFromNode(element);
            throw new AssertionError("xml data is not a byte stream");
        } catch (IOException expected) {
        }
    }

    @Test
    public void xmlTextIsParsedWhenRead() throws Exception {
        // Unencoded text that holds XML is parsed into nodes when it is asked for as XML.
        NodeList data = EncodedNode.getXMLDataFromNode(store("<a>b</a>".getBytes(StandardCharsets.UTF_8), Encoding.NULL, 1024));
        assertEquals("a", data.item(0).getNodeName());
    }

    @Test
    public void dataPastTheMemoryLimitGoesToATempFile() throws Exception {
        byte[] data = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
        // The 16 bytes exceed the limit of 8, so they go to a file marked is-temp and the element
        // keeps no text.
        Element element = store(data, Encoding.NULL, 8);
        File file = new File(element.getAttribute("filename"));
        try {
            assertEquals("is-temp", element.getAttribute("is-temp"));
            assertTrue(file.isFile());
            assertEquals("", element.getTextContent());
            assertArrayEquals(data, read(element));
        } finally {
            // The temporary file is deleted even when an assertion fails.
            file.delete();
        }
    }

    @Test
    public void encodingNamesRoundTrip() {
        assertEquals(Encoding.qputf8, Encoding.getValue("qp-utf8"));
        // The empty name maps to NULL, and the names of the other encodings round-trip through
        // toString.
        assertEquals(Encoding.NULL, Encoding.getValue(""));
        for (Encoding encoding : new Encoding[] { Encoding.base64, Encoding.qputf8, Encoding.xml }) {
            assertEquals(encoding, Encoding.getValue(encoding.toString()));
        }
    }
}
