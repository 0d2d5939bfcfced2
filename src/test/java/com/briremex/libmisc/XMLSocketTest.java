/*
 * Tests XMLSocket over loopback: each test opens an XMLServerSocket, connects to the port it
 * reports and takes the accepted peer as an XMLSocket, then checks a two-way round trip, the exact
 * bytes of one message, and reading after the stream ends.
 */
package com.briremex.libmisc;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class XMLSocketTest {

    @Test
    public void exchangesXmlOverLoopback() throws Exception {
        try (XMLServerSocket server = new XMLServerSocket(0, 1, InetAddress.getLoopbackAddress());
             XMLSocket client = new XMLSocket(InetAddress.getLoopbackAddress(), server.getLocalPort());
             XMLSocket accepted = (XMLSocket) server.accept()) {
            // The é checks that non-ASCII text survives a node write that is read back as a node.
            client.writeXMLNode(XMLUtil.stringToNode("<req id=\"1\">café</req>"));
            assertEquals("café", accepted.readXMLNode().getTextContent());
            accepted.writeXMLString("<resp/>");
            assertEquals("<resp/>", client.readXMLString());
        }
    }

    @Test
    public void eachMessageIsItsLengthThenTheUtf8Xml() throws Exception {
        try (XMLServerSocket server = new XMLServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket raw = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
             XMLSocket accepted = (XMLSocket) server.accept()) {
            // "<é/>" is four chars but five UTF-8 bytes, so the expected prefix "5\n" shows the
            // length counts encoded bytes.
            accepted.writeXMLString("<é/>");
            // Without this, transferTo below would wait for more data and never return.
            accepted.shutdownOutput();
            InputStream in = raw.getInputStream();
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            in.transferTo(received);
            assertEquals("5\n<é/>", received.toString(StandardCharsets.UTF_8));
        }
    }

    @Test(expected = IOException.class)
    public void readingAtEndOfStreamThrows() throws Exception {
        try (XMLServerSocket server = new XMLServerSocket(0, 1, InetAddress.getLoopbackAddress());
             XMLSocket client = new XMLSocket(InetAddress.getLoopbackAddress(), server.getLocalPort());
             XMLSocket accepted = (XMLSocket) server.accept()) {
            // The peer then meets end of stream where a length should come, and the test expects
            // IOException.
            client.shutdownOutput();
            accepted.readXMLString();
        }
    }
}
