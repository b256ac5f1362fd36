package com.sybase.odata.producer.server;

import com.sybase.odata.producer.servlets.SAPSybaseODataServlet;
import com.sybase.odata.producer.util.ConfigException;
import com.sybase.odata.producer.util.EnvVarSubstitution;
import com.sybase.odata.producer.util.InputContext;
import com.sybase.odata.producer.util.ProducerConfig;
import com.sybase.odata.producer.util.ProducerLogger;
import com.sybase.odata.producer.util.ProducerMessage;
import com.sybase.odata.producer.util.Verbosity;

import java.awt.GraphicsEnvironment;
import java.io.FileWriter;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;

import javax.servlet.UnavailableException;
import javax.swing.UIManager;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.RequestLogHandler;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.server.ssl.SslSelectChannelConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Launch an OData Producer server.
 */
class ServerLauncher
{
   /** The singleton instance of the server launcher */
   private static volatile ServerLauncher  launcher = null;
   
   /** The server itself, associated with this launcher */
   private Server           server            = null;
   
   /** The logger for the originating server */
   private ServerLogger     serverLogger      = null;
   
   /** The GUI console window, if any, for the server */
   private Console          console           = null;
   
   /** The console-based logging handler for the server */
   private ConsoleHandler   consoleHandler    = null;
   
   /** Server shutting down? */
   private volatile boolean serverStopping    = false;
   
   /** The configuration properties, as deduced from the configuration file */
   private Properties       props;
   
   /** The listener for shutdown requests */
   private ServerShutdown   shutDownListener  = null;
   
   /** The port used for HTTP-based communication to the server */
   private int              serverPort        = -1;
   
   /** The name of the file written at shutdown to indicate shutdown status */
   private String           shutdownFile      = null;
   
   /**
    * Create the single server launcher.
    */
   private ServerLauncher()
   {
   }
   
   /**
    * Get the single, statically accessed launcher for the server
    * 
    * @return The singleton instance of the server launcher
    */
   public static ServerLauncher getInstance()
   {
      // The first unsynchronized check skips locking once the instance exists; the volatile field
      // makes the published instance fully visible to other threads.
      if (launcher == null)
      {
         synchronized (ServerLauncher.class)
         {
            // Checked again under the lock because another thread may have created the launcher
            // between the first check and acquiring the lock.
            if (launcher == null)
               launcher = new ServerLauncher();
         }
      }

      return launcher;
   }
   
