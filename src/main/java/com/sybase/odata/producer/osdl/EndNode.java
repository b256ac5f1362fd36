/*
 * Holds one association end as parsed: the entity set name, the head of its column chain and its
 * multiplicity. getColumns builds a new list of names on each call, and the list is empty when no
 * columns were written.
 */
package com.sybase.odata.producer.osdl;

import com.sybase.odata.producer.metadata.Multiplicity;

import java.util.List;

/**
 * One end of an association: an entity set, its columns and its multiplicity.
 */
public class EndNode extends OSDLNode {
    private final String set;
    private final ColumnNode columns;
    private final Multiplicity multiplicity;

    EndNode(StringNode set, ColumnNode columns, Multiplicity multiplicity) {
        this.set = set.getValue();
        this.columns = columns;
        this.multiplicity = multiplicity;
    }

    public String getSet() {
        return set;
    }

    public List<String> getColumns() {
        return ColumnNode.names(columns);
    }

    public Multiplicity getMultiplicity() {
        return multiplicity;
    }
}
