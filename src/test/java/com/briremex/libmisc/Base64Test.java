package com.briremex.libmisc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class Base64Test {

    @Test
    public void encodesAndDecodesBytes() {
        byte[] data = { 0, 1, 2, (byte) 0xff, 'a' };
        assertEquals("AAEC/2E=", Base64.encode(data));
        assertArrayEquals(data, Base64.decode(Base64.encode(data)));
        assertEquals(Base64.encode(new byte[] { 0, 1 }), Base64.encode(data, 2));
    }

    @Test(expected = Base64.Base64DecodingException.class)
    public void decodingTextThatIsNotBase64Throws() {
        Base64.decode("not base64!");
    }

    @Test
    public void needsBase64ForBytesThatAreNotXmlText() {
        assertTrue(Base64.needsBase64(new byte[] { (byte) 0xc3, (byte) 0x28 }));
        assertTrue(Base64.needsBase64("a\u0001b".getBytes(StandardCharsets.UTF_8)));
        assertFalse(Base64.needsBase64("plain café".getBytes(StandardCharsets.UTF_8)));
    }
}