   /**
    * Launch the server.
    * 
    * @param configFile
    *          The configuration file for the application root
    * @param noGui
    *          Should no window be used for displaying log messages?
    * @param shutdownFileName
    *          The name of the file to write with the shutdown status, if any
    */
   public void launchServer(
         String configFile,
         boolean noGui,
         String shutdownFileName)
   {
      // Declared before the try so the catch block can reuse the quiet setting when it brings up a
      // console for the error.
      boolean isQuiet = false;
      
      HandlerCollection handlerCollection = new HandlerCollection();
      
      /*
       * Create my logger, and change Jetty (Java.util.logging) to use it
       */
      serverLogger = new ServerLogger();
      // Must happen before any Jetty component is created, so Jetty's own messages are routed
      // through the server logger and its handlers.
      Log.setLog(serverLogger);
      
      try
      {
         /*
          * Load the configuration file, because it may indicate where
          * to send the logged messages
          */
         props = ProducerConfig.loadConfigFile(InputContext.newContext(), configFile);
         
         /*
          * Set up the console dialog, if there is any
          */
         isQuiet = getIsQuiet();
         // Not an error yet, so a quiet console is only opened on Windows; setupConsole is called
         // again from the catch block with isError set.
         setupConsole(isQuiet, noGui, false);
         
         /*
          * Set up the various logging that is selected in the configuration file
          */
         setupLogging(handlerCollection);
         
         /*
          * Log startup options
          */
         ProducerLogger logger = ProducerLogger.getMain();
         
         // Banner lines are logged only after setupLogging, so they reach the log file and console
         // handlers configured above.
         logger.info(10030, "16.0.0.2234", "");
         logger.info(10035);
         logger.info(10031, 2015);
         logger.info(10032);
         logger.info(10033);
         logger.info(10034);
         logger.info(10035);
         
         // The raw property is read again here; setupLogging already substituted environment
         // variables into its own copy, so the substitution is repeated for the message.
         String logFileName = props.getProperty("LogFile");
         if (logFileName != null)
         {
            logger.info(10003, EnvVarSubstitution.substitute(logFileName));
         }
         
         logger.info(10002, EnvVarSubstitution.substitute(configFile));
         
         /*
          * Set up the listener to support shutdown that might be requested, and the
          * listener for servlet requests.
          */
         setupShutdownListener();
         
         // Reads the server port as a side effect, so it must run before setupServer, whose port
         // check and error messages use serverPort.
         Connector serverConn = setupServerConn();
         
         /*
          * Initialize the servlets to be run in association with this server
          */
         ServletHolder[] holders = initializeServlets(handlerCollection, configFile);
         
         /*
          * Ready to use the server, pending first contact from a client
          */
         setupServer(handlerCollection, serverConn);
         
         // A servlet whose init failed leaves an UnavailableException in its holder; the server is
         // stopped and the exception rethrown so startup ends through the error path. Null entries
         // come from blank Producer names.
         for (int i = 0; i < holders.length; i++)
         {
            if (holders[i] != null)
            {
               UnavailableException ex = holders[i].getUnavailableException();
               if (ex != null)
               {
                  server.stop();
                  throw ex;
               }
            }
         }
         
         // Logged only after every servlet has initialized successfully.
         logger.info(10009, String.valueOf(serverPort));
         
         // Blocks until the server stops, normally through shutdown(); only then is the normal
         // shutdown status written.
         server.join();
         
         shutdownMessage(shutdownFileName, "Normal");
      } catch (Throwable e)
      {
         // Called again with isError true so a console exists to show the error, even when startup
         // failed before the first console setup.
         setupConsole(isQuiet, noGui, true);
         
         if (e instanceof ConfigException)
            ProducerLogger.getMain().error((ConfigException) e);
         else
            ProducerLogger.getMain().error(50004, e.getLocalizedMessage());
         
         // Any failure, including configuration errors, ends here; the exception message becomes
         // the shutdown status.
         ProducerLogger.getMain().error(50020);
         
         // The message may be null; shutdownMessage catches any resulting exception and writes
         // nothing.
         shutdownMessage(shutdownFileName, e.getMessage());
      } finally
      {
         /*
          * Wait for web-based issues of server shutdown to gracefully exit Console GUI
          */
         while (!serverStopping && console != null)
         {
            try
            {
               Thread.sleep(500);
            } catch (InterruptedException e)
            {
            }
         }
      }
   }
   
   /**
    * Set up the server itself. This will start listening for requests
    * back to the server itself.
    * 
    * @param handlerCollection
    *         The collection of handlers, including a request logger and servlet handler
    * @param serverConn
    *         The Jetty specific connection information for the server
    * @throws ConfigException
    *         The server port in use
    * @throws Exception
    *         Other server startup issues
    */
   private void setupServer(
         HandlerCollection handlerCollection,
         Connector serverConn)
      throws ConfigException, Exception
   {
      try
      {
         // Checked before starting, because a bind with reuse-address set may not fail when
         // another process already holds the port.
         checkIfServerPortInUse();
         server = new Server();
         server.addConnector(serverConn);
         // Allows up to 1000 ms for in-flight requests to finish when the server is stopped.
         server.setGracefulShutdown(1000);
         // Registers a JVM shutdown hook so the server is also stopped when the process exits.
         server.setStopAtShutdown(true);
      
         server.setHandler(handlerCollection);
         
         server.start();
      }
      catch (BindException ex)
      {
         /*
          * If the server port is (already) in use, then fail and say which
          */
         throw new ConfigException(
               50026,
               String.valueOf(serverPort));
      }
   }
   
