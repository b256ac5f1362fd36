/*
 * Runs the sample OData producer's HTTP requests against a launched server process and checks the
 * raw response text. One shared server is started before all tests and stopped after them. The two
 * tests that write data or need a different configuration start and stop their own ServerProcess
 * instead. Requests return a status and body pair: index 0 holds the status code as text and index
 * 1 holds the body.
 */
package com.sybase.odata.producer.servlets;

import static com.sybase.odata.producer.util.ProducerMessage.message;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sybase.odata.producer.server.ServerProcess;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sample producer's requests, through a launched server.
 */
public class ServiceTest {
    /**
     * Shared by the tests that don't build their own server. Its port is also used to build a raw
     * URL when a request header has to be set.
     */
    private static ServerProcess sample;

    @BeforeClass
    public static void start() throws Exception {
        sample = new ServerProcess(ServerProcess.SAMPLE);
    }

    @AfterClass
    public static void stop() throws Exception {
        sample.stop();
    }

    /**
     * Checks each part on its own, so a failure names the first missing part along with the full
     * text. With no parts given, it passes.
     */
    private static void assertContains(String text, String... parts) {
        for (String part : parts) {
            assertTrue(part + " in " + text, text.contains(part));
        }
    }

    @Test
    public void servesTheModel() throws Exception {
        assertContains(sample.get("/odata/"), "<collection href=\"Customers\">", "<collection href=\"Orders\">",
                "<collection href=\"ReferralLog\">");
        assertContains(sample.get("/odata/$metadata"), "<EntityType Name=\"Customers\"><Key><PropertyRef Name=\"id\">",
                "<Property Name=\"amount\" Type=\"Edm.Decimal\" Nullable=\"false\" ConcurrencyMode=\"Fixed\">",
                "<NavigationProperty Name=\"ReferredBy\" Relationship=\"Sales.Referrals\" FromRole=\"Dependent\"",
                "<End Type=\"Sales.Orders\" Multiplicity=\"*\" Role=\"Dependent\">",
                "<PropertyRef Name=\"row\">", "<AssociationSet Name=\"CustomerOrders\"");
        // The "note" column must not appear as a quoted name anywhere in the metadata.
        assertFalse(sample.get("/odata/$metadata").contains("\"note\""));
        assertContains(sample.get("/odata/Customers"), "<d:name>Ada</d:name>", "<d:name>Grace</d:name>",
                "<d:city m:null=\"true\"></d:city>");
        assertContains(sample.get("/odata/ReferralLog?$format=json"), "\"row\" : \"2\", \"referrer\" : 1, \"referred\" : 3");
        // Opens a raw connection so the Accept header, rather than $format, selects JSON.
        HttpURLConnection json = (HttpURLConnection) new URL("http://127.0.0.1:" + sample.port + "/odata/Customers(2)")
                .openConnection();
        json.setRequestProperty("Accept", "application/json");
        assertContains(ServerProcess.response(json)[1], "\"name\" : \"Grace\"", "\"city\" : \"Arlington\"");
        assertContains(sample.get("/odata/Customers(2)/city"), "<d:city xmlns:", ">Arlington</d:city>");
        // $value returns the bare property text with no XML wrapper.
        assertEquals("Arlington", sample.get("/odata/Customers(2)/city/$value"));

        // Customer 1 owns orders 10 and 11. Order 12 belongs to Grace, as the next check confirms.
        String orders = sample.get("/odata/Customers(1)/Orders?$format=json");
        assertContains(orders, "Orders(10)", "Orders(11)");
        assertFalse(orders.contains("Orders(12)"));
        assertContains(sample.get("/odata/Orders(12)/Customer?$format=json"), "\"name\" : \"Grace\"");
        // Ada's Referred list holds Grace and Edsger but not Ada herself.
        String referred = sample.get("/odata/Customers(1)/Referred?$format=json");
        assertContains(referred, "\"name\" : \"Grace\"", "\"name\" : \"Edsger\"");
        assertFalse(referred.contains("Ada"));
        assertContains(sample.get("/odata/Customers(3)/ReferredBy"), "<d:name>Ada</d:name>");

        // The error message carries the path without the "/odata" service root.
        String[] missing = sample.request("GET", "/odata/Customers(9)", null);
        assertEquals("404", missing[0]);
        assertContains(missing[1], "<error", message(30001, "/Customers(9)"));
        assertEquals("404", sample.request("GET", "/odata/Nothing", null)[0]);
    }

