package com.sybase.odata.producer.osdl;

/**
 * A database object named by owner and name: a table or a procedure.
 */
public class DBObjectNode extends OSDLNode {
    private final String owner;
    private final String name;

    DBObjectNode(StringNode owner, StringNode name) {
        this.owner = owner.getValue();
        this.name = name.getValue();
    }

    public String getOwner() {
        return owner;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the object's name as SQL writes it: "owner"."name"
     */
    public String toSql() {
        // Owner dba and name a"b give "dba"."a""b".
        return quote(owner) + "." + quote(name);
    }

    /**
     * @return an identifier in double quotes, the quotes in it doubled
     */
    public static String quote(String identifier) {
        // Doubling the quotes keeps the identifier whole inside them. A null identifier throws.
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }
}
