/*
 * Checks that BriremexPort.get_tmp_dir picks a temporary folder from a map of environment
 * variables, falling back to java.io.tmpdir.
 */
package com.briremex.libmisc;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

public class BriremexPortTest {

    @Test
    public void firstNonEmptyTempVariableWins() {
        // TEMP is set too, yet TMP's value is expected, and the empty TMPDIR is passed over.
        assertEquals("/t/tmp", BriremexPort.get_tmp_dir(Map.of("TEMP", "/t/temp", "TMPDIR", "", "TMP", "/t/tmp")));
        assertEquals("/t/dir", BriremexPort.get_tmp_dir(Map.of("TEMP_DIR", "/t/dir")));
    }

    @Test
    public void fallsBackToJavaTmpdir() {
        assertEquals(System.getProperty("java.io.tmpdir"), BriremexPort.get_tmp_dir(Map.of("HOME", "/home")));
    }
}
