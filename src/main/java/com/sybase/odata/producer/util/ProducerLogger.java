package com.sybase.odata.producer.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs numbered messages through the Producer's java.util.logging logger, whose handlers the
 * server sets up.
 */
public final class ProducerLogger {
    private static final ProducerLogger MAIN =
            new ProducerLogger(Logger.getLogger("com.sybase.odata.producer.util.Logger"));

    /**
     * volatile, so a verbosity set on one thread is seen by the threads that serve requests.
     */
    private static volatile Verbosity verbosity = Verbosity.INFO;

    private final Logger logger;

    private ProducerLogger(Logger logger) {
        this.logger = logger;
    }

    /**
     * @return the logger shared by the server and its servlets
     */
    public static ProducerLogger getMain() {
        return MAIN;
    }

    /**
     * Sets the verbosity that isLoggable compares with.
     */
    public static void setVerbosity(Verbosity newVerbosity) {
        verbosity = newVerbosity;
    }

    /**
     * @return whether messages of the given verbosity are logged
     */
    public static boolean isLoggable(Verbosity messageVerbosity) {
        // Lower Level values are more verbose. With REQUEST (FINE, 500) set, INFO (800) messages
        // pass and DEBUG (FINEST, 300) ones don't. This checks only the static verbosity, not the
        // logger's own level.
        return messageVerbosity.getLevel().intValue() >= verbosity.getLevel().intValue();
    }

    public void info(int id, Object... args) {
        log(Level.INFO, id, args);
    }

    public void log(Verbosity messageVerbosity, int id, Object... args) {
        log(messageVerbosity.getLevel(), id, args);
    }

    public void error(int id, Object... args) {
        log(Level.SEVERE, id, args);
    }

    public void error(ConfigException ex) {
        // The exception's message is already formatted, so it is logged as is.
        logger.log(Level.SEVERE, ex.getMessage());
    }

    private void log(Level level, int id, Object... args) {
        // The logger's level is checked first, so the message is looked up and formatted only when
        // it will be written.
        if (logger.isLoggable(level)) {
            logger.log(level, ProducerMessage.message(id, args));
        }
    }
}
