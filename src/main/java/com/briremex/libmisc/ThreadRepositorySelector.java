package com.briremex.libmisc;

import org.apache.log4j.Hierarchy;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggerRepository;
import org.apache.log4j.spi.RepositorySelector;
import org.apache.log4j.spi.RootLogger;

/** This object can be used with the org.apache.log4j.LogManager as a RepositorySelector,
 * so that each thread can have it's own set of log4j loggers.
 */
@Deprecated
public class ThreadRepositorySelector implements RepositorySelector {
    private ThreadLocal<LoggerRepository> loggerRepos = new ThreadLocal<LoggerRepository>();
    /**
     * Each thread lazily gets its own Hierarchy whose root logger is OFF. Nothing logs until that
     * thread configures its own repository.
     */
    synchronized public LoggerRepository getLoggerRepository() {
        LoggerRepository o = loggerRepos.get();
        if (o == null) {
            o = new Hierarchy(new RootLogger(Level.OFF));
            loggerRepos.set(o);
        }
        return o;
    }
}
