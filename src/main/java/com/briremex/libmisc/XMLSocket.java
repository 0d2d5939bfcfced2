package com.briremex.libmisc;

import com.ibm.dataexplorer.xml.XmlCharRefUtils;
import com.ibm.dataexplorer.xml.XmlUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Allows for synchronous XML IPC over the socket interface. XMLSockets can be
 * created as clients via an IP address and port, or accepted by an
 * XMLServerSocket.
 * <p>
 * Each message is written as its length in bytes in decimal, a newline, and
 * then the UTF-8 encoded XML.
 */
public class XMLSocket extends Socket {
	private static Logger LOGGER = Logger.getLogger(XMLSocket.class);
	private static Logger XML_LOGGER = Logger.getLogger(XMLSocket.class.getName() + ".XMLFeed");
	private InputStream inputStream;
	private OutputStream outputStream;

	public XMLSocket() throws IOException {
		super();
	}

	public XMLSocket(InetAddress host, int port) throws IOException {
		super(host, port);
		attachInternalStreams();
	}

	/**
	 * Attaches internal buffered input/output streams for use by the read/write
	 * methods.
	 * 
	 * @throws IOException
	 */
	@SuppressWarnings("resource")
	public void attachInternalStreams() throws IOException {
		inputStream = new BufferedInputStream(getInputStream());
		outputStream = new BufferedOutputStream(getOutputStream());
	}

	/**
	 * Connects this socket according to the endpoint given and attaches
	 * internal streams. Details can be found in the documentation for
	 * java.net.Socket.connect.
	 */
	@Override
	public void connect(SocketAddress endpoint) throws IOException {
		super.connect(endpoint);
		attachInternalStreams();
	}

	/**
	 * Connects this socket according to the endpoint and timeout given and
	 * attaches internal streams. Details can be found in the documentation for
	 * java.net.Socket.connect.
	 */
	@Override
	public void connect(SocketAddress endpoint, int timeout) throws IOException {
		super.connect(endpoint, timeout);
		attachInternalStreams();
	}

	@Override
	public void close() throws IOException {
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Closing socket");
		}
		// Streams are only attached once the socket is connected
		if (inputStream != null) {
			inputStream.close();
		}
		if (outputStream != null) {
			outputStream.close();
		}
		super.close();
	}

	private String readUntil(char stop_char) throws IOException {
		StringBuilder newString = new StringBuilder();
		while (true) {
			int in = inputStream.read();
			if (in == -1 || in == stop_char) {
				break;
			}
			newString.append((char) in);
		}
		return newString.toString();
	}

	/**
	 * Attempts to read byteLimit bytes from the stream internal within this
	 * XMLSocket. Stops if fewer than byteLimit bytes are read.
	 * 
	 * @param byteLimit
	 *            The maximum number of bytes requested to read.
	 * @return A string of what was able to be read from the XMLSocket.
	 * @throws IOException
	 */
	private String readBytes(int byteLimit) throws IOException {
		int read;
		int bytes = 0;
		byte[] buf = new byte[byteLimit];
		while (bytes < byteLimit) {
			read = inputStream.read(buf, bytes, byteLimit - bytes);
			if (read < 0) {
				break;
			}
			bytes += read;
		}
		return new String(buf, 0, bytes, "UTF-8");
	}

	/**
	 * Reads an XML string, replaces invalid characters in it and parses it,
	 * returning the root element.
	 * 
	 * @return An Element that is the root of the read XML.
	 * @throws IOException
	 */
	public Element readXMLNode() throws IOException {
		return XmlUtils.stringToElement(XmlCharRefUtils.replaceInvalidCharacters(readXMLString(), ' '));
	}

	/**
	 * Reads an XML string according to the format detailed in the class
	 * comments above.
	 * 
	 * @return A string indicative of the XML document within the stream,
	 *         possibly shorter than announced if the stream ended early.
	 * @throws IOException
	 *             if no valid length could be read.
	 */
	public String readXMLString() throws IOException {
		try {
			int bytes = Integer.parseInt(readUntil('\n'));
			String xmlString = readBytes(bytes);
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("Read node: " + xmlString);
			}
			if (XML_LOGGER.isTraceEnabled()) {
				XML_LOGGER.trace("<read>" + xmlString + "</read>");
			}
			return xmlString;
		} catch (NumberFormatException nfe) {
			IOException ioe = new IOException("End of input reached");
			ioe.fillInStackTrace();
			throw ioe;
		}
	}

	/**
	 * Writes an XML string in the format detailed in the class comments above.
	 * 
	 * @param node
	 *            The Element to write to the stream.
	 * @throws IOException
	 */
	public void writeXMLNode(Element node) throws IOException {
		writeXMLString(XmlUtils.nodeToString(node));
	}

	/**
	 * Writes an XML string in the format detailed in the class comments above.
	 * 
	 * @param xmlString
	 *            The string to write to the stream.
	 * @throws IOException
	 */
	public void writeXMLString(String xmlString) throws IOException {
		try {
			byte[] rawData = xmlString.getBytes("UTF-8");
			String dataLength = String.valueOf(rawData.length);
			byte[] rawDataLength = dataLength.getBytes("UTF-8");
			outputStream.write(rawDataLength);
			outputStream.write('\n');
			outputStream.write(rawData);
			outputStream.flush();

			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("Wrote node: " + xmlString);
			}
			if (XML_LOGGER.isTraceEnabled()) {
				XML_LOGGER.trace("<wrote>" + xmlString + "</wrote>");
			}
		} catch (UnsupportedEncodingException uee) {
			IOException ioe = new IOException("Unsupported Encoding");
			ioe.initCause(uee);
			ioe.fillInStackTrace();
			throw ioe;
		}
	}
}