    @Test
    public void callsTheServiceOperation() throws Exception {
        assertContains(sample.get("/odata/$metadata"), "<FunctionImport Name=\"OrdersOver\" "
                + "ReturnType=\"Collection(Sales.OrdersOverResult)\" m:HttpMethod=\"GET\">"
                + "<Parameter Name=\"P1\" Type=\"Edm.Decimal\" Mode=\"In\">");
        // P1=50 keeps orders 11 and 12 but drops 10, whose amount is 25.50 in the sample data.
        // P1=100.5M, a decimal literal with the M suffix, keeps 11 but drops 12. So order 12's
        // amount lies above 50 and at or below 100.5.
        String over50 = sample.get("/odata/OrdersOver?P1=50&$format=json");
        assertContains(over50, "\"id\" : 11", "\"id\" : 12");
        assertFalse(over50.contains("\"id\" : 10"));
        String over100 = sample.get("/odata/OrdersOver?P1=100.5M");
        assertContains(over100, "<d:id m:type=\"Edm.Int32\">11</d:id>");
        assertFalse(over100.contains(">12<"));
        // The function import is declared with HttpMethod GET, so a POST gets 405.
        assertEquals("405", sample.request("POST", "/odata/OrdersOver?P1=1", "")[0]);
    }

    @Test
    public void updatesAPropertyThroughItsValue() throws Exception {
        // Its own server, so these writes go through a separate process rather than the shared
        // one.
        ServerProcess server = new ServerProcess(ServerProcess.SAMPLE);
        // A successful PUT to $value answers 204 with an empty body.
        assertArrayEquals(new String[] {"204", ""}, server.request("PUT", "/odata/Customers(3)/name/$value", "Edsger W."));
        assertEquals("Edsger W.", server.get("/odata/Customers(3)/name/$value"));
        assertEquals("204", server.request("PUT", "/odata/Orders(12)/customer_id/$value", "3")[0]);
        assertEquals("3", server.get("/odata/Orders(12)/customer_id/$value"));
        // The text "null" clears the property, which then reads back as m:null.
        assertEquals("204", server.request("PUT", "/odata/Customers(2)/city/$value", "null")[0]);
        assertContains(server.get("/odata/Customers(2)/city"), "m:null=\"true\"");

        // "abc" can't be read as Edm.Int32, so the request gets 400 and the earlier value 3 stays
        // unchanged.
        String[] bad = server.request("PUT", "/odata/Orders(12)/customer_id/$value", "abc");
        assertEquals("400", bad[0]);
        assertContains(bad[1], message(30069, "customer_id", "Edm.Int32"));
        assertEquals("3", server.get("/odata/Orders(12)/customer_id/$value"));
        assertEquals("404", server.request("PUT", "/odata/Orders(99)/customer_id/$value", "1")[0]);
        // stop() is expected to report true.
        assertTrue(server.stop());
    }

    @Test
    public void eachProducerServesItsOwnModel() throws Exception {
        // A one-line model that exposes the sales.orders table as entity set "Sales" under
        // namespace Other.
        File other = File.createTempFile("other", ".osdl");
        Files.write(other.toPath(), Collections.singletonList("service namespace \"Other\" { \"sales\".\"orders\" as \"Sales\"; }"));
        // Two producers, each with its own in-memory H2 database loaded from the same script. A
        // sets no ServiceRoot and is served at /A/, while B is served at /other.
        ServerProcess server = new ServerProcess("Producers = A, B", "A.Model = sample/sample.osdl",
                "A.DbConnectionString = jdbc:h2:mem:a;INIT=RUNSCRIPT FROM 'sample/sample.sql'",
                "B.Model = " + other, "B.ServiceRoot = /other",
                "B.DbConnectionString = jdbc:h2:mem:b;INIT=RUNSCRIPT FROM 'sample/sample.sql'");
        assertContains(server.get("/A/"), "<collection href=\"Customers\">");
        assertFalse(server.get("/A/").contains("\"Sales\""));
        assertContains(server.get("/other/"), "<collection href=\"Sales\">");
        assertFalse(server.get("/other/").contains("Customers"));
        // The decimal amount keeps its two-digit scale, 25.50.
        assertContains(server.get("/other/Sales(10)/amount/$value"), "25.50");
        assertTrue(server.stop());
    }
}
