package com.briremex.libmisc;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Provides a method for accepting XMLSockets
 */
/**
 * This class is deprecated.
 */
@Deprecated
public class XMLServerSocket extends ServerSocket {
	public XMLServerSocket(int port) throws IOException {
		super(port);
	}

	public XMLServerSocket() throws IOException {
		super();
	}

	public XMLServerSocket(int port, int backlog, InetAddress bindAddr) throws IOException {
		super(port, backlog, bindAddr);
	}

	public XMLServerSocket(int port, int backlog) throws IOException {
		super(port, backlog);
	}

	/**
	 * Listens for a connection to be made to this socket and accepts it. The
	 * method blocks until a connection is made. After accepting, it attaches
	 * internal streams to allow for communication with the connected socket.
	 * 
	 * A new Socket s is created and, if there is a security manager, the
	 * security manager's checkAccept method is called with the host address and
	 * port number as its two arguments to ensure that the operation is allowed.
	 * This could result in a SecurityException.
	 * 
	 * @return a reference to the new connection.
	 * @exception IOException
	 *                if an I/O error occurs when waiting for a connection.
	 * @exception SecurityException
	 *                if a security manager exists and its checkAccept method
	 *                doesn't allow the operation.
	 */
	@Override
	public Socket accept() throws IOException {
		XMLSocket xmlSocket = new XMLSocket();
		implAccept(xmlSocket);
		xmlSocket.attachInternalStreams();
		return xmlSocket;
	}

}
