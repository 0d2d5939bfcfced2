package com.briremex.libmisc;

public enum Encoding {
    NULL, base64, qputf8, xml;

    @Override
    public String toString() {
        if (this == NULL) {
            return (null);
        } else if (this == qputf8) {
            return "qp-utf8";
        } else {
            return super.toString();
        }
    }

    /**
     * Returns an Encoding based on a string.
     * <p>
     * Use the toString() method to convert back. Note that this does not parse
     * arbitrary strings denoting encodings, such as "quoted-printable".
     * 
     * @param s
     *            The string to get an encoding for.
     */
    public static Encoding getValue(String s) {
        if ((s == null) || s.equals("")) {
            return Encoding.NULL;
        } else if (s.equals("qp-utf8")) {
            return qputf8;
        }
        return Encoding.valueOf(s);
    }
}
