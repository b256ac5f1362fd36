/*
 * Starts the server as a separate Java process on free ports, waits for it to listen, and lets
 * tests read its console and status files, send HTTP requests and stop it. Field initializers run
 * before the constructor body, so the ports and directory exist when the configuration is written;
 * afterwards callers use request, get, stop or ended, and may read console or status at any time.
 */
package com.sybase.odata.producer.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A server started by ServerMain in a process of its own, with a configuration of free ports and
 * the options given, its console output in a file.
 */
public class ServerProcess {
    /** The options of the sample producer. */
    public static final String[] SAMPLE = {"Model = sample/sample.osdl",
        "DbConnectionString = jdbc:h2:mem:sample;INIT=RUNSCRIPT FROM 'sample/sample.sql'"};

    public final int port = freePort();
    public final int shutdownPort = freePort();
    public final File dir = Files.createTempDirectory("producer").toFile();
    public final File config = new File(dir, "test.conf");
    private final File console = new File(dir, "console.log");
    private final File status = new File(dir, "status");
    private final Process process;

    /**
     * Starts the server and waits until it listens or has ended.
     */
    public ServerProcess(String... options) throws IOException, InterruptedException {
        // Port lines come first and options follow; Properties.load keeps the last value of a
        // repeated key, so an option can override a port.
        List<String> lines = new ArrayList<String>(Arrays.asList("ServerPort = " + port,
                "ShutdownListenerPort = " + shutdownPort));
        lines.addAll(Arrays.asList(options));
        Files.write(config.toPath(), lines);
        // The child uses this JVM's java binary and class path, runs without the console window
        // and writes its end status to the status file; error output is merged into the console
        // file.
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), ServerMain.class.getName(), "-nogui",
                "-shutdownfile", status.getPath(), config.getPath())
                .redirectErrorStream(true).redirectOutput(console).start();
        long end = System.currentTimeMillis() + 60000;
        // Polls every 100 ms until the console shows the listening text, the process dies or 60
        // seconds pass; a server that failed to start leaves an ended process rather than an
        // exception.
        while (process.isAlive() && !console().contains("listening on port") && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
    }

    public static int freePort() throws IOException {
        // Port 0 makes the system pick a free port, released on close so the server can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public String console() throws IOException {
        return read(console);
    }

    public String status() throws IOException {
        return read(status);
    }

    public static String read(File file) throws IOException {
        // A missing file reads as the empty string, so status is empty until the server has
        // written it.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    /**
     * @return whether the process ended by itself
     */
    public boolean ended() throws InterruptedException {
        // Waits at most 60 seconds and returns false if the process is still running, without
        // killing it.
        return process.waitFor(60, TimeUnit.SECONDS);
    }

    /**
     * Asks the server to stop through its shutdown port.
     *
     * @return whether the process then ended
     */
    public boolean stop() throws IOException, InterruptedException {
        // Opening and closing a connection is the whole shutdown request; no data is sent.
        new Socket("127.0.0.1", shutdownPort).close();
        return ended();
    }

    /**
     * Sends a request to the server.
     *
     * @return the response's status and body
     */
    public String[] request(String method, String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        connection.setRequestMethod(method);
        // Output is switched on only when there is a body to send.
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return response(connection);
    }

    public static String[] response(HttpURLConnection connection) throws IOException {
        int code = connection.getResponseCode();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Codes of 400 and up carry their body in the error stream, which may be null;
        // try-with-resources skips closing a null resource and the loop then reads nothing.
        try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            int ch;
            while (in != null && (ch = in.read()) != -1) {
                body.write(ch);
            }
        }
        // The body is decoded as UTF-8 and paired with the status code as text.
        return new String[] {String.valueOf(code), body.toString("UTF-8")};
    }

    public String get(String path) throws IOException {
        return request("GET", path, null)[1];
    }
}
