package com.sybase.odata.producer.osdl;

/**
 * The columns that an entity takes (with) or leaves out (without).
 */
public class WithNode extends OSDLNode {
    private final boolean isWith;
    private final ColumnNode columns;

    WithNode(boolean isWith, ColumnNode columns) {
        this.isWith = isWith;
        this.columns = columns;
    }

    /**
     * @return whether the entity has this column
     */
    public boolean includes(String column) {
        // A with clause keeps the listed columns and a without clause drops them. Names compare
        // case-sensitively with the database's.
        return ColumnNode.names(columns).contains(column) == isWith;
    }
}
