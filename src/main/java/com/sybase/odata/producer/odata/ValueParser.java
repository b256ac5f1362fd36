/*
 * Turns the raw body of a request into one typed OData property. It resolves the EDM type name,
 * reads binary content as bytes from the input stream and everything else as text from the reader,
 * then dispatches to a parse method for that type. The seven patterns built in the static block
 * are compiled once and passed to the superclass constructor. One instance is created lazily and
 * shared through getInstance. Every failure is reported as an ODataException carrying a message
 * code.
 */
package com.sybase.odata.producer.odata;

import com.sybase.odata.producer.metadata.EdmType;
import com.sybase.odata.producer.metadata.MetadataException;
import com.sybase.odata.producer.util.RequestWrapper;
import com.sybase.odata.producer.util.UnresolvedException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.regex.Pattern;

import org.odata4j.core.OProperties;
import org.odata4j.core.OProperty;

public class ValueParser extends TypeParser {
    /**
     * These blank finals are assigned in the static block at the end of the class, which runs
     * during class initialisation, before getInstance can call the constructor that compiles them.
     */
    private static final String SINGLE_REG_EX;
    private static final String DOUBLE_REG_EX;
    private static final String DECIMAL_REG_EX;
    private static final String GUID_REG_EX;
    private static final String TIME_REG_EX;
    private static final String DATETIME_REG_EX;
    private static final String DATETIME_OFFSET_REG_EX;

    /**
     * Volatile, so a thread that sees a non-null value in the unlocked first check also sees a
     * fully constructed parser.
     */
    private static volatile ValueParser parser = null;

    private ValueParser() {
        super(Pattern.compile(GUID_REG_EX),
              Pattern.compile(DECIMAL_REG_EX),
              Pattern.compile(SINGLE_REG_EX),
              Pattern.compile(DOUBLE_REG_EX),
              Pattern.compile(TIME_REG_EX),
              Pattern.compile(DATETIME_REG_EX),
              Pattern.compile(DATETIME_OFFSET_REG_EX));
    }

    /**
     * Returns singleton of ValueParser
     * @return always returns the same instance
     */
    public static ValueParser getInstance() {
        // The first check skips locking once the instance exists; the second check, under the
        // class lock, stops two racing threads from each building a parser.
        if (parser == null) {
            synchronized (ValueParser.class) {
                if (parser == null) {
                    parser = new ValueParser();
                }
            }
        }
        return parser;
    }

    /**
     * Parse simple OData data types such as Edm.Int32, Edm.String ...
     *
     * @param propName - property name
     * @param propType - property type for example "Edm.Binary", "Edm.String".
     * @param reqWrapper - reqWrapper which is used to retrieve request content
     * @return OProperty
     * @throws com.sybase.odata.producer.odata.ODataException - data validation exception
     */
    public OProperty<?> parseSimple(String propName, String propType, RequestWrapper reqWrapper)
            throws ODataException {
        Reader reader;
        int len;
        String str = null;
        EdmType edmType;
        OProperty<?> oProp = null;
        // A negative length means the size is unknown, and the text loop below then reads until
        // end of stream.
        len = reqWrapper.getContentLength();
        try {
            try {
                // An unknown type name becomes code 30096, carrying the property name and the
                // metadata error's message.
                edmType = EdmType.typeFromName(propType);
            } catch (MetadataException me) {
                throw new ODataException(30096, propName, me.getMessage());
            }
            // Binary content is taken from the byte stream, so no character decoding is applied
            // and the declared length is not consulted.
            if (edmType == EdmType.EDM_BINARY) {
                oProp = parseBinary(propName, reqWrapper.getInputStream());
            } else {
                StringBuilder content = new StringBuilder();
                char[] chunk = new char[4096];
                reader = reqWrapper.getReader();
                int count;
                // With a known length, each read asks for at most the characters still missing, so
                // reading stops at the declared size; e.g. len 5000 reads 4096, then min(4096,
                // 904) = 904, after which content.length() equals len and the loop ends.
                while ((len < 0 || content.length() < len)
                        && (count = reader.read(chunk, 0, len < 0 ? chunk.length
                                : Math.min(chunk.length, len - content.length()))) != -1) {
                    content.append(chunk, 0, count);
                }
                str = content.toString();
                // The literal text null becomes a null value, so for example Int64 yields an int64
                // property holding null rather than a parse error.
                if ("null".equals(str)) {
                    str = null;
                }

                // A type with no case here leaves oProp null, and that null is what the method
                // returns.
                switch (edmType) {

                    case EDM_STRING:
                        oProp = parseString(propName, str);
                        break;
                    case EDM_BOOLEAN:
                        oProp = parseBoolean(propName, str);
                        break;
                    case EDM_BYTE:
                        oProp = parseByte(propName, str);
                        break;
                    case EDM_SBYTE:
                    case EDM_BOOLEAN_BYTE:
                        oProp = parseSByte(propName, str);
                        break;
                    case EDM_INT16:
                        oProp = parseInt16(propName, str);
                        break;
                    case EDM_INT32:
                        oProp = parseInt32(propName, str);
                        break;
                    case EDM_INT64:
                        oProp = parseInt64(propName, str);
                        break;
                    case EDM_GUID:
                        oProp = parseGuid(propName, str);
                        break;
                    case EDM_DECIMAL:
                        oProp = parseDecimal(propName, str);
                        break;
                    case EDM_SINGLE:
                        oProp = parseSingle(propName, str);
                        break;
                    case EDM_DOUBLE:
                        oProp = parseDouble(propName, str);
                        break;
                    case EDM_DATETIME:
                        oProp = parseDatetime(propName, str);
                        break;
                    case EDM_TIME:
                        oProp = parseTime(propName, str);
                        break;
                    case EDM_DATETIME_OFFSET:
                        oProp = parseDatetimeOffset(propName, str);
                        break;
                    default:
                        break;
                }
            }
        } catch (IOException ie) {
            throw new ODataException(30098);
        } catch (ODataException ode) {
            // Rethrown unchanged so the specific code set by the type lookup or a parse method is
            // not replaced by the generic 30069 below.
            throw ode;
        } catch (UnresolvedException ue) {
            throw new ODataException(30069, propName, propType);
        } catch (RuntimeException re) {
            // Runtime failures such as NumberFormatException from Long.parseLong are reported as
            // code 30069 with the property name and type.
            throw new ODataException(30069, propName, propType);
        }

        return oProp;
    }