   /**
    * Operating system independently check if something is
    * listening on the configured port.
    * <p>
    * Different operating systems have different answers for whether or not
    * it is possible to bind multiple listeners to the same port. Therefore,
    * the actual checking is populated to a second level function.
    * 
    * @throws Exception
    *          A problem occurred in determining if the port was in use
    */
   private void checkIfServerPortInUse()
      throws Exception
   {
      /*
       * What kind of O/S is this? Exception if we can't find the property.
       */
      boolean isWindows = System.getProperty("os.name").toLowerCase().indexOf("win") >= 0;
      
      // Throws NullPointerException if the os.name property is absent.
      if (isWindows)
         checkIfServerPortInUseWindows();
      else
         checkIfServerPortInUseNonWindows();
   }
   
   /**
    * On Microsoft Windows, the most reliable way to check if the port
    * is in use is to try to form a connection to ourselves on that
    * port -- if it succeeds, something was listening.
    * 
    * @throws Exception
    *          A problem occurred in determining if the port was in use
    */
   private void checkIfServerPortInUseWindows()
      throws Exception
   {
      Socket clientSocket = null;
      
      /*
       * Under high load, there can sometimes be a transitory listener
       * on the port. Wait for up to a second (500 * 2) for the port
       * to be vacated.
       */
      boolean foundListener = false;
      // Up to three probes with a 500 ms pause between them, so a listener must stay present about
      // one second before the port counts as in use.
      for (int ix = 0; ix < 3; ix++)
      {
         if (ix != 0)
            Thread.sleep(500);
         try
         {
            /*
             * We're looking for someone listening to the port. If it succeeds,
             * then we found it.
             */
            clientSocket = new Socket();
            // A connection within 100 ms means something is listening; any IOException, including
            // a timeout, is taken as the port being free and ends the loop.
            clientSocket.connect(
                  new InetSocketAddress(InetAddress.getByName("127.0.0.1"), serverPort),
                  100);
            foundListener = true;
         }
         catch (IOException ex)
         {
            /*
             * No listener found -- done looking
             */
            foundListener = false;
            break;
         }
         finally
         {
            // A fresh socket is closed every attempt, whether it connected or not.
            if (clientSocket != null)
               clientSocket.close();
         }
      }
      
      // Thrown as BindException so setupServer reports it the same way as a real bind failure.
      if (foundListener)
      {
         /*
          * There was a listener to the port extant. Signal that.
          */
         throw new BindException();
      }
   }
   
