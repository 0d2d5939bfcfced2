package com.briremex.libmisc;

import com.ibm.dataexplorer.xml.XmlCharRefUtils;
import com.ibm.dataexplorer.xml.XmlUtils;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LoggingUtils {
	private static Logger LOGGER = Logger.getLogger(LoggingUtils.class);

	/**
	 * State to represent when connector logging is already configured;
 	 */
	private static boolean DID_CONNECTOR_LOGGING_CONFIG = false;

	/**
	 * State to represent when parser logging is already configured;
	 */
	private static boolean DID_PARSER_LOGGING_CONFIG = false;

	/**
	 * Test if the given directory is writable.
	 *
	 * @param path the directory to check
	 * @return the File object for the writable directory or null if the directory was not or isn't currently writable
	 */
	private static File testWritableDir(String path) {
		File tmpFile = null;

		try {
			File workingDir = new File(path);
			if (!workingDir.isDirectory()) {
				return null;
			}
			tmpFile = new File(workingDir, RandomUtils.randomString(5));
			if (tmpFile.exists()) {
				if (tmpFile.canWrite()) {
					return workingDir;
				}
			} else {
				if (tmpFile.createNewFile()) {
					return workingDir;
				}
			}

			return null;
		} catch (IOException e) {
			return null;
		} finally {
			if (tmpFile != null) {
				try {
					tmpFile.delete();
				} catch (Exception e) {}
			}
		}
	}

	/**
	 * Used to resolve a single directory to hold any connector logging information.
	 *
	 * @return the {@link File} representing the log directory, or null if it is not writable
	 */
	public static File getLoggingDir() {
		return testWritableDir(System.getProperty("java.io.tmpdir"));
	}

	public static void configureConnectorLogging(String logConfigString, String loggingDir, String protocol, String collection) {
		synchronized(LoggingUtils.class) {
			if (!DID_CONNECTOR_LOGGING_CONFIG) {
				if (LOGGER.isTraceEnabled()) LOGGER.trace("Going to setup logging with config = " + logConfigString);
				if (logConfigString == null) return;

				Element logConfigNode = XmlUtils.stringToElement(XmlCharRefUtils.replaceInvalidCharacters(logConfigString, ' '));
				if (loggingDir != null) {
					resolveLog4jFileName(logConfigNode, collection, protocol);
				} else {
					// Find a writable logging directory and assume that will be used
					// for the file.
					File dir = getLoggingDir();

					if (dir == null) {
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("Unable to find a log directory for connector logging.");
						}
						return;
					} else {
						replaceLog4jFileName(logConfigNode, dir, "viv_"
								+ collection + "-" + protocol + "-log");
					}
				}

				DOMConfigurator.configure(logConfigNode);
				DID_CONNECTOR_LOGGING_CONFIG = true;
			} else {
				if (LOGGER.isTraceEnabled()) LOGGER.trace("Logging already configured.");
			}
		}
	}

	public static void configureParserLogging(String logConfigString, String loggingDir) {
		synchronized(LoggingUtils.class) {
			if (!DID_PARSER_LOGGING_CONFIG) {
				if (LOGGER.isTraceEnabled()) LOGGER.trace("Going to setup logging with config = " + logConfigString);
				if (logConfigString == null) return;

				Element logConfigNode = XmlUtils.stringToElement(XmlCharRefUtils.replaceInvalidCharacters(logConfigString, ' '));
				if (loggingDir != null) {
					resolveLog4jFileName(logConfigNode, null, null);
				} else {
					File dir = getLoggingDir();

					if (dir == null && LOGGER.isDebugEnabled()) {
						LOGGER.debug("Unable to find a log directory for parser logging.");
					}

					// Find a writable logging directory that will be used to create a uniquely named
					// log file
					replaceLog4jFileName(logConfigNode, dir,
							"viv_parser-" + RandomUtils.randomString(5) + "-log");
				}

				DOMConfigurator.configure(logConfigNode);
				DID_PARSER_LOGGING_CONFIG = true;
			} else {
				if (LOGGER.isTraceEnabled()) LOGGER.trace("Logging already configured.");
			}
		}
	}

	public static void resolveLog4jFileName(Node root, String name, String protocol) {
		try {
			if (root.getNodeName().equals("param")) {
				Node nameAttr = root.getAttributes().getNamedItem("name");

				if ((nameAttr != null) && ("File".equals(nameAttr.getNodeValue()))) {
					Node valueAttr = root.getAttributes().getNamedItem("value");

					if (valueAttr != null) {
						String fileName = valueAttr.getNodeValue();

						// Substitute any variables
						fileName = fileName.replace("%TMP", RandomUtils.randomString(5));
						if (name != null) {
							fileName = fileName.replace("%T", name);
						} else {
							fileName = fileName.replace("%T", "");
						}
						if (protocol != null) {
							fileName = fileName.replace("%N", protocol);
						} else {
							fileName = fileName.replace("%N", "");
						}

						// Nodes have escape characters that need to be duplicated
						fileName = fileName.replace("\\", "\\\\");
						valueAttr.setNodeValue(fileName);
					}
				}
			}

			NodeList nodes = root.getChildNodes();
			for (int i = 0; i < nodes.getLength(); ++i) {
				resolveLog4jFileName(nodes.item(i), name, protocol);
			}
		} catch (Exception e) {
			LOGGER.error( "Problem fixing log4j file name, node = " + root);
		}
	}

	public static void replaceLog4jFileName(Node root, File dir, String fileName) {
		try {
			if (root.getNodeName().equals("param")) {
				Node nameAttr = root.getAttributes().getNamedItem("name");

				if ((nameAttr != null) && ("File".equals(nameAttr.getNodeValue()))) {
					Node valueAttr = root.getAttributes().getNamedItem("value");

					if (valueAttr != null) {
						File newFile = new File(dir, fileName);
						// Nodes have escape characters that need to be duplicated
						valueAttr.setNodeValue(newFile.getCanonicalPath().replace("\\", "\\\\"));
					}
				}
			}

			NodeList nodes = root.getChildNodes();
			for (int i = 0; i < nodes.getLength(); ++i) {
				replaceLog4jFileName(nodes.item(i), dir, fileName);
			}
		} catch (Exception e) {
			LOGGER.error( "Problem fixing log4j file name, node = " + root);
		}
	}

}
