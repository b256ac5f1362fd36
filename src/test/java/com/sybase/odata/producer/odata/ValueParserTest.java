/*
 * Checks that ValueParser.parseSimple turns the text body of a request into the Java value of each
 * Edm type, and that bad text or an unknown type fails with a formatted ODataException. Each case
 * goes through parse, which wraps the text in a fake request built by body and reads back the
 * parsed value.
 */
package com.sybase.odata.producer.odata;

import static com.sybase.odata.producer.util.ProducerMessage.message;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.sybase.odata.producer.util.RequestWrapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.junit.Test;
import org.odata4j.core.Guid;
import org.odata4j.core.UnsignedByte;

public class ValueParserTest {
    /** A request whose body is the text. */
    private static RequestWrapper body(final String text) {
        // getBytes uses the platform charset, so the content length is a byte count; for "\1\2\3"
        // that is three bytes, 1, 2 and 3.
        final byte[] bytes = text.getBytes();
        // A dynamic proxy answers every HttpServletRequest method through one handler, so only the
        // calls the parser makes need real answers.
        return new RequestWrapper((HttpServletRequest) Proxy.newProxyInstance(ValueParserTest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
                    if ("getContentLength".equals(method.getName())) {
                        return bytes.length;
                    } else if ("getReader".equals(method.getName())) {
                        return new BufferedReader(new StringReader(text));
                    }
                    // Every other method gets a new stream over the same bytes, so each call reads
                    // the body from its first byte.
                    final ByteArrayInputStream in = new ByteArrayInputStream(bytes);
                    return new ServletInputStream() {
                        public int read() {
                            return in.read();
                        }
                    };
                }));
    }

    /**
     * The parameter name "p" is the one the expected error messages name.
     */
    private static Object parse(String type, String text) throws ODataException {
        return ValueParser.getInstance().parseSimple("p", type, body(text)).getValue();
    }

    @Test
    public void parsesEachEdmType() throws Exception {
        Object[][] cases = {
            {"Edm.String", "a b", "a b"},
            {"Edm.Boolean", "true", true},
            {"Edm.Byte", "200", UnsignedByte.valueOf(200)},
            {"Edm.SByte", "-5", (byte) -5},
            {"Edm.Int16", "-300", (short) -300},
            {"Edm.Int32", "70000", 70000},
            {"Edm.Int64", "5000000000", 5000000000L},
            {"Edm.Guid", "0f8fad5b-d9cb-469f-a165-70867728950e", Guid.fromString("0f8fad5b-d9cb-469f-a165-70867728950e")},
            {"Edm.Decimal", "-12.50", new BigDecimal("-12.50")},
            {"Edm.Single", "-INF", Float.NEGATIVE_INFINITY},
            {"Edm.Double", "1.5E10", 1.5E10},
            {"Edm.Double", "NaN", Double.NaN},
            {"Edm.DateTime", "2015-06-30T12:30:15", new LocalDateTime(2015, 6, 30, 12, 30, 15)},
            {"Edm.Time", "PT12H30M", new LocalTime(12, 30)},
            {"Edm.DateTimeOffset", "2015-06-30T12:30:00Z", new DateTime(2015, 6, 30, 12, 30, 0, 0, DateTimeZone.UTC)},
        };
        for (Object[] testCase : cases) {
            Object value = parse((String) testCase[0], (String) testCase[1]);
            // A parsed DateTime may carry another zone, and Joda's equals compares the zone too,
            // so it is moved to UTC before comparing; boxed Double.equals counts NaN equal to NaN,
            // so the NaN case passes.
            assertEquals((String) testCase[0], testCase[2], value instanceof DateTime
                    ? ((DateTime) value).withZone(DateTimeZone.UTC) : value);
        }
        // Arrays are compared element by element, since an array's own equals is identity.
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) parse("Edm.Binary", "\1\2\3"));
        // The text null yields a null value, not an error.
        assertNull(parse("Edm.Int32", "null"));
    }

    @Test
    public void badTextsAndUnknownTypesAreODataExceptions() throws Exception {
        // Each row holds a type, a text and the expected message: 30069 names the parameter and
        // the type, while an unknown type gives 30096 wrapping 30097 with the type name.
        String[][] cases = {
            {"Edm.Int32", "abc", message(30069, "p", "Edm.Int32")},
            {"Edm.Time", "12:30", message(30069, "p", "Edm.Time")},
            {"Edm.Boolean", "yes", message(30069, "p", "Edm.Boolean")},
            {"Edm.Nothing", "1", message(30096, "p", message(30097, "Edm.Nothing"))},
        };
        for (String[] testCase : cases) {
            try {
                parse(testCase[0], testCase[1]);
                fail(testCase[1]);
            } catch (ODataException ex) {
                assertEquals(testCase[2], ex.getMessage());
            }
        }
    }
}