   /**
    * On non-Windows platforms (e.g. Linux), the most reliable way to check if the port
    * is in use is to try binding to it (the ReuseAddress flag being already set to true).
    * If the binding fails, the port is either in use or there is no permission to the
    * port. This test assumes that the port is configured above 1024 and that there are
    * sufficient permission to use it in the configured range.
    * 
    * @throws Exception
    *          A problem occurred in determining if the port was in use
    */
   private void checkIfServerPortInUseNonWindows()
      throws Exception
   {
      ServerSocket serverSocket = null;
      try
      {
         // A failed bind throws BindException, which propagates to setupServer; on success the
         // socket is closed at once, freeing the port for Jetty.
         serverSocket = new ServerSocket();
         // Set before bind so a port lingering in TIME_WAIT is not mistaken for one in use.
         serverSocket.setReuseAddress(true);
         serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), serverPort));
      }
      finally
      {
         if (serverSocket != null)
            serverSocket.close();
      }
   }
   
   /**
    * Get the configured server port from configuration information.
    * The default will be 8080.
    * <p>
    * If the configuration is bad, this is a fatal server configuration issue
    * 
    * @throws ConfigException
    *          The configuration has a configuration issue
    */
   private void getServerPort()
      throws ConfigException
   {
      // No range check is made; any integer parses, including negative values or values above
      // 65535.
      String serverPortStr = props.getProperty("ServerPort", String.valueOf(8080));
      
      try
      {
         serverPort = Integer.parseInt(serverPortStr);
      }
      catch (NumberFormatException ex)
      {
         throw new ConfigException(
               50001,
               "ServerPort", serverPortStr);
      }
   }
   
   /**
    * Initialize all of the servlets that are to run with this server.
    * Note that if there are no Producer names indicated in the
    * configuration file, then a single servlet without a Producer name is launched.
    * 
    * @param handlerCollection
    *          The collection of handlers for the server.
    * @param configFile
    *          The configuration file for the server.
    */
   private ServletHolder[] initializeServlets(
         HandlerCollection handlerCollection,
         String configFile)
   {
      /*
       * See if Producer names are indicated
       */
      String[] producerNames = null;
      // A configuration error in the Producer names is ignored, and one unnamed servlet is
      // launched as if no names were given.
      try {
         producerNames = ProducerConfig.getProducerNames(props);
      } catch (ConfigException e) {
      }
      
      /*
       * If there are names, then set them up
       */
      ServletHolder[] holders;
      if (producerNames == null)
      {
         holders = new ServletHolder[1];
         holders[0] = launchServlet(null, handlerCollection, configFile);
      } else
      {
         // Array positions match the name list; blank names leave null holders, which launchServer
         // skips.
         holders = new ServletHolder[producerNames.length];
         
         for (int ix = 0; ix < producerNames.length; ix++)
         {
            String currProducerName = producerNames[ix];
            
            if (currProducerName != null && currProducerName.length() > 0)
               holders[ix] = launchServlet(currProducerName, handlerCollection, configFile);
            else
               holders[ix] = null;
         }
      }
      
      return holders;
   }
   
   /**
    * Set up the connection used by the application server
    * 
    * @return The connection for communications to the server
    * @throws ConfigException
    *          The server has a configuration error
    */
   private Connector setupServerConn()
      throws ConfigException
   {
      Connector serverConn = null;
      
      String keyStoreFile = props.getProperty("SSLKeyStore");
      String keystorePass = props.getProperty("SSLKeyStorePassword");
      
      getServerPort();
      // Without a key store the connector is plain HTTP; when one is set, HTTPS is served on the
      // same ServerPort.
      if (keyStoreFile == null)
      {
         serverConn = new SelectChannelConnector();
      }
      else
      {
         keyStoreFile = EnvVarSubstitution.substitute(keyStoreFile);
         ProducerLogger.getMain().info(10007, keyStoreFile);
         
         SslContextFactory factory = new SslContextFactory();
         
         // Excluding every SSL protocol version leaves only TLS enabled.
         factory.addExcludeProtocols("SSL");
         factory.addExcludeProtocols("SSLv2");
         factory.addExcludeProtocols("SSLv2Hello");
         factory.addExcludeProtocols("SSLv3");
         // Jetty 7 predates TLS 1.3 and loses response data on its connections, so TLS 1.2 is the
         // newest version offered.
         factory.addExcludeProtocols("TLSv1.3");
         
         // Both the TLS_ and SSL_ spellings are listed because JSSE names some suites with either
         // prefix.
         factory.addExcludeCipherSuites("TLS_RSA_WITH_RC4_128_MD5");
         factory.addExcludeCipherSuites("SSL_RSA_WITH_RC4_128_MD5");
         factory.addExcludeCipherSuites("TLS_RSA_WITH_RC4_128_SHA");
         factory.addExcludeCipherSuites("SSL_RSA_WITH_RC4_128_SHA");
         factory.addExcludeCipherSuites("SSL_RSA_EXPORT_WITH_DES40_CBC_SHA");
         factory.addExcludeCipherSuites("SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA");
         factory.addExcludeCipherSuites("SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA");
         factory.addExcludeCipherSuites("SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA");
         factory.addExcludeCipherSuites("SSL_RSA_EXPORT_WITH_RC4_40_MD5");
         factory.addExcludeCipherSuites("SSL_DH_anon_EXPORT_WITH_RC4_40_MD5");
         factory.addExcludeCipherSuites("SSL_KRB5_EXPORT_WITH_DES_CBC_40_SHA");
         factory.addExcludeCipherSuites("SSL_KRB5_EXPORT_WITH_DES_CBC_40_MD5");
         factory.addExcludeCipherSuites("SSL_KRB5_EXPORT_WITH_RC4_40_SHA");
         factory.addExcludeCipherSuites("SSL_KRB5_EXPORT_WITH_RC4_40_MD5");
         factory.addExcludeCipherSuites("TLS_RSA_EXPORT_WITH_DES40_CBC_SHA");
         factory.addExcludeCipherSuites("TLS_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA");
         factory.addExcludeCipherSuites("TLS_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA");
         factory.addExcludeCipherSuites("TLS_DH_anon_EXPORT_WITH_DES40_CBC_SHA");
         factory.addExcludeCipherSuites("TLS_RSA_EXPORT_WITH_RC4_40_MD5");
         factory.addExcludeCipherSuites("TLS_DH_anon_EXPORT_WITH_RC4_40_MD5");
         factory.addExcludeCipherSuites("TLS_KRB5_EXPORT_WITH_DES_CBC_40_SHA");
         factory.addExcludeCipherSuites("TLS_KRB5_EXPORT_WITH_DES_CBC_40_MD5");
         factory.addExcludeCipherSuites("TLS_KRB5_EXPORT_WITH_RC4_40_SHA");
         factory.addExcludeCipherSuites("TLS_KRB5_EXPORT_WITH_RC4_40_MD5");
         
         // The DHE_RSA suites are excluded as well, for both prefixes.
         factory.addExcludeCipherSuites("TLS_DHE_RSA_WITH_AES_128_CBC_SHA");
         factory.addExcludeCipherSuites("TLS_DHE_RSA_WITH_AES_128_CBC_SHA256");
         factory.addExcludeCipherSuites("TLS_DHE_RSA_WITH_3DES_EDE_CBC_SHA");
         factory.addExcludeCipherSuites("SSL_DHE_RSA_WITH_AES_128_CBC_SHA");
         factory.addExcludeCipherSuites("SSL_DHE_RSA_WITH_AES_128_CBC_SHA256");
         factory.addExcludeCipherSuites("SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA");

         // Disables TLS renegotiation on connections.
         factory.setAllowRenegotiate(false);
         factory.setKeyStorePath(keyStoreFile);
         factory.setKeyStorePassword(keystorePass);
         // The same password opens the key store and its private key, so both must match; a null
         // value is passed through as is.
         factory.setKeyManagerPassword(keystorePass);
         
         serverConn = new SslSelectChannelConnector(factory);
      }
      
      // A cast is used because both connector classes are SelectChannelConnector subtypes.
      serverConn.setPort(serverPort);
      ((SelectChannelConnector) serverConn).setReuseAddress(true);
      
      return serverConn;
   }
   
   /**
    * Find out how the console for the server is to be set up --
    * operator console, SystemOut, or quiet (no output).
    * 
    * @return The desired quietness of the server
    * @throws ConfigException
    *    The server's configuration information has a problem
    */
   private boolean getIsQuiet()
      throws ConfigException
   {
      boolean isQuiet = false;
      
      // Only "true" or "false" are accepted, in any case; anything else is a fatal configuration
      // error.
      String quietStr = props.getProperty("QuietConsole", "false");
      if ("true".equalsIgnoreCase(quietStr))
         isQuiet = true;
      else if ("false".equalsIgnoreCase(quietStr))
         isQuiet = false;
      else
         throw new ConfigException(
               50001,
               "QuietConsole",
               quietStr);
      
      return isQuiet;
   }
   
   /**
    * Set up console communications -- the console log (dialog) window
    * or simply a logger associated with SystemOut.
    * 
    * @param isQuiet
    *   Should there be no console output, regardless of noGui?
    * @param noGui
    *   Should logging to the pseudo-console be done via a GUI window or SystemOut?
    * @param isError
    *   Is the request in response to a server error?
    */
   private void setupConsole(boolean isQuiet, boolean noGui, boolean isError)
   {
      // Without a GUI, console output goes to a ConsoleHandler; the null check stops the retry
      // from the error path from adding a second handler that would duplicate every message.
      if (noGui || GraphicsEnvironment.isHeadless())
      {
         if (!isQuiet)
         {
            if (consoleHandler == null)
            {
               consoleHandler = new ConsoleHandler();
               serverLogger.addHandler(consoleHandler);
            }
         }
      }
      else
      {
         /*
          * Create the console only when we know a console is wanted.
          */
         if (console == null)
         {
            if (isQuiet)
            {
               /*
                * A quiet console is only created on Windows, and not
                * in response to an error.
                */
               if (isError || System.getProperty("os.name").toLowerCase().indexOf("win") < 0)
                  return;
            }
            
            // A failure to set the look and feel is ignored, and the default look and feel is
            // kept.
            try
            {
               /*
                * Try to change the GUI look and feel to something common to this platform
                */
               UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            }
            catch (Exception ex)
            {
            }
            
            String title = ProducerMessage.message(10001);
            
            // A console opened for an error is never quiet.
            console = new Console(title, isError ? false : isQuiet, this);
            serverLogger.addHandler(console.getLogHandler());
         }
      }
   }
   
   /**
    * Set up the various logging that is to take place: the log file and the
    * verbosity of the various logging.
    * 
    * @param handlerCollection
    *          The collection of handlers to extend with logging information
    * @throws ConfigException
    *          There were configuration issues setting up the logging
    * @throws IOException
    *          There was some issue with the log file
    */
   private void setupLogging(HandlerCollection handlerCollection)
      throws ConfigException, IOException
   {
      /*
       * What are we supposed to do with log messages?
       */
      String logFileName = props.getProperty("LogFile");
      // Only "true" in any case appends; a missing or other value truncates the log file.
      String appendToLogFileStr = props.getProperty("AppendToLogFile");
      // The default is to overwrite an existing log file.
      boolean appendToLog = false;
      if (appendToLogFileStr != null)
         appendToLog = "true".equalsIgnoreCase(appendToLogFileStr);
      
      /*
       * Activate the desired logging, regardless of GUI console or command prompt
       */
      setLoggingVerbosity();
      
      /*
       * Handle logging to a log file
       */
      if (logFileName != null)
      {
         logFileName = EnvVarSubstitution.substitute(logFileName);
         
         // The name is treated as a java.util.logging pattern, so characters such as % in it have
         // a special meaning.
         FileHandler fileHandler =
            new FileHandler(logFileName, appendToLog);
         
         // Added after setLoggingVerbosity, so the handler gets the configured level from
         // addHandler.
         serverLogger.addHandler(fileHandler);
      }
      
      /*
       * Handle logging of requests
       */
      if (ProducerLogger.isLoggable(Verbosity.REQUEST))
      {
         RequestLogHandler logHandler = new RequestLogHandler();
         logHandler.setRequestLog(new RequestLogger());
         
         handlerCollection.addHandler(logHandler);
      }
   }
   
   /**
    * Set up the listener for shutdown requests.
    * 
    * @throws ConfigException
    *          The listener cannot be set up due to a configuration problem
    */
   private void setupShutdownListener() throws ConfigException
   {
      int shutdownListenerPort = -1;
      // The default port is 2449. A BindException is caught before IOException because it is a
      // subclass, so a busy port gets the specific port-in-use message.
      String shutdownListenerPortStr = props.getProperty("ShutdownListenerPort", String.valueOf(2449));
      try
      {
         shutdownListenerPort = Integer.parseInt(shutdownListenerPortStr);
         shutDownListener = new ServerShutdown(shutdownListenerPort, this);
         shutDownListener.start();
         ProducerLogger.getMain().info(10005, shutdownListenerPortStr);
      }
      catch (BindException ex)
      {
         throw new ConfigException(50026,
            String.valueOf(shutdownListenerPort));
      }
      catch (IOException ex)
      {
         throw new ConfigException(50004,
            ex.getLocalizedMessage());
      }
      catch (NumberFormatException ex)
      {
         throw new ConfigException(50001,
               "ShutdownListenerPort", shutdownListenerPortStr);
      }
   }
   
   /**
    * Set the activity verbosity for the server. This impacts what is logged to the logger.
    * 
    * @throws ConfigException
    *          A configuration indicates an illegal verbosity
    */
   private void setLoggingVerbosity()
      throws ConfigException
   {
      Verbosity verbosity = Verbosity.INFO;
      
      // Levels 1 to 4 map to WARNING, INFO, REQUEST and DEBUG; the default "2" is INFO, and any
      // other string is rejected.
      String loggingStr = props.getProperty("LogVerbosity", "2");
      
      if ("1".equals(loggingStr))
         verbosity = Verbosity.WARNING;
      else if ("2".equals(loggingStr))
         verbosity = Verbosity.INFO;
      else if ("3".equals(loggingStr))
         verbosity = Verbosity.REQUEST;
      else if ("4".equals(loggingStr))
         verbosity = Verbosity.DEBUG;
      else
         throw new ConfigException(50001,
               "LogVerbosity", loggingStr);
      
      // Both loggers are updated, so servlet messages and server messages are filtered at the same
      // level.
      ProducerLogger.setVerbosity(verbosity);
      serverLogger.setVerbosity(verbosity);
   }
   
   /**
    * Launch the servlet
    * @param producerName
    *          The name of the Producer handled by the servlet
    * @param handlerCollection
    *          The collection of handlers for this server
    * @param configFile
    *          The configuration file for the servlet
    */
   private ServletHolder launchServlet(
         String producerName,
         HandlerCollection handlerCollection,
         String configFile)
   {
      SAPSybaseODataServlet servlet = new SAPSybaseODataServlet();
      // Each servlet gets its own context collection, which is added to the shared handler
      // collection.
      ContextHandlerCollection contextHandlers = new ContextHandlerCollection();
      
      ServletHolder servletHolder = new ServletHolder(servlet);
      
      /*
       * Tell the new servlet where to find its configuration file
       */
      servletHolder.setInitParameter("odataConfigFile", configFile);
      if (producerName != null)
         servletHolder.setInitParameter("odataProducerName", producerName);
      
      /*
       * Create the servlet context, where all of the configuration information for the
       * servlet is located (paths).
       */
      ServletContextHandler context = new ServletContextHandler();
      
      // Each Producer is served under its own root path from the configuration, so that path
      // routes requests to the matching servlet.
      context.setContextPath(ProducerConfig.getServiceRoot(props, producerName));
      // Lets a request for the bare context path reach the servlet without a trailing slash
      // redirect.
      context.setAllowNullPathInfo(true);
      
      if (producerName != null)
         context.setDisplayName(ProducerMessage.message(10025,
               producerName));
      else
         context.setDisplayName(ProducerMessage.message(10001));
      
      context.addServlet(servletHolder, "/*");
      contextHandlers.addHandler(context);
      
      handlerCollection.addHandler(contextHandlers);
      
      return servletHolder;
   }
   
   /**
    * Shut down the server
    */
   public void shutdown()
   {
      try
      {
         // Only the flag change is synchronized, so a second caller returns right away while the
         // first one stops the server outside the lock.
         synchronized (this)
         {
            if (serverStopping)
               return;
            
            serverStopping = true;
         }
         
         ProducerLogger.getMain().info(10010);
         
         if (server != null)
            server.stop();
         
         // Closing the console after the flag is set lets the wait loop in launchServer end.
         if (console != null)
            console.close();
      }
      catch (Exception ex)
      {
         ProducerLogger.getMain().info(10006, ex.toString());
      }
   }
   
   private static void shutdownMessage(String fileName, String msg)
   {
      try
      {
         // A null or empty name means no status file is wanted; any write failure is silently
         // ignored.
         if (fileName == null || fileName.length() == 0)
            return;
         
         FileWriter fileWriter = new FileWriter(fileName);
         fileWriter.write(msg);
         fileWriter.write("\n");
         fileWriter.close();
      }
      catch (Exception ex)
      {
      }
   }
}
