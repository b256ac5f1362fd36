package com.sybase.odata.producer.metadata;

/**
 * What a service operation returns: "1" one row, "*" all its rows.
 */
public enum SOMultiplicity {
    ONE("1"),
    MANY("*");

    private final String text;

    private SOMultiplicity(String text) {
        this.text = text;
    }

    /**
     * @return the multiplicity written as text, or null when the text is none
     */
    public static SOMultiplicity fromString(String text) {
        // Matches exactly. A null text, as from an absent returns clause, gives null, which
        // ServiceOp reads as returning nothing.
        for (SOMultiplicity multiplicity : values()) {
            if (multiplicity.text.equals(text)) {
                return multiplicity;
            }
        }
        return null;
    }
}
