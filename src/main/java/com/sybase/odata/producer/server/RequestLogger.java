package com.sybase.odata.producer.server;

import com.sybase.odata.producer.util.ProducerLogger;
import com.sybase.odata.producer.util.Verbosity;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.RequestLog;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.component.AbstractLifeCycle;

/**
 * Log one line for each request that the server answers.
 */
class RequestLogger extends AbstractLifeCycle implements RequestLog
{
   /**
    * Log the request, with its client and the status of its response.
    */
   public void log(Request request, Response response)
   {
      // getRequestURI excludes the query string, so the query string is appended back.
      String uri = request.getRequestURI();
      if (request.getQueryString() != null)
         uri += "?" + request.getQueryString();
      
      // Logged at REQUEST verbosity with the client address, method, URI and response status.
      ProducerLogger.getMain().log(Verbosity.REQUEST, 10012, request.getRemoteAddr(),
            request.getMethod(), uri, String.valueOf(response.getStatus()));
   }
}
