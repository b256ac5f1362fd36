package com.sybase.odata.producer.metadata;

import com.sybase.odata.producer.util.ProducerMessage;

/**
 * A problem in the metadata of a service, carrying a numbered message.
 */
public class MetadataException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * The text is looked up by its number and formatted with the args here, when the exception is
     * built.
     */
    public MetadataException(int id, Object... args) {
        super(ProducerMessage.message(id, args));
    }
}
