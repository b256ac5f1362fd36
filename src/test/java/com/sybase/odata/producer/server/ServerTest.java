/*
 * Runs the server in separate processes through ServerProcess and checks its startup messages and
 * shutdown, its end status after a bad option, a busy port or a missing model, its log file, and
 * HTTPS with a keystore made by keytool.
 */
package com.sybase.odata.producer.server;

import static com.sybase.odata.producer.util.ProducerMessage.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.Test;

public class ServerTest {
    @Test
    public void startsLogsAndStopsThroughTheShutdownPort() throws Exception {
        ServerProcess server = new ServerProcess(ServerProcess.SAMPLE);
        String console = server.console();
        // The console must hold each startup message formatted with what the server was given: the
        // configuration path, the shutdown port and the server port.
        assertTrue(console, console.contains(message(10030, "16.0.0.2234", "")));
        assertTrue(console.contains(message(10002, server.config.getPath())));
        assertTrue(console.contains(message(10005, String.valueOf(server.shutdownPort))));
        assertTrue(console.contains(message(10009, String.valueOf(server.port))));
        assertTrue(server.stop());
        assertEquals("Normal\n", server.status());
    }

    @Test
    public void startupErrorsAreLoggedAndEndTheProcess() throws Exception {
        // A rejected option ends the process, and the status file holds message 50001 with the
        // option and its value, followed by a newline.
        ServerProcess badOption = new ServerProcess("LogVerbosity = 7");
        assertTrue(badOption.ended());
        assertEquals(message(50001, "LogVerbosity", "7") + "\n", badOption.status());
        assertTrue(badOption.console().contains(message(50020)));

        // The socket stays bound until the try block ends, so the server can't bind that port; the
        // later ServerPort line overrides the free one.
        try (ServerSocket busy = new ServerSocket()) {
            busy.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
            ServerProcess busyPort = new ServerProcess("ServerPort = " + busy.getLocalPort());
            assertTrue(busyPort.ended());
            assertEquals(message(50026, String.valueOf(busy.getLocalPort())) + "\n", busyPort.status());
        }

        ServerProcess noModel = new ServerProcess("Model = missing.osdl", "DbConnectionString = jdbc:h2:mem:x");
        assertTrue(noModel.ended());
        // The status text names the missing model file.
        assertTrue(noModel.status().contains("missing.osdl"));
        assertTrue(noModel.console().contains(message(50020)));
    }

    @Test
    public void logFileHoldsTheConsoleLinesAndOneLinePerRequest() throws Exception {
        File logFile = File.createTempFile("producer", ".log");
        ServerProcess server = new ServerProcess(ServerProcess.SAMPLE[0], ServerProcess.SAMPLE[1],
                "LogFile = " + logFile, "LogVerbosity = 3");
        server.get("/odata/");
        assertTrue(server.stop());
        String log = ServerProcess.read(logFile);
        // The log file must equal the console output and contain the line for the one GET,
        // formatted with client address, method, path and status 200.
        assertEquals(server.console(), log);
        assertTrue(log, log.contains(message(10012, "127.0.0.1", "GET", "/odata/", "200")));
    }

    @Test
    public void answersHttpsWithAKeyStore() throws Exception {
        // Naming the keystore after a free port number makes a clash in the working directory
        // unlikely; the file is deleted when the JVM exits.
        File keyStore = new File(ServerProcess.freePort() + ".jks");
        keyStore.deleteOnExit();
        // keytool makes an RSA key pair with a self-signed certificate for CN=localhost; inheritIO
        // sends its output to the test's own.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", keyStore.getPath(), "-storepass", "secret", "-keypass", "secret", "-alias", "server",
                "-keyalg", "RSA", "-dname", "CN=localhost").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        ServerProcess server = new ServerProcess(ServerProcess.SAMPLE[0], ServerProcess.SAMPLE[1],
                "SSLKeyStore = " + keyStore, "SSLKeyStorePassword = secret");

        SSLContext trustAll = SSLContext.getInstance("TLS");
        // Check methods that throw nothing accept any certificate chain, so the self-signed one
        // passes.
        trustAll.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://127.0.0.1:" + server.port
                + "/odata/Customers(1)/name/$value").openConnection();
        connection.setSSLSocketFactory(trustAll.getSocketFactory());
        connection.setHostnameVerifier((host, session) -> true);
        // The same server port answers HTTPS and returns the sample customer's name as the raw
        // value.
        assertEquals("Ada", ServerProcess.response(connection)[1]);
        assertTrue(server.stop());
    }
}
