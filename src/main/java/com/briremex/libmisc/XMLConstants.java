/*
 * Holds the shared spellings of XML element and attribute names, an encoding value and two
 * content-type strings as public static constants, so that producers and readers of these
 * documents match.
 */
package com.briremex.libmisc;

/**
 * Shared XML constants.
 */
public class XMLConstants {
	public static final String SCOPE_TAG = "scope";
	public static final String DOCUMENT_TAG = "document";
	public static final String DOCUMENT_URL_ATTR = "url";
	public static final String CONTENT_TAG = "content";
	public static final String CONTENT_NAME_ATTR = "name";
	public static final String ENCODING_ATTR = "encoding";
	public static final String ENCODING_XML = "xml";
	public static final String VXML_CONTENT_TYPE = "application/vxml-unnormalized";
	public static final String MAIL_CONTENT_TYPE = "text/mail";

}
