package com.sybase.odata.producer.osdl;

/**
 * The text of a STRING token, without its double quotes.
 */
public class StringNode extends OSDLNode {
    private final String value;

    StringNode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * @return the value of a node that may be absent
     */
    static String valueOf(StringNode node) {
        // Lets optional clauses, such as a serviceop's returns, pass through as null.
        return node == null ? null : node.value;
    }
}
