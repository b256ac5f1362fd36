/*
 * Holds the table that an association joins through, together with the column list for each end;
 * each list is the head of a linked ColumnNode chain. Each getter builds a new list of names,
 * which is empty when the chain is null.
 */
package com.sybase.odata.producer.osdl;

import java.util.List;

/**
 * The table over which an association joins its ends, with its columns for each end.
 */
public class AssociationTableNode extends OSDLNode {
    private final DBObjectNode table;
    private final ColumnNode principalColumns;
    private final ColumnNode dependentColumns;

    AssociationTableNode(DBObjectNode table, ColumnNode principalColumns, ColumnNode dependentColumns) {
        this.table = table;
        this.principalColumns = principalColumns;
        this.dependentColumns = dependentColumns;
    }

    public DBObjectNode getTable() {
        return table;
    }

    /**
     * Entry i is paired by position with column i of the principal end's columns when the servlet
     * builds its join conditions.
     */
    public List<String> getPrincipalColumns() {
        return ColumnNode.names(principalColumns);
    }

    public List<String> getDependentColumns() {
        return ColumnNode.names(dependentColumns);
    }
}