    /**
     * Null passes through as a null-valued int64; text that is not a decimal long, e.g.
     * 9223372036854775808, throws NumberFormatException, which parseSimple maps to 30069.
     */
    private OProperty<Long> parseInt64(String propName, String propValueAsStr) throws UnresolvedException {
        Long val = null;
        if (propValueAsStr != null) {
            val = Long.parseLong(propValueAsStr);
        }
        return OProperties.int64(propName, val);
    }

    /**
     * Copies the stream one byte at a time until end of stream, so the whole remaining body
     * becomes the property's value.
     */
    private OProperty<byte[]> parseBinary(String name, InputStream stream) throws IOException {
        int ch;
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        while ((ch = stream.read()) != -1) {
            blob.write(ch);
        }
        return OProperties.binary(name, blob.toByteArray());
    }

    /**
     * No validation is done: any text, including null, becomes the string value as is.
     */
    private OProperty<String> parseString(String propName, String propStrVal)
            throws UnresolvedException {
        return OProperties.string(propName, propStrVal);
    }

    static {
        // Accepts INF, -INF, NaN, an optionally negative integer of 1 to 8 digits, any dotted
        // number, or a one-digit mantissa with up to 8 fraction digits and a 1 or 2 digit
        // exponent; e.g. 1.5E10 matches, while 123456789 does not.
        SINGLE_REG_EX =
            "^((-INF)|(INF)|(NaN)|(-?(([0-9]{1,8})|([0-9]*\\.[0-9]*)|([0-9]\\.[0-9]{1,8}[eE][+-]?[0-9]{1,2}))))$";
        // Same shape as the single pattern, widened to 17 integer digits, 16 fraction digits and a
        // 3-digit exponent.
        DOUBLE_REG_EX =
            "^((-INF)|(INF)|(NaN)|(-?(([0-9]{1,17})|([0-9]*\\.[0-9]*)|([0-9]\\.[0-9]{1,16}[eE][+-]?[0-9]{1,3}))))$";
        // Up to 29 digits on each side of an optional point, with an optional leading minus and no
        // exponent.
        DECIMAL_REG_EX = "^(-?[0-9]{1,29}(\\.[0-9]{1,29})?)$";
        GUID_REG_EX =
            "^([0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12})$";
        // An ISO 8601 style duration with optional minus and optional year, month and day parts; a
        // time part must start with hours, minutes or seconds, e.g. PT1H30M or -P2DT0.5S.
        TIME_REG_EX =
            "^(-?P([0-9]+Y)?([0-9]+M)?([0-9]+D)?((T[0-9]+H([0-9]+M)?([0-9]+(\\.[0-9]+)?S)?)|(T[0-9]+M([0-9]+(\\.[0-9]+)?S)?)|(T[0-9]+(\\.[0-9]+)?S))?)$";
        DATETIME_REG_EX =
            "^([0-9]{4}\\-((0[1-9])|(1[012]))\\-((0[1-9])|([12][0-9])|(3[01]))T(([01][0-9])|(2[0-4])):((0[0-9])|([1-5][0-9])|(60))(:((0[0-9])|([1-5][0-9])|(6[01]))(\\.[0-9]{1,7})?)?)$";
        // Identical to the datetime pattern except that a trailing +hh:mm, -hh:mm or Z zone is
        // required.
        DATETIME_OFFSET_REG_EX =
            "^([0-9]{4}\\-((0[1-9])|(1[012]))\\-((0[1-9])|([12][0-9])|(3[01]))T(([01][0-9])|(2[0-4])):((0[0-9])|([1-5][0-9])|(60))(:((0[0-9])|([1-5][0-9])|(6[01]))(\\.[0-9]{1,7})?)?(((\\+|\\-)[0-9]{2}:[0-9]{2})|Z))$";
    }
}
