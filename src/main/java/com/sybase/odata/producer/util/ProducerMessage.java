package com.sybase.odata.producer.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The numbered messages of the OData Producer; their texts are MessageFormat patterns in the
 * messages resource beside this class.
 */
public final class ProducerMessage {
    /**
     * Loaded once, when the class is initialised, for the default locale.
     */
    private static final ResourceBundle MESSAGES =
            ResourceBundle.getBundle("com.sybase.odata.producer.util.messages");

    private ProducerMessage() {
    }

    /**
     * Returns the text of a numbered message with its arguments filled in.
     *
     * @param id the message number
     * @param args the values for the message's placeholders
     * @return the formatted message
     */
    public static String message(int id, Object... args) {
        // An id absent from the bundle throws MissingResourceException. MessageFormat treats
        // single quotes as escapes, so a pattern needs '' for an apostrophe.
        return MessageFormat.format(MESSAGES.getString(String.valueOf(id)), args);
    }
}
