package com.sybase.odata.producer.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

/**
 * Listen on the local shutdown port; a connection to it shuts the server down.
 */
class ServerShutdown extends Thread
{
   /** The socket listening for the shutdown request */
   private ServerSocket     serverSocket;
   
   /** The launcher of the server to shut down */
   private ServerLauncher   launcher;
   
   /**
    * Bind the shutdown port on 127.0.0.1.
    * 
    * @param port
    *          The port to listen on
    * @param launcher
    *          The launcher of the server to shut down
    * @throws IOException
    *          The port cannot be bound; a BindException when it is in use
    */
   ServerShutdown(int port, ServerLauncher launcher)
      throws IOException
   {
      super("ServerShutdown");
      // A daemon, so the waiting thread never keeps the JVM alive.
      setDaemon(true);
      this.launcher = launcher;
      serverSocket = new ServerSocket();
      // Bound to the loopback address, so only this host can connect.
      serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
   }
   
   /**
    * Wait for a connection, then shut the server down.
    */
   public void run()
   {
      try
      {
         // Any connection counts, and nothing is read from it.
         serverSocket.accept().close();
         serverSocket.close();
      }
      catch (IOException ex)
      {
         // If the socket is closed or fails, the thread ends without shutting the server down.
         return;
      }
      launcher.shutdown();
   }
}
