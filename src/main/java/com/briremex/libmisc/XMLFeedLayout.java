/*
 * Wraps each log4j message, minus any XML declaration, in an event element stamped with the event
 * time; throwables are not written.
 */
package com.briremex.libmisc;

import java.util.regex.Pattern;

import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

public class XMLFeedLayout extends Layout {
    private static final Pattern XML_HEADER_PATTERN = Pattern.compile("<\\?xml.*\\?>");
    
    public void activateOptions() {
        // Not used
    }
    
    public String format(LoggingEvent event) {
        String xmlMessage = event.getMessage().toString();
        // Strip XML declaration
        xmlMessage = XML_HEADER_PATTERN.matcher(xmlMessage).replaceAll("");
        // All three %1$ conversions read the same timeStamp millis; %n ends each entry with the
        // platform line separator.
        return String.format("<event timestamp=\"%1$tFT%1$tT,%1$tL\">%2$s</event>%n", event.timeStamp, xmlMessage);
    }
    
    public boolean ignoresThrowable() {
        return true;
    }
    
}
