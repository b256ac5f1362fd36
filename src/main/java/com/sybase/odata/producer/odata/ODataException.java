package com.sybase.odata.producer.odata;

import com.sybase.odata.producer.util.ProducerMessage;

/**
 * A request that the Producer can't carry out as sent, carrying a numbered message.
 */
public class ODataException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * The servlet answers this with 400 and the code "BadRequest".
     */
    public ODataException(int id, Object... args) {
        super(ProducerMessage.message(id, args));
    }
}
