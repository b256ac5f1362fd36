package com.sybase.odata.producer.osdl;

/**
 * An association statement: how the rows of two entity sets relate.
 */
public class Association {
    private final String name;
    private final EndNode principal;
    private final EndNode dependent;
    private final AssociationTableNode over;

    /**
     * Only the name is copied out of its node. The ends and the association table stay as parsed
     * nodes, and over may be null.
     */
    Association(StringNode name, EndNode principal, EndNode dependent, AssociationTableNode over) {
        this.name = name.getValue();
        this.principal = principal;
        this.dependent = dependent;
        this.over = over;
    }

    public String getName() {
        return name;
    }

    public EndNode getPrincipal() {
        return principal;
    }

    public EndNode getDependent() {
        return dependent;
    }

    /**
     * @return the table that joins the ends, or null when their columns join directly
     */
    public AssociationTableNode getOver() {
        return over;
    }
}
