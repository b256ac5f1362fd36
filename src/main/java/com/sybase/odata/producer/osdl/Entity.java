package com.sybase.odata.producer.osdl;

/**
 * An entity statement: a table served as an entity set.
 */
public class Entity {
    private final DBObjectNode table;
    private final String setName;
    private final WithNode with;
    /**
     * Null when no keys are written. A generated first column makes the servlet number the rows
     * itself.
     */
    private final ColumnNode keys;
    private final NavigateNode navigates;
    private final ColumnNode concurrencyTokens;

    Entity(DBObjectNode table, StringNode as, WithNode with, ColumnNode keys, NavigateNode navigates,
            ColumnNode concurrencyTokens) {
        this.table = table;
        // Without an as clause the bare table name is used; the owner is not part of the set or
        // type name.
        this.setName = as == null ? table.getName() : as.getValue();
        this.with = with;
        this.keys = keys;
        this.navigates = navigates;
        this.concurrencyTokens = concurrencyTokens;
    }

    public DBObjectNode getTable() {
        return table;
    }

    /**
     * @return the name of the entity set and its type: the "as" name, else the table's
     */
    public String getSetName() {
        return setName;
    }

    /**
     * @return the with or without clause, or null when all columns are served
     */
    public WithNode getWith() {
        return with;
    }

    /**
     * @return the key columns written in the model, or null to take the table's primary key
     */
    public ColumnNode getKeys() {
        return keys;
    }

    public NavigateNode getNavigates() {
        return navigates;
    }

    public ColumnNode getConcurrencyTokens() {
        return concurrencyTokens;
    }
}
