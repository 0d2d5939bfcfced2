package com.briremex.libmisc;

import com.ibm.dataexplorer.xml.XmlCharRefUtils;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** A class designed to handle all the Base64 encode/decode we do. */
public class Base64 {

    private Base64() {
        // Don't allow instantiation, this class is meant to be static.
    }

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static String encode(byte[] data, int length) {
        byte[] truncated = Arrays.copyOf(data, length);
        return encode(truncated);
    }

    public static byte[] decode(String data) {
        try {
            return java.util.Base64.getDecoder().decode(data);
        }
        catch (IllegalArgumentException e) {
            throw new Base64DecodingException("The data passed to the decoder was not a valid base64 string.", e);
        }
    }

    /**
     * Checks whether given bytes contain only valid UTF-8 chars and none of
     * the unicode codepoints that are invalid XML characters.
     * 
     * @param data
     *            Bytes to check.
     * @return Whether the byte array needs to be base64 encoded.
     */
    public static boolean needsBase64(byte[] data) {
        // First see if the decoder succeeds
        CharsetDecoder utf8decoder =
                StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT);
        CharBuffer outputBuffer = CharBuffer.wrap(new char[data.length]);
        outputBuffer.rewind();
        ByteBuffer dataBuffer = ByteBuffer.wrap(data);
        dataBuffer.rewind();
        CoderResult result = utf8decoder.decode(dataBuffer, outputBuffer, true);
        utf8decoder.flush(outputBuffer);
        if (result.isError() || result.isOverflow()) {
            return true;
        }
        // Now check for codepoints we shouldn't have, looking only at the decoded chars
        outputBuffer.flip();
        String decodedData = outputBuffer.toString();
        return XmlCharRefUtils.containsInvalidXml10Codepoint(decodedData);
    }

    public static class Base64DecodingException extends RuntimeException {
        public Base64DecodingException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
