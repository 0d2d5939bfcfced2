/*
 * Stand-in for com.ibm.dataexplorer.xml.XmlCharRefUtils, from another library
 * of the product that can't be had here. Only the members libmisc calls.
 */
package com.ibm.dataexplorer.xml;

public class XmlCharRefUtils {

    private XmlCharRefUtils() {
    }

    /** Whether the code point is a Char of XML 1.0; a lone surrogate is not. */
    private static boolean isXml10Char(int codePoint) {
        return codePoint == 0x9 || codePoint == 0xA || codePoint == 0xD
                || (codePoint >= 0x20 && codePoint <= 0xD7FF)
                || (codePoint >= 0xE000 && codePoint <= 0xFFFD)
                || (codePoint >= 0x10000 && codePoint <= 0x10FFFF);
    }

    public static boolean containsInvalidXml10Codepoint(String text) {
        return text.codePoints().anyMatch(codePoint -> !isXml10Char(codePoint));
    }

    public static String replaceInvalidCharacters(String text, char replacement) {
        StringBuilder result = new StringBuilder(text.length());
        text.codePoints().forEach(codePoint -> {
            if (isXml10Char(codePoint)) {
                result.appendCodePoint(codePoint);
            } else {
                result.append(replacement);
            }
        });
        return result.toString();
    }
}
