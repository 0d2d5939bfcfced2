package com.briremex.libmisc;

import com.ibm.dataexplorer.xml.XmlCharRefUtils;

/** Generic utilities for use in strings/text
 *
 */
@Deprecated
public class StringUtils {

    static {
        Libmisc.init();
    }

    /** Can't construct, no need to */
    private StringUtils() {}

    /** Quoted-printable encodes a string 7-bit ASCII
     *
     * @param src - String to encode in QP style
     * @return new QP encoded string
     */
    @Deprecated
    public native static String qp_encode(String src);

    /** Generates a random string of length <i>len</i>.
     *
     * @param len The desired length of the returned string
     * @return <i>len</i> random characters
     */
    @Deprecated
    public static String randomString(int len) {

        return RandomUtils.randomString(len);
    }

    /** Generates a string compatible with the XML 1.0 spec. All characters not
     * allowed will be replaced with a space.
     * @param src the String to fix up
     * @return the fixed up string
     */
    @Deprecated
    public static String fixTextForXML(String src) {

        if (src == null)
            return null;

        return XmlCharRefUtils.replaceInvalidCharacters(src, ' ');
    }
}
