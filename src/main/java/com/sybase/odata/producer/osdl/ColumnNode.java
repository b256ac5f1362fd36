package com.sybase.odata.producer.osdl;

import java.util.ArrayList;
import java.util.List;

/**
 * A column in a list of columns; a generated one is a key that the Producer numbers itself.
 */
public class ColumnNode extends OSDLNode {
    private final String name;
    /**
     * next is final, so a list is built from its last column back to its first.
     */
    private final ColumnNode next;
    private final boolean generated;

    ColumnNode(StringNode name) {
        this(name, null, false);
    }

    ColumnNode(StringNode name, boolean generated) {
        this(name, null, generated);
    }

    ColumnNode(StringNode name, ColumnNode next, boolean generated) {
        this.name = name.getValue();
        this.next = next;
        this.generated = generated;
    }

    /**
     * The servlet reads this flag only on an entity's first key column.
     */
    public boolean isGenerated() {
        return generated;
    }

    /**
     * @return the names of a column list, empty when the list is absent
     */
    public static List<String> names(ColumnNode first) {
        // Returns a fresh list each time, empty for a null first node, so callers may add to it.
        List<String> names = new ArrayList<String>();
        for (ColumnNode column = first; column != null; column = column.next) {
            names.add(column.name);
        }
        return names;
    }
}
