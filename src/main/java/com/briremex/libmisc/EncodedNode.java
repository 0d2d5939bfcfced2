package com.briremex.libmisc;

import com.ibm.dataexplorer.xml.XmlUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The primary purpose of this class is to store a set of bytes, possibly
 * encoded (base64, qp-utf8, ...), in a DOM element.
 * <p>
 * Our data is stored 3 different ways: entirely in memory as a
 * <code>ByteArrayOutputStream</code>, partially or wholly on disk as a
 * <code>FileOutputStream</code>, or base64 encoded within the node itself.
 * <p>
 * If the length of data added exceeds a threshold, and we have not been set to
 * encode data as a base64 string, then we switch over to storing the data as a
 * temporary file on disk instead. Otherwise, we store the byte data in memory.
 * <p>
 * Data can be read back with the static methods {@code getDataFromNode()} or
 * {@code getXMLDataFromNode()}, which return an input stream of the decoded
 * data or the XML nodes, depending on how it was stored.
 * <p>
 * Currently, the encodings for data are {@code NULL}, {@code base64},
 * {@code qputf8} or {@code xml}; in a DOM node they appear as no attribute,
 * "base64", "qp-utf8" or "xml".
 */
public class EncodedNode extends OutputStream {
    private static Logger LOGGER = Logger.getLogger(EncodedNode.class);

    /**
     * XML attribute indicating which type of encoding is used for the data in
     * the node.
     */
    private static final String ENCODED_NODE_ENCODING_ATTR = "encoding";

    /**
     * XML attribute indicating the file that this node is stored, if it is on
     * disk.
     */
    private static final String ENCODED_NODE_FILENAME_ATTR = "filename";

    /**
     * XML attribute indicating that the file the node is stored on is a
     * temporary file.
     */
    private static final String ENCODED_NODE_IS_TEMP_ATTR = "is-temp";

    /**
     * The storage for the data written in memory (and still held in memory), or
     * null if this data is saved in a file.
     */
    private ByteArrayOutputStream memory_data;

    /**
     * The storage for the data written to disk.
     */
    private FileOutputStream file_data;

    /**
     * The filename that this node is stored in. While we're writing data, this
     * may exist but not be initialized, so read this only after the node is
     * closed or after setting {@code file_data} to non-null.
     */
    private String filename;

    /**
     * The total size of the data (in both memory and on-disk, if present--not
     * encoded, anyway). Does NOT include any encoding overhead.
     */
    private long data_size;

    /**
     * Encoding we are using.
     */
    private Encoding encoding = Encoding.NULL;

    public static String VIV_CRAWL_DATA_MAX_TEXT_SIZE_PROPERTY = "viv.crawl-data.max_text_size";

    /**
     * Default for the maximum size of data held in memory before switching to a
     * temporary file.
     */
    private long one_megabyte = 1024 * 1024;

    /**
     * The property is read once per instance at construction. A non-numeric value makes
     * construction throw NumberFormatException.
     */
    private long maximum_memory_size = Long.parseLong(System.getProperty(EncodedNode.VIV_CRAWL_DATA_MAX_TEXT_SIZE_PROPERTY,
            "" + one_megabyte));

    /**
     * This affects only later writes. Data already in a file stays there.
     */
    public void setMaximumMemorySize(long size) {
        maximum_memory_size = size;
    }

    public void setEncoding(Encoding encoding) {
        this.encoding = encoding;
    }

    public long size() {
        return data_size;
    }

