/*
 * Runs the server in this JVM through ServerLauncher with its console window, waits until the
 * window's text area shows message 10009 for the chosen port, then closes the window and checks
 * that the launcher thread ends and writes a normal status.
 */
package com.sybase.odata.producer.server;

import static com.sybase.odata.producer.util.ProducerMessage.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JTextArea;

import org.junit.Assume;
import org.junit.Test;

/**
 * The console window, in this test's own JVM: the launcher is a one-shot singleton.
 */
public class ConsoleTest {
    @Test
    public void showsTheLogAndClosingItStopsTheServer() throws Exception {
        // Without a display no window can open, so the test is skipped rather than failed.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        File dir = Files.createTempDirectory("console").toFile();
        File config = new File(dir, "console.conf");
        int port = ServerProcess.freePort();
        Files.write(config.toPath(), Arrays.asList(ServerProcess.SAMPLE[0], ServerProcess.SAMPLE[1],
                "ServerPort = " + port, "ShutdownListenerPort = " + ServerProcess.freePort()));
        File status = new File(dir, "status");
        // launchServer runs on a separate thread, joined only after the window closes, so this
        // thread is free to poll the window meanwhile.
        Thread launch = new Thread(() -> ServerLauncher.getInstance().launchServer(config.getPath(), false,
                status.getPath()));
        launch.start();

        String listening = message(10009, String.valueOf(port));
        JTextArea text = null;
        // Polls every 100 ms for at most 600 tries, about 60 seconds, keeping the first text area
        // found in any frame and stopping once it holds the message.
        for (int tries = 0; tries < 600 && (text == null || !text.getText().contains(listening)); tries++) {
            Thread.sleep(100);
            for (Frame frame : Frame.getFrames()) {
                text = text != null ? text : findText(frame);
            }
        }
        assertNotNull(text);
        assertTrue(text.getText(), text.getText().contains(listening));

        // The console window is taken to be the first frame, and the closing event acts as the
        // user closing it.
        Frame window = Frame.getFrames()[0];
        window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
        launch.join(60000);
        assertFalse(launch.isAlive());
        assertEquals("Normal\n", ServerProcess.read(status));
    }

    /**
     * Depth-first search of the component tree, returning the first JTextArea met, or null.
     */
    private static JTextArea findText(Component component) {
        if (component instanceof JTextArea) {
            return (JTextArea) component;
        }
        for (Component child : component instanceof Container ? ((Container) component).getComponents()
                : new Component[0]) {
            JTextArea text = findText(child);
            if (text != null) {
                return text;
            }
        }
        return null;
    }
}
