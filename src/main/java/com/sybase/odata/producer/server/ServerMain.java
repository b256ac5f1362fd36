package com.sybase.odata.producer.server;

import com.sybase.odata.producer.util.ProducerMessage;

/**
 * Start an OData Producer server from the command line:
 * <code>ServerMain [-nogui] [-shutdownfile FILE] CONFIG</code>
 */
public class ServerMain
{
   /**
    * Start the server, and end the process once it has stopped.
    * 
    * @param args
    *          The command line arguments
    */
   public static void main(String[] args)
   {
      boolean noGui = false;
      String shutdownFile = null;
      String configFile = null;
      boolean badArgs = false;
      
      // Options may come in any order. A trailing -shutdownfile with no value, a second config
      // name or an unknown flag sets badArgs.
      for (int ix = 0; ix < args.length; ix++)
      {
         if ("-nogui".equals(args[ix]))
            noGui = true;
         else if ("-shutdownfile".equals(args[ix]) && ix + 1 < args.length)
            shutdownFile = args[++ix];
         else if (configFile == null && !args[ix].startsWith("-"))
            configFile = args[ix];
         else
            badArgs = true;
      }
      
      if (badArgs || configFile == null)
      {
         System.err.println(ProducerMessage.message(10011));
         System.exit(1);
      }
      
      ServerLauncher.getInstance().launchServer(configFile, noGui, shutdownFile);
      // Reached once launchServer returns, after the server has stopped. exit ends any threads
      // still running.
      System.exit(0);
   }
}
