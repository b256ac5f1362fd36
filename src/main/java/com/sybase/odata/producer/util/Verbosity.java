package com.sybase.odata.producer.util;

import java.util.logging.Level;

/**
 * The verbosity of the log, from warnings only to debugging output.
 */
public enum Verbosity {
    /**
     * Listed from least to most verbose, with Level values falling from WARNING's 900 to FINEST's
     * 300.
     */
    WARNING(Level.WARNING),
    INFO(Level.INFO),
    REQUEST(Level.FINE),
    DEBUG(Level.FINEST);

    private final Level level;

    private Verbosity(Level level) {
        this.level = level;
    }

    /**
     * @return the java.util.logging level of this verbosity
     */
    public Level getLevel() {
        return level;
    }
}