    public void setNode(Element node) throws IOException {
        // The file branch is checked first. Once a file exists, the node gets only attributes and
        // no text. If nothing was ever written, neither branch runs and the node is left
        // untouched, which reads back as empty content.
        if (file_data != null) {
            try {
                // The file must be closed before its name is published, so that readers see all
                // the bytes.
                file_data.close();
            } catch (IOException ioe) {
                IOException real = new IOException("Could not close the temporary file");
                real.fillInStackTrace();
                throw real;
            }

            // Set the filename this is stored in.
            node.setAttribute(ENCODED_NODE_FILENAME_ATTR, filename);

            // Mark the file as temporary.
            node.setAttribute(ENCODED_NODE_IS_TEMP_ATTR, ENCODED_NODE_IS_TEMP_ATTR);

            // Record the encoding, if any.
            if (encoding != Encoding.NULL) {
                // The file holds the bytes exactly as written. This attribute only tells readers
                // how to interpret them.
                node.setAttribute(ENCODED_NODE_ENCODING_ATTR, encoding.toString());
            }
        } else if (memory_data != null) {
            byte[] data_res = memory_data.toByteArray();

            // Encode the data as base64 if no encoding was set and the bytes
            // need it.
            String encoded_data = null;
            // With no encoding set, bytes that need base64 switch the encoding field itself to
            // base64, so the attribute written below says "base64" and readers decode the text.
            if (encoding == Encoding.NULL && Base64.needsBase64(data_res)) {
                encoding = Encoding.base64;
                encoded_data = Base64.encode(data_res);
            } else {
                // For every encoding except base64, the bytes are taken to be UTF-8 text.
                encoded_data = new String(data_res, StandardCharsets.UTF_8);
            }

            // Record the encoding, if any.
            if (encoding != Encoding.NULL) {
                node.setAttribute(ENCODED_NODE_ENCODING_ATTR, encoding.toString());
            }

            Document document = node.getOwnerDocument();
            Node data_node = null;
            // A node parsed into another document cannot be appended directly under DOM rules, so
            // it is imported with its whole subtree.
            if (encoding == Encoding.xml) {
                Node tmpNode = XmlUtils.stringToElement(encoded_data);
                data_node = document.importNode(tmpNode, true);
            } else {
                data_node = document.createTextNode(encoded_data);
            }
            node.appendChild(data_node);
        }
    }

    /**
     * Each "=" must be followed by two hex digits that form one byte. A trailing "=" makes
     * substring throw, and bad digits make parseInt throw. Any other char becomes its low 8 bits.
     */
    private static byte[] decodeQPUTF8(String input) {
        int len = input.length();
        // Every char or "=XX" triple yields one byte, so the output never exceeds the input
        // length. For example, "ab=XX" is 5 chars and gives 3 bytes.
        byte[] data = new byte[len]; // oversize
        int j = 0;
        for (int i = 0; i < len; ++i) {
            char c = input.charAt(i);
            if (c == '=') {
                i++;
                String code = input.substring(i, i + 2);
                data[j] = (byte) (Integer.parseInt(code, 16));
                i++;
            } else {
                data[j] = (byte) c;
            }
            ++j;
        }

        // Copy to a buffer of the correct size.
        byte[] realdata = new byte[j];
        System.arraycopy(data, 0, realdata, 0, j);
        return realdata;
    }

    /**
     * Returns an input stream for the data contained in the node,
     * automatically decoding all data.
     * 
     * @param node
     *            Node containing the stored and encoded data.
     */
    @Deprecated
    public static InputStream getDataFromNode(Element node) throws IOException {
        String filename = node.getAttribute(EncodedNode.ENCODED_NODE_FILENAME_ATTR);
        // DOM getAttribute returns an empty string for a missing attribute, so the emptiness test
        // is the real check.
        if ((filename == null) || filename.isEmpty()) {

            Encoding e = Encoding.getValue(node.getAttribute(EncodedNode.ENCODED_NODE_ENCODING_ATTR));
            String content = node.getTextContent();

            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Returning stream from memory with encoding " + e.toString());
            }

            switch (e) {
            case NULL:
                return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));

            case base64:
                return new ByteArrayInputStream(Base64.decode(content));

            case qputf8:
                return new ByteArrayInputStream(decodeQPUTF8(content));

            case xml:
                // XML-encoded nodes hold child elements, not text. getXMLDataFromNode returns
                // those children directly.
                throw new IOException("xml not implemented");

