package com.sybase.odata.producer.util;

/**
 * A value that could not be resolved into what its context needs.
 */
public class UnresolvedException extends Exception {
    /**
     * Carries no message or cause: the type alone tells the caller what failed.
     */
    private static final long serialVersionUID = 1L;
}
