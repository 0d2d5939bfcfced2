/*
 * Tests DebugStream, a stream that writes to a named file in a set directory only while enabled,
 * and only from the thread recorded by setOwnerThread. Each test points it at a fresh temporary
 * folder.
 */
package com.briremex.libmisc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DebugStreamTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void enabledStreamWritesToItsFile() throws Exception {
        DebugStream stream = new DebugStream("debug.log");
        stream.setDirectory(folder.getRoot().getPath());
        stream.setOwnerThread();
        stream.setEnabled(true);
        stream.write("hello".getBytes());
        // The single-byte write appends after the array write, giving "hello!".
        stream.write('!');
        stream.close();
        assertEquals("hello!", Files.readString(new File(folder.getRoot(), "debug.log").toPath()));
    }

    @Test
    public void disabledStreamWritesNothing() throws Exception {
        DebugStream stream = new DebugStream("off.log");
        stream.setDirectory(folder.getRoot().getPath());
        // The stream was never enabled, so neither this write nor close may create the file.
        stream.write("ignored".getBytes());
        stream.close();
        assertFalse(new File(folder.getRoot(), "off.log").exists());
    }

    @Test
    public void anotherThreadThanTheOwnerIsRefused() throws Exception {
        DebugStream stream = new DebugStream("owned.log");
        stream.setDirectory(folder.getRoot().getPath());
        stream.setOwnerThread();
        stream.setEnabled(true);
        AtomicReference<Exception> failure = new AtomicReference<>();
        // The write runs on a second thread; its IOException is kept in a reference and asserted
        // on the test thread, where a failure actually fails the test.
        Thread other = new Thread(() -> {
            try {
                stream.write(1);
            } catch (IOException e) {
                failure.set(e);
            }
        });
        other.start();
        other.join();
        assertEquals("Current thread does not match owner thread", failure.get().getMessage());
        stream.close();
    }
}
