/*
 * Tests the log4j helpers: LoggingUtils configuring connector and parser logging from XML
 * configuration text, XMLUtil rewriting an appender's File parameter, XMLFeedLayout wrapping each
 * message in a timestamped event element, and ThreadRepositorySelector giving each thread its own
 * repository. config builds the configuration these tests feed in: one FileAppender with
 * XMLFeedLayout on the root logger at info level. Tests that configure logging reset log4j and
 * delete the files they made.
 */
package com.briremex.libmisc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.DefaultRepositorySelector;
import org.apache.log4j.spi.LoggerRepository;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

public class LoggingTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The file path is inserted into the attribute value without escaping.
     */
    private static String config(String file) {
        return "<log4j:configuration xmlns:log4j=\"http://jakarta.apache.org/log4j/\">"
                + "<appender name=\"file\" class=\"org.apache.log4j.FileAppender\">"
                + "<param name=\"File\" value=\"" + file + "\"/>"
                + "<layout class=\"com.briremex.libmisc.XMLFeedLayout\"/></appender>"
                + "<root><level value=\"info\"/><appender-ref ref=\"file\"/></root></log4j:configuration>";
    }

    @Test
    public void configuresConnectorLoggingOncePerJvm() throws Exception {
        // The first call passes no configuration, and the test still expects the next call, the
        // first with a configuration, to create the smb log.
        LoggingUtils.configureConnectorLogging(null, null, "smb", "docs");
        File log = new File(LoggingUtils.getLoggingDir(), "viv_docs-smb-log");
        File other = new File(LoggingUtils.getLoggingDir(), "viv_docs-ftp-log");
        log.delete();
        try {
            // The File value "ignored" is not used; the log is written as viv_docs-smb-log in the
            // logging folder.
            LoggingUtils.configureConnectorLogging(config("ignored"), null, "smb", "docs");
            assertTrue(log.isFile());
            // A second configuration for another connector in the same JVM creates no log file.
            LoggingUtils.configureConnectorLogging(config("ignored"), null, "ftp", "docs");
            assertFalse(other.exists());
        } finally {
            // Resetting removes the appenders set up here, so later tests start unconfigured.
            LogManager.resetConfiguration();
            log.delete();
            other.delete();
        }
    }

    @Test
    public void configuresParserLoggingWithTheFileNameResolved() throws Exception {
        File log = new File(folder.getRoot(), "parser-.log");
        // In parser logging %T and %N resolve to empty, so "parser-%T%N.log" becomes
        // "parser-.log".
        LoggingUtils.configureParserLogging(config(folder.getRoot() + "/parser-%T%N.log"), folder.getRoot().getPath());
        LogManager.resetConfiguration();
        assertTrue(log.isFile());
    }

    @Test
    public void substitutesAndReplacesTheFileParameter() throws Exception {
        // With "docs" and "smb", %T becomes docs, %N becomes smb and %TMP becomes five random
        // letters or digits, e.g. "/logs/docs-smb-a1B2c.log"; %TMP is not read as %T followed by
        // "MP".
        Element root = XMLUtil.stringToNode(config("/logs/%T-%N-%TMP.log"));
        Element param = XMLUtil.getFirstChildByName(XMLUtil.getFirstChildByName(root, "appender"), "param");
        XMLUtil.resolveLog4jFileName(root, "docs", "smb");
        assertTrue(param.getAttribute("value"), param.getAttribute("value").matches("/logs/docs-smb-[A-Za-z0-9]{5}\\.log"));

        // replaceLog4jFileName discards the old value and writes the canonical path of the file in
        // the given folder.
        XMLUtil.replaceLog4jFileName(root, folder.getRoot(), "viv_x-log");
        assertEquals(new File(folder.getRoot(), "viv_x-log").getCanonicalPath(), param.getAttribute("value"));
    }

    @Test
    public void feedLayoutWrapsTheMessageInAnEvent() {
        LoggingEvent event = new LoggingEvent(Logger.class.getName(), Logger.getLogger("feed"), Level.INFO,
                "<?xml version=\"1.0\"?><doc/>", null);
        String line = new XMLFeedLayout().format(event);
        // The message's XML declaration is dropped, the timestamp has comma-separated
        // milliseconds, and the line ends with a line break.
        assertTrue(line, line.matches("<event timestamp=\"\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d,\\d{3}\"><doc/></event>\\R"));
    }

    @Test
    public void eachThreadGetsItsOwnRepository() throws Exception {
        Object guard = new Object();
        LoggerRepository original = LogManager.getLoggerRepository();
        // The guard object is the key needed to replace the selector again; the finally block uses
        // it to restore the default selector with the original repository.
        LogManager.setRepositorySelector(new ThreadRepositorySelector(), guard);
        try {
            LoggerRepository mine = LogManager.getLoggerRepository();
            AtomicReference<LoggerRepository> others = new AtomicReference<>();
            Thread thread = new Thread(() -> others.set(LogManager.getLoggerRepository()));
            thread.start();
            thread.join();
            assertSame(mine, LogManager.getLoggerRepository());
            assertNotSame(mine, others.get());
            // New per-thread repositories start with the root logger at OFF.
            assertEquals(Level.OFF, mine.getRootLogger().getLevel());
            assertEquals(Level.OFF, others.get().getRootLogger().getLevel());
        } finally {
            LogManager.setRepositorySelector(new DefaultRepositorySelector(original), guard);
        }
    }
}
