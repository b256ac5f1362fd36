package com.sybase.odata.producer.server;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The console window of the server, showing its log. Closing it shuts the server down.
 */
class Console
{
   /** The window */
   private JFrame    frame;
   
   /** The log text shown in the window */
   private JTextArea text;
   
   /**
    * Create and show the console window.
    * 
    * @param title
    *          The window title
    * @param iconified
    *          Should the window start iconified?
    * @param launcher
    *          The launcher whose server is shut down when the window is closed
    */
   Console(String title, boolean iconified, final ServerLauncher launcher)
   {
      text = new JTextArea(25, 100);
      text.setEditable(false);
      
      frame = new JFrame(title);
      // Closing is left to the listener, which shuts the server down instead of only hiding the
      // window.
      frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
      frame.getContentPane().add(new JScrollPane(text));
      frame.pack();
      if (iconified)
         frame.setExtendedState(Frame.ICONIFIED);
      
      frame.addWindowListener(new WindowAdapter()
      {
         public void windowClosing(WindowEvent event)
         {
            // Stopping the server waits for requests in progress, so it is not done on the
            // event thread.
            new Thread()
            {
               public void run()
               {
                  launcher.shutdown();
               }
            }.start();
         }
      });
      frame.setVisible(true);
   }
   
   /**
    * Get a logging handler that shows its records in the window.
    * 
    * @return The handler
    */
   Handler getLogHandler()
   {
      return new Handler()
      {
         public void publish(final LogRecord record)
         {
            // Applies the handler's level and filter.
            if (!isLoggable(record))
               return;
            
            // Formatting happens on the logging thread; only the append is passed to the event
            // thread, where Swing components are touched. A formatter must be set first, since
            // Handler starts with none.
            final String line = getFormatter().format(record);
            SwingUtilities.invokeLater(new Runnable()
            {
               public void run()
               {
                  text.append(line);
               }
            });
         }
         
         public void flush()
         {
         }
         
         public void close()
         {
         }
      };
   }
   
   /**
    * Close the window.
    */
   void close()
   {
      // dispose does not fire windowClosing, so closing the window from code doesn't start another
      // shutdown.
      frame.dispose();
   }
}
