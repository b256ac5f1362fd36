/*
 * Turns the text of a simple OData value into an OProperty, and leaves the conversion itself to
 * odata4j's OProperties.parseSimple. For guid, decimal, single, double, time, datetime and
 * datetime-offset, the text must first match the pattern for its type. Boolean, byte, sbyte, int16
 * and int32 texts go straight to parseSimple. The constructor is protected, so the patterns come
 * from a subclass or from a class in this package. For single and double, the OData spellings of
 * infinity are rewritten after the pattern check, so the pattern sees the OData form and the Java
 * parse sees Java's.
 */
package com.sybase.odata.producer.odata;

import java.util.regex.Pattern;

import org.odata4j.core.OProperties;
import org.odata4j.core.OProperty;
import org.odata4j.edm.EdmSimpleType;

/**
 * Parses the text of a simple property value into an OProperty of its Edm type. A null text gives
 * a null value; a text that doesn't fit the type throws an IllegalArgumentException (a
 * NumberFormatException for numbers).
 */
public class TypeParser {
    /**
     * Each pattern must match the whole text, because check uses matches() and not find(); the
     * patterns therefore need no ^ or $ anchors.
     */
    private final Pattern guidPattern;
    private final Pattern decimalPattern;
    private final Pattern singlePattern;
    private final Pattern doublePattern;
    private final Pattern timePattern;
    private final Pattern datetimePattern;
    private final Pattern datetimeOffsetPattern;

    protected TypeParser(Pattern guidPattern, Pattern decimalPattern, Pattern singlePattern,
            Pattern doublePattern, Pattern timePattern, Pattern datetimePattern,
            Pattern datetimeOffsetPattern) {
        this.guidPattern = guidPattern;
        this.decimalPattern = decimalPattern;
        this.singlePattern = singlePattern;
        this.doublePattern = doublePattern;
        this.timePattern = timePattern;
        this.datetimePattern = datetimePattern;
        this.datetimeOffsetPattern = datetimeOffsetPattern;
    }

    /**
     * No pattern is applied to this type, so any text that parseSimple accepts for it is taken as
     * it is.
     */
    protected OProperty<?> parseBoolean(String name, String value) {
        return OProperties.parseSimple(name, EdmSimpleType.BOOLEAN, value);
    }

    protected OProperty<?> parseByte(String name, String value) {
        return OProperties.parseSimple(name, EdmSimpleType.BYTE, value);
    }

    protected OProperty<?> parseSByte(String name, String value) {
        return OProperties.parseSimple(name, EdmSimpleType.SBYTE, value);
    }

    protected OProperty<?> parseInt16(String name, String value) {
        return OProperties.parseSimple(name, EdmSimpleType.INT16, value);
    }

    protected OProperty<?> parseInt32(String name, String value) {
        return OProperties.parseSimple(name, EdmSimpleType.INT32, value);
    }

    /**
     * check runs before parseSimple, so a text outside the pattern throws with the text itself as
     * the message, even when parseSimple could have read it.
     */
    protected OProperty<?> parseGuid(String name, String value) {
        return OProperties.parseSimple(name, EdmSimpleType.GUID, check(guidPattern, value));
    }

    protected OProperty<?> parseDecimal(String name, String value) {
        return OProperties.parseSimple(name, EdmSimpleType.DECIMAL, check(decimalPattern, value));
    }

    /**
     * The pattern sees the OData spelling, so for infinity to get through it must match "INF".
     * Only after that does javaFloatingPoint turn it into "Infinity" for the Java parse.
     */
    protected OProperty<?> parseSingle(String name, String value) {
        return OProperties.parseSimple(name, EdmSimpleType.SINGLE, javaFloatingPoint(check(singlePattern, value)));
    }

    protected OProperty<?> parseDouble(String name, String value) {
        return OProperties.parseSimple(name, EdmSimpleType.DOUBLE, javaFloatingPoint(check(doublePattern, value)));
    }

    protected OProperty<?> parseDatetime(String name, String value) {
        return OProperties.parseSimple(name, EdmSimpleType.DATETIME, check(datetimePattern, value));
    }

    protected OProperty<?> parseTime(String name, String value) {
        return OProperties.parseSimple(name, EdmSimpleType.TIME, check(timePattern, value));
    }

    protected OProperty<?> parseDatetimeOffset(String name, String value) {
        return OProperties.parseSimple(name, EdmSimpleType.DATETIMEOFFSET, check(datetimeOffsetPattern, value));
    }

    /**
     * @return the text, when it is null or matches the type's pattern
     */
    private static String check(Pattern pattern, String value) {
        // A null text skips the pattern, so parseSimple gets null and gives a null value. Because
        // the whole text must match, "12ab" fails a pattern that matches "12".
        if (value != null && !pattern.matcher(value).matches()) {
            throw new IllegalArgumentException(value);
        }
        return value;
    }

    /**
     * Turns the OData spelling of infinity into Java's; both spell not-a-number "NaN".
     */
    private static String javaFloatingPoint(String value) {
        // Only the exact texts INF and -INF are rewritten. For example, "inf" or "+INF" pass
        // through unchanged, since the pattern has already accepted them.
        if ("INF".equals(value)) {
            return "Infinity";
        } else if ("-INF".equals(value)) {
            return "-Infinity";
        }
        return value;
    }
}
