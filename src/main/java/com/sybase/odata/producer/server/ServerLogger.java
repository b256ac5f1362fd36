package com.sybase.odata.producer.server;

import com.sybase.odata.producer.servlets.LogFormatter;
import com.sybase.odata.producer.util.Verbosity;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jetty.util.log.JavaUtilLog;

/**
 * Logging for the OData Producer server, so that logging from
 * server is merged with logging from the servlets.
 */
class ServerLogger extends JavaUtilLog
{
   /** Proprietary logger for server logging */
   private Logger       servLogger;
   
   /** The name of the logger */
   private String       name;
   
   /** The level of verbosity for logging through Java.util.Logging */
   private Verbosity    verbosity = Verbosity.INFO;
   
   /**
    * Default constructor for the logger
    */
   public ServerLogger()
   {
      // Jetty asks for this exact name to reach this logger; newLogger compares against the same
      // string, so the two must stay equal.
      super("com.sybase.odata.producer.util.Logger");
      
      this.name = "com.sybase.odata.producer.util.Logger";
      
      servLogger = Logger.getLogger(name);
      // Stops records from also reaching the root logger's default console handler, which would
      // duplicate them.
      servLogger.setUseParentHandlers(false);
      // The logger passes every record, so filtering is done only by the handler levels that
      // setVerbosity sets.
      servLogger.setLevel(Level.ALL);
   }
   
   /**
    * Set the verbosity.
    *
    * @param verbosity
    *           The logging level to be set.
    */
   public void setVerbosity(Verbosity verbosity) throws IllegalArgumentException
   {
      this.verbosity = verbosity;
      
      // Handlers added before this call are updated here; handlers added later get the level in
      // addHandler.
      Handler[] handlers = servLogger.getHandlers();
      for (Handler handler : handlers)
         handler.setLevel(this.verbosity.getLevel());
   }
   
   /**
    * Find or create a new logger.
    */
   public org.eclipse.jetty.util.log.Logger newLogger(String fullname)
   {
      /*
       * If the name of the logger is what is passed, we can
       * use the desired one for server messages. Other stray
       * attempts at logging are ignored.
       */
      if (name.equals(fullname))
         return this;
      
      // Loggers with any other name, such as per-class Jetty loggers, get a logger that discards
      // everything.
      return new SilentLogger();
   }
   
   /**
    * Add a handler.
    * @param handler
    *          the logging handler used.
    */
   public void addHandler(Handler handler)
   {
      // New handlers take the current verbosity and the shared formatter, so they match the
      // handlers already present.
      handler.setLevel(this.verbosity.getLevel());
      handler.setFormatter(new LogFormatter());
      servLogger.addHandler(handler);
   }
   
   
   /**
    * This is a logger that simply ignores/eats all logging messages.
    */
   private static class SilentLogger implements org.eclipse.jetty.util.log.Logger
   {

      public void debug(Throwable thrown)
      {
      }

      public void debug(String msg, Object... args)
      {
      }

      public void debug(String msg, Throwable thrown)
      {
      }

      public org.eclipse.jetty.util.log.Logger getLogger(String name)
      {
         return this;
      }

      public String getName()
      {
         return null;
      }

      public void ignore(Throwable ignored)
      {
      }

      public void info(Throwable thrown)
      {
      }

      public void info(String msg, Object... args)
      {
      }

      public void info(String msg, Throwable thrown)
      {
      }

      public boolean isDebugEnabled()
      {
         return false;
      }

      public void setDebugEnabled(boolean enabled)
      {
      }

      public void warn(Throwable thrown)
      {
      }

      public void warn(String msg, Object... args)
      {
      }

      public void warn(String msg, Throwable thrown)
      {
      }
      
   }
   
}
