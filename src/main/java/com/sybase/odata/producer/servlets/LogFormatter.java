package com.sybase.odata.producer.servlets;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formats a log record as one line: its date, time and message, followed by the stack trace of
 * its exception, if any.
 */
public class LogFormatter extends Formatter {
    @Override
    public String format(LogRecord record) {
        StringWriter line = new StringWriter();
        PrintWriter writer = new PrintWriter(line);
        // Writes the date as yyyy-mm-dd and the time as hh:mm:ss in the default time zone.
        // formatMessage fills in the record's parameters.
        writer.printf("%1$tF %1$tT %2$s%n", new Date(record.getMillis()), formatMessage(record));
        if (record.getThrown() != null) {
            // The trace follows on its own lines.
            record.getThrown().printStackTrace(writer);
        }
        writer.flush();
        return line.toString();
    }
}