            default:
                return null;
            }
        } else {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Returning stream from file " + filename);
            }

            if (Encoding.getValue(node.getAttribute(EncodedNode.ENCODED_NODE_ENCODING_ATTR)) == Encoding.qputf8) {
                // Only qp-utf8 files are read whole into memory to decode them. Other files are
                // streamed as stored.
                return new ByteArrayInputStream(decodeQPUTF8(Files.readString(Paths.get(filename))));
            }

            return new FileInputStream(filename);
        }
    }

    /**
     * Return the XML data from a node, whether that was encoded as text (so we
     * parse out the XML here) or encoded as XML nodes (so we return them,
     * as-is).
     * <p>
     * This method is deprecated, because it requires knowing detailed
     * representation information about the encoded node.
     *
     * @param node
     *            The node that should have a children containing XML data we
     *            should parse.
     * @return The child nodes containing the XML data or nodes.
     */
    @Deprecated
    public static NodeList getXMLDataFromNode(Element node) throws IOException {
        InputStream is;
        String filename = node.getAttribute(EncodedNode.ENCODED_NODE_FILENAME_ATTR);
        if ((filename == null) || filename.isEmpty()) {
            Encoding e = Encoding.getValue(node.getAttribute(EncodedNode.ENCODED_NODE_ENCODING_ATTR));
            switch (e) {
            case xml:
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Returning XML children from xml encoding");
                }

                // This is the node's own live child list, not a copy.
                return node.getChildNodes();

            default:
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Parsing XML from memory with encoding " + e.toString());
                }

                is = EncodedNode.getDataFromNode(node);
                break;
            }
        } else {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Parsing XML from file " + filename);
            }

            is = EncodedNode.getDataFromNode(node);
        }

        try {
            Document d = XmlUtils.newDocument(is);
            return d.getChildNodes();
        } catch (Exception e) {
            IOException ioe = new IOException("Could not parse XML document");
            ioe.initCause(e);
            throw ioe;
        }
    }

    @Override
    public void write(int b) throws IOException {
        // Single bytes go through the array write so that size accounting and spilling stay in one
        // place.
        byte[] dummy = new byte[1];
        dummy[0] = (byte) b;
        write(dummy, 0, 1);
    }

    @Override
    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        OutputStream real_stream = null;

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Adding " + len + " bytes ");
        }

        long new_size = data_size + len;

        // If we already have a file open, then we will write to that file.
        if (file_data != null) {
            real_stream = file_data;
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("to the file ");
            }
        } // If we are about to hit our size limit, then we need to flush the
          // current buffer in memory to a file and then simply stream the
          // remaining data to that same file.
          // But we do not do this if we are to store everything encoded in
          // base64 in memory. In this case we do everything in memory no
          // matter how bad it walks and quacks.
        else if (new_size > maximum_memory_size && encoding != Encoding.base64) {
            // Spilling happens before the write that would pass the limit, so memory never holds
            // more than the maximum. The test is strict: with the 1 MiB default, 1048576 bytes
            // stay in memory and the 1048577th byte moves everything to a file. Base64 output must
            // end up as node text, so it never spills, whatever the size.
            String temp_dir = null;
            File temp_file = null;

            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("to a new file ");
            }

            try {
                temp_dir = System.getProperty("java.io.tmpdir");
                temp_file = File.createTempFile("viv_en_", "", new File(temp_dir));
                // filename is set before file_data, matching its rule of being read only after
                // file_data is non-null.
                filename = temp_file.getAbsolutePath();

                file_data = new FileOutputStream(temp_file);
            } catch (IOException ioe) {
                IOException e = new IOException("Could not create temporary file in directory " + temp_dir);
                e.initCause(ioe);
                e.fillInStackTrace();
                throw e;
            }

            if (memory_data != null) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("(flushing " + memory_data.size() + " bytes from memory ");
                }

                // Buffered bytes go to the file before the current write, so the file keeps the
                // order in which bytes were written. Clearing memory_data leaves the file as the
                // only store.
                memory_data.writeTo(file_data);
                memory_data = null;
            }
            real_stream = file_data;
        } else {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("to memory");
            }

            // Create the buffer, if it does not exist.
            if (memory_data == null) {
                memory_data = new ByteArrayOutputStream();
            }
            real_stream = memory_data;
        }

        real_stream.write(b, off, len);
        // data_size counts raw bytes only, never encoding overhead.
        data_size += len;

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("total bytes: " + data_size);
        }
    }

    @Override
    public void flush() throws IOException {
        if (memory_data != null) {
            memory_data.flush();
        }
        if (file_data != null) {
            file_data.flush();
        }
    }

    @Override
    public void close() throws IOException {
        // Closing does not attach the data to a node. Closing a ByteArrayOutputStream has no
        // effect, so setNode can still read the memory buffer afterwards.
        if (memory_data != null) {
            memory_data.close();
        }

        if (file_data != null) {
            file_data.close();
        }
    }
}
