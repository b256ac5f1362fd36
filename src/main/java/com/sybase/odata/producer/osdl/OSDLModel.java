package com.sybase.odata.producer.osdl;

import com.sybase.odata.producer.util.ConfigException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The service that an OSDL file defines: its namespace, entities, associations and service
 * operations, in the order written.
 */
public class OSDLModel {
    /**
     * Used when the file sets no namespace.
     */
    private String namespace = "ODataService";
    private final List<Entity> entities = new ArrayList<Entity>();
    private final List<Association> associations = new ArrayList<Association>();
    private final List<ServiceOp> serviceOps = new ArrayList<ServiceOp>();

    /**
     * Reads an OSDL file.
     *
     * @param fileName the file's name
     * @return the model that it defines
     * @throws ConfigException the file can't be read or holds an error
     */
    public static OSDLModel read(String fileName) throws ConfigException {
        String text;
        try {
            // Decoded as UTF-8; malformed bytes become replacement characters rather than an
            // error.
            text = new String(Files.readAllBytes(Paths.get(fileName)), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            // Read failures use the same message as syntax errors, with the exception's text as
            // the detail.
            throw new ConfigException(50012, fileName, ex.toString());
        }
        // The lexer reports syntax errors as a ConfigException from within this parse.
        return new OSDLParser(new OSDLLexer(text, fileName)).parse();
    }

    void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    void addEntity(Entity entity) {
        entities.add(entity);
    }

    void addAssociation(Association association) {
        associations.add(association);
    }

    void addServiceOp(ServiceOp serviceOp) {
        serviceOps.add(serviceOp);
    }

    public String getNamespace() {
        return namespace;
    }

    /**
     * Returns the live list, not a copy, in written order.
     */
    public List<Entity> getEntities() {
        return entities;
    }

    public List<Association> getAssociations() {
        return associations;
    }

    public List<ServiceOp> getServiceOps() {
        return serviceOps;
    }
}
