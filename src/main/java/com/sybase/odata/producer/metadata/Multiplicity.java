package com.sybase.odata.producer.metadata;

import org.odata4j.edm.EdmMultiplicity;

/**
 * The multiplicity of an association end: "1", "0..1" or "*".
 */
public enum Multiplicity {
    ONE(EdmMultiplicity.ONE),
    ZERO_TO_ONE(EdmMultiplicity.ZERO_TO_ONE),
    MANY(EdmMultiplicity.MANY);

    private final EdmMultiplicity edmMultiplicity;

    private Multiplicity(EdmMultiplicity edmMultiplicity) {
        this.edmMultiplicity = edmMultiplicity;
    }

    public EdmMultiplicity getEdmMultiplicity() {
        return edmMultiplicity;
    }

    /**
     * @return the multiplicity written as text, or null when the text is none
     */
    public static Multiplicity fromString(String text) {
        // Matches the symbols "1", "0..1" and "*" exactly, with no trimming or case folding.
        for (Multiplicity multiplicity : values()) {
            if (multiplicity.edmMultiplicity.getSymbolString().equals(text)) {
                return multiplicity;
            }
        }
        // Any other text, null included, gives null.
        return null;
    }
}
