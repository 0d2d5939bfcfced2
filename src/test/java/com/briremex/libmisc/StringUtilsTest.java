package com.briremex.libmisc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringUtilsTest {

    @Test
    public void quotedPrintableEncodesUtf8Bytes() {
        assertEquals("caf=C3=A9 =3D ok", StringUtils.qp_encode("café = ok"));
        assertEquals("a=09b=0A~=7F=F0=9F=98=80", StringUtils.qp_encode("a\tb\n~\u007f\uD83D\uDE00"));
    }

    @Test
    public void randomStringsAreLettersAndDigits() {
        String first = StringUtils.randomString(8);
        assertTrue(first, first.matches("[A-Za-z0-9]{8}"));
        assertNotEquals(first, StringUtils.randomString(8));
    }

    @Test
    public void fixTextForXmlReplacesForbiddenCharacters() {
        assertEquals("a b", StringUtils.fixTextForXML("a\u0001b"));
        assertEquals("x y\tz", StringUtils.fixTextForXML("x\uD800y\tz"));
        assertNull(StringUtils.fixTextForXML(null));
    }
}
