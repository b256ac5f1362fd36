package com.sybase.odata.producer.osdl;

import com.sybase.odata.producer.metadata.SOMultiplicity;

/**
 * A serviceop statement: a stored procedure served as a service operation.
 */
public class ServiceOp {
    private final DBObjectNode procedure;
    private final String httpMethod;
    private final String name;
    private final SOMultiplicity returns;

    ServiceOp(DBObjectNode procedure, String httpMethod, StringNode as, StringNode returns) {
        this.procedure = procedure;
        // Kept as given. The servlet compares it with the request's method case-sensitively.
        this.httpMethod = httpMethod;
        // Without an as clause the bare procedure name is used, without its owner.
        this.name = as == null ? procedure.getName() : as.getValue();
        // No returns clause, or any text other than "1" or "*", gives null, meaning the operation
        // returns nothing.
        this.returns = SOMultiplicity.fromString(StringNode.valueOf(returns));
    }

    public DBObjectNode getProcedure() {
        return procedure;
    }

    /**
     * @return "GET" or "POST"
     */
    public String getHttpMethod() {
        return httpMethod;
    }

    /**
     * @return the operation's name: the "as" name, else the procedure's
     */
    public String getName() {
        return name;
    }

    /**
     * @return what the operation returns, or null when it returns nothing
     */
    public SOMultiplicity getReturns() {
        return returns;
    }
}
