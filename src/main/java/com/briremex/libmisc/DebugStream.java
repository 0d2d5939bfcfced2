/*
 * An OutputStream that sends bytes to a file, named at construction, in a directory that defaults
 * to BriremexPort's temp directory, but only while enabled; when disabled, write, flush and close
 * do nothing. Enabling opens the file on first use. Once an owner thread is recorded, calls from
 * any other thread fail with an IOException.
 */
package com.briremex.libmisc;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

@Deprecated
public class DebugStream extends OutputStream {
    private OutputStream output_stream = null;
    private String directory = null;
    private String filename = null;
    /**
     * Null until setOwnerThread runs; while null, any thread passes the owner check.
     */
    private Thread owner = null;
    private boolean enabled = false;
    private final String error_text = "Current thread does not match owner thread";

    public DebugStream(String name) {
        directory = BriremexPort.get_tmp_dir();
        filename = name;
    }

    private String buildPath() {
        String sep = System.getProperty("file.separator");

        String path = directory + sep + filename;

        return path;
    }

    private void makeFile() throws FileNotFoundException {
        // The stream is created at most once, so a later directory change or re-enable keeps
        // writing to the first file.
        if ((enabled == true) && (output_stream == null)) {
            String file = buildPath();
            // FileOutputStream's single-argument constructor replaces any existing file contents.
            output_stream = new FileOutputStream(file);
        }
    }

    public void setDirectory(String name) {
        if (name == null) {
            directory = BriremexPort.get_tmp_dir();
        } else {
            directory = name;
        }
    }

    public String getDirectory() {
        return directory;
    }

    public void setOwnerThread() {
        // Only the first call records a thread; later calls from other threads leave the owner
        // unchanged.
        if (owner == null) {
            owner = Thread.currentThread();
        }
    }

    public void setEnabled(boolean e) throws FileNotFoundException {
        // The flag is set before opening, so disabling simply stops later writes without closing
        // the file.
        enabled = e;
        makeFile();
    }

    public boolean isEnabled() {
        return enabled;
    }

    private boolean isValidOwner() {
        if ((owner != null) && (Thread.currentThread() != owner)) {
            return false;
        } else {
            return true;
        }
    }

    public void close() throws IOException {
        if (enabled) {
            if (isValidOwner() == false) {
                throw new IOException(error_text);
            }

            output_stream.close();
        }
    }

    public void flush() throws IOException {
        if (enabled) {
            if (isValidOwner() == false) {
                throw new IOException(error_text);
            }

            output_stream.flush();
        }
    }

    public void write(byte[] b) throws IOException {
        if (enabled) {
            if (isValidOwner() == false) {
                throw new IOException(error_text);
            }

            output_stream.write(b);
        }
    }

    public void write(byte[] b, int off, int len) throws IOException {
        if (enabled) {
            if (isValidOwner() == false) {
                throw new IOException(error_text);
            }

            output_stream.write(b, off, len);
        }
    }

    public void write(int b) throws IOException {
        if (enabled) {
            if (isValidOwner() == false) {
                throw new IOException(error_text);
            }

            output_stream.write(b);
        }
    }
}
