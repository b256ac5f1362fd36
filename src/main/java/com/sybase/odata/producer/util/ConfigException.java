package com.sybase.odata.producer.util;

/**
 * A problem in the configuration of the OData Producer, carrying a numbered message.
 */
public class ConfigException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * @param id the message number
     * @param args the values for the message's placeholders
     */
    public ConfigException(int id, Object... args) {
        // The message is formatted once, here, so getMessage returns the finished text with its
        // arguments filled in.
        super(ProducerMessage.message(id, args));
    }
}
