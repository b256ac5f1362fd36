package com.sybase.odata.producer.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Gives the parsers access to the body of an HTTP request.
 */
public class RequestWrapper extends HttpServletRequestWrapper {
    public RequestWrapper(HttpServletRequest request) {
        // Every call passes through to the wrapped request.
        super(request);
    }
}
