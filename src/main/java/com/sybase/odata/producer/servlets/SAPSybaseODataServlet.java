/*
 * init reads the producer's options and opens one JDBC connection. It then turns the OSDL model,
 * together with the database's column, key and procedure metadata, into an odata4j
 * EdmDataServices, filling the entities, associations and serviceOps maps along the way; requests
 * only read these maps afterwards. service holds the connection's lock for the whole of handle.
 * handle matches the path with RESOURCE_PATH and dispatches to one of: the service document,
 * $metadata, a service operation, a set, one entity, a property, its $value, a PUT of a $value, or
 * a navigation. Statements are built from quoted column names with ? markers, through select,
 * keyConditions and prepare. Rows come back through readRow, and values bound into statements pass
 * through toJdbc.
 */
package com.sybase.odata.producer.servlets;

import com.sybase.odata.producer.metadata.EdmType;
import com.sybase.odata.producer.metadata.SOMultiplicity;
import com.sybase.odata.producer.odata.ODataException;
import com.sybase.odata.producer.odata.ValueParser;
import com.sybase.odata.producer.osdl.Association;
import com.sybase.odata.producer.osdl.AssociationTableNode;
import com.sybase.odata.producer.osdl.ColumnNode;
import com.sybase.odata.producer.osdl.DBObjectNode;
import com.sybase.odata.producer.osdl.EndNode;
import com.sybase.odata.producer.osdl.Entity;
import com.sybase.odata.producer.osdl.NavigateNode;
import com.sybase.odata.producer.osdl.OSDLModel;
import com.sybase.odata.producer.osdl.ServiceOp;
import com.sybase.odata.producer.util.ConfigException;
import com.sybase.odata.producer.util.InputContext;
import com.sybase.odata.producer.util.ProducerConfig;
import com.sybase.odata.producer.util.ProducerLogger;
import com.sybase.odata.producer.util.ProducerMessage;
import com.sybase.odata.producer.util.RequestWrapper;
import com.sybase.odata.producer.util.Verbosity;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.UriInfo;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.odata4j.core.NamedValue;
import org.odata4j.core.OCollection;
import org.odata4j.core.OCollections;
import org.odata4j.core.OComplexObject;
import org.odata4j.core.OComplexObjects;
import org.odata4j.core.OEntities;
import org.odata4j.core.OEntity;
import org.odata4j.core.OEntityKey;
import org.odata4j.core.OErrors;
import org.odata4j.core.OLink;
import org.odata4j.core.OLinks;
import org.odata4j.core.OProperties;
import org.odata4j.core.OProperty;
import org.odata4j.core.UnsignedByte;
import org.odata4j.edm.EdmAssociation;
import org.odata4j.edm.EdmAssociationEnd;
import org.odata4j.edm.EdmAssociationSet;
import org.odata4j.edm.EdmAssociationSetEnd;
import org.odata4j.edm.EdmCollectionType;
import org.odata4j.edm.EdmComplexType;
import org.odata4j.edm.EdmDataServices;
import org.odata4j.edm.EdmEntityContainer;
import org.odata4j.edm.EdmEntitySet;
import org.odata4j.edm.EdmEntityType;
import org.odata4j.edm.EdmFunctionImport;
import org.odata4j.edm.EdmFunctionParameter;
import org.odata4j.edm.EdmMultiplicity;
import org.odata4j.edm.EdmNavigationProperty;
import org.odata4j.edm.EdmProperty;
import org.odata4j.edm.EdmSchema;
import org.odata4j.edm.EdmSimpleType;
import org.odata4j.edm.EdmStructuralType;
import org.odata4j.exceptions.BadRequestException;
import org.odata4j.expression.Expression;
import org.odata4j.expression.ExpressionParser;
import org.odata4j.expression.LiteralExpression;
import org.odata4j.exceptions.MethodNotAllowedException;
import org.odata4j.exceptions.NotFoundException;
import org.odata4j.exceptions.ODataProducerException;
import org.odata4j.format.FormatWriter;
import org.odata4j.format.FormatWriterFactory;
import org.odata4j.format.xml.EdmxFormatWriter;
import org.odata4j.producer.CollectionResponse;
import org.odata4j.producer.ComplexObjectResponse;
import org.odata4j.producer.EntitiesResponse;
import org.odata4j.producer.EntityResponse;
import org.odata4j.producer.ErrorResponse;
import org.odata4j.producer.PropertyResponse;
import org.odata4j.producer.Responses;

/**
 * Serves one producer as an OData service: builds its metadata from its OSDL model and the JDBC
 * metadata of its database, and answers the requests under its service root from the database's
 * tables and procedures.
 */
public class SAPSybaseODataServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    /** Set, key, property or navigation property, and $value, of a request path. */
    private static final Pattern RESOURCE_PATH =
            Pattern.compile("/([^/(]+)(?:\\((.*)\\))?(?:/([^/]+))?(/\\$value)?");

    /**
     * Role names given to the two ends of every association. navigate finds a navigation's
     * direction by comparing its from role with PRINCIPAL.
     */
    private static final String PRINCIPAL = "Principal";
    private static final String DEPENDENT = "Dependent";

    /**
     * The only connection, shared by every request; service takes its lock around each request.
     */
    private Connection connection;
    private EdmDataServices metadata;
    /**
     * Filled once by buildMetadata during init and only read afterwards: entities by set name,
     * associations by association name, service operations by operation name.
     */
    private final Map<String, Entity> entities = new HashMap<String, Entity>();
    private final Map<String, Association> associations = new HashMap<String, Association>();
    private final Map<String, ServiceOp> serviceOps = new HashMap<String, ServiceOp>();

    /**
     * Reads the producer's options, its model and its database's metadata; any failure makes the
     * servlet unavailable.
     */
    @Override
    public void init() throws UnavailableException {
        try {
            // Options are read from the file named by the init parameter odataConfigFile and
            // looked up under the name in odataProducerName.
            Properties props = ProducerConfig.loadConfigFile(InputContext.newContext(),
                    getInitParameter("odataConfigFile"));
            String producerName = getInitParameter("odataProducerName");
            OSDLModel model = OSDLModel.read(ProducerConfig.getRequiredOption(props, producerName, "Model"));
            // Opened before buildMetadata, which reads the database's metadata through this
            // connection.
            connection = DriverManager.getConnection(
                    ProducerConfig.getRequiredOption(props, producerName, "DbConnectionString"));
            metadata = buildMetadata(model);
        } catch (ConfigException ex) {
            // Configuration errors keep their message; SQL errors give toString, which includes
            // the exception's class.
            throw new UnavailableException(ex.getMessage());
        } catch (SQLException ex) {
            throw new UnavailableException(ex.toString());
        }
    }

    @Override
    public void destroy() {
        try {
            // Null when init failed before the connection was opened.
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException ex) {
            // A failure to close is only logged, since destroy can't throw it.
            ProducerLogger.getMain().error(50004, ex.toString());
        }
    }

    /**
     * The passes must run in this order. Association ends look up entity types and sets by set
     * name, and navigation properties look up association builders by name, so entities come
     * first, then associations, then navigation properties, then service operations. Everything
     * stays a builder until the final build, so navigation properties added later still reach the
     * types that the sets and ends already hold.
     */
    private EdmDataServices buildMetadata(OSDLModel model) throws SQLException, ConfigException {
        String namespace = model.getNamespace();
        DatabaseMetaData dbMetaData = connection.getMetaData();
        // LinkedHashMap keeps the model's order in the schema. An entity whose set name repeats an
        // earlier one replaces it in these maps.
        Map<String, EdmEntityType.Builder> types = new LinkedHashMap<String, EdmEntityType.Builder>();
        Map<String, EdmEntitySet.Builder> sets = new LinkedHashMap<String, EdmEntitySet.Builder>();
        for (Entity entity : model.getEntities()) {
            EdmEntityType.Builder type = entityType(dbMetaData, namespace, entity);
            types.put(entity.getSetName(), type);
            sets.put(entity.getSetName(), EdmEntitySet.newBuilder().setName(entity.getSetName()).setEntityType(type));
            entities.put(entity.getSetName(), entity);
        }

        Map<String, EdmAssociation.Builder> edmAssociations = new LinkedHashMap<String, EdmAssociation.Builder>();
        List<EdmAssociationSet.Builder> associationSets = new ArrayList<EdmAssociationSet.Builder>();
        for (Association association : model.getAssociations()) {
            // associationEnd throws when an end names an unknown set, so the sets.get calls below
            // always find a set.
            EdmAssociationEnd.Builder principal = associationEnd(types, association, association.getPrincipal(), PRINCIPAL);
            EdmAssociationEnd.Builder dependent = associationEnd(types, association, association.getDependent(), DEPENDENT);
            // The principal is passed first, so getEnd1 is the principal end and getEnd2 the
            // dependent, which the navigation pass below relies on.
            EdmAssociation.Builder edmAssociation = EdmAssociation.newBuilder().setNamespace(namespace)
                    .setName(association.getName()).setEnds(principal, dependent);
            edmAssociations.put(association.getName(), edmAssociation);
            associations.put(association.getName(), association);
            associationSets.add(EdmAssociationSet.newBuilder().setName(association.getName())
                    .setAssociation(edmAssociation).setEnds(
                            EdmAssociationSetEnd.newBuilder().setRole(principal)
                                    .setEntitySet(sets.get(association.getPrincipal().getSet())),
                            EdmAssociationSetEnd.newBuilder().setRole(dependent)
                                    .setEntitySet(sets.get(association.getDependent().getSet()))));
        }

        for (Entity entity : model.getEntities()) {
            for (NavigateNode navigate = entity.getNavigates(); navigate != null; navigate = navigate.getNext()) {
                EdmAssociation.Builder edmAssociation = edmAssociations.get(navigate.getAssociation());
                // An unknown association name stops init with an error naming both the association
                // and the entity.
                if (edmAssociation == null) {
                    throw new ConfigException(50032, navigate.getAssociation(), entity.getSetName());
                }
                // The navigation goes from the entity's own end to the other end. For example,
                // with Orders as principal and Lines as dependent, a navigation on Lines goes from
                // End2 to End1.
                boolean fromPrincipal = isFromPrincipal(entity, associations.get(navigate.getAssociation()), navigate);
                types.get(entity.getSetName()).addNavigationProperties(
                        EdmNavigationProperty.newBuilder(navigate.getNavProp()).setRelationship(edmAssociation)
                                .setFromTo(fromPrincipal ? edmAssociation.getEnd1() : edmAssociation.getEnd2(),
                                        fromPrincipal ? edmAssociation.getEnd2() : edmAssociation.getEnd1()));
            }
        }

        // Filled by functionImport, one complex type for each operation that returns rows.
        List<EdmComplexType.Builder> complexTypes = new ArrayList<EdmComplexType.Builder>();
        List<EdmFunctionImport.Builder> functions = new ArrayList<EdmFunctionImport.Builder>();
        for (ServiceOp op : model.getServiceOps()) {
            functions.add(functionImport(dbMetaData, namespace, op, complexTypes));
            serviceOps.put(op.getName(), op);
        }

        // The container and the schema both take the model's namespace as their name, and the
        // container is the default one.
        EdmEntityContainer.Builder container = EdmEntityContainer.newBuilder().setName(namespace)
                .setIsDefault(true).addEntitySets(sets.values()).addAssociationSets(associationSets)
                .addFunctionImports(functions);
        return EdmDataServices.newBuilder().addSchemas(EdmSchema.newBuilder().setNamespace(namespace)
                .addEntityTypes(types.values()).addComplexTypes(complexTypes)
                .addAssociations(edmAssociations.values()).addEntityContainers(container)).build();
    }

    /**
     * Builds an entity's type from its table's columns: those of its with clause, or all but those
     * of its without clause; its keys are those of the model, else the table's primary key.
     */
    private static EdmEntityType.Builder entityType(DatabaseMetaData dbMetaData, String namespace, Entity entity)
            throws SQLException, ConfigException {
        DBObjectNode table = entity.getTable();
        // names returns a new list, so the primary key columns added below don't change the model.
        // The list is empty when the model has no keys clause.
        List<String> keys = ColumnNode.names(entity.getKeys());
        List<String> concurrencyTokens = ColumnNode.names(entity.getConcurrencyTokens());
        List<EdmProperty.Builder> properties = new ArrayList<EdmProperty.Builder>();
        // A generated key is not a table column. Its property comes first, as a non-null Int64, so
        // select's column list starts with the column that tableSql adds under this name.
        if (isGenerated(entity)) {
            properties.add(EdmProperty.newBuilder(keys.get(0)).setType(EdmSimpleType.INT64).setNullable(false));
        }
        boolean found = false;
        try (ResultSet columns = dbMetaData.getColumns(null, table.getOwner(), table.getName(), null)) {
            while (columns.next()) {
                // Set for every column row, even for columns the with clause leaves out, so a
                // table whose columns are all excluded still counts as found.
                found = true;
                String name = columns.getString("COLUMN_NAME");
                if (entity.getWith() == null || entity.getWith().includes(name)) {
                    // Only columnNoNulls makes a property non-nullable; columnNullableUnknown
                    // counts as nullable. Columns named as concurrency tokens get concurrency mode
                    // Fixed.
                    properties.add(EdmProperty.newBuilder(name)
                            .setType(EdmType.typeFromSqlType(columns.getInt("DATA_TYPE")).getSimpleType())
                            .setNullable(columns.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls)
                            .setConcurrencyMode(concurrencyTokens.contains(name) ? "Fixed" : null));
                }
            }
        }
        // No column rows means the table can't be seen under that owner and name.
        if (!found) {
            throw new ConfigException(50031, table.toSql());
        }
        if (keys.isEmpty()) {
            // getPrimaryKeys returns rows ordered by column name, so the TreeMap puts them back in
            // KEY_SEQ order. For example, KEY_SEQ 2 "b" and 1 "z" give keys [z, b].
            Map<Short, String> primaryKey = new TreeMap<Short, String>();
            try (ResultSet columns = dbMetaData.getPrimaryKeys(null, table.getOwner(), table.getName())) {
                while (columns.next()) {
                    primaryKey.put(columns.getShort("KEY_SEQ"), columns.getString("COLUMN_NAME"));
                }
            }
            keys.addAll(primaryKey.values());
        }
        // Reached when the model names no keys and the table has no primary key.
        if (keys.isEmpty()) {
            throw new ConfigException(50034, entity.getSetName());
        }
        return EdmEntityType.newBuilder().setNamespace(namespace).setName(entity.getSetName())
                .addKeys(keys).addProperties(properties);
    }

    private static EdmAssociationEnd.Builder associationEnd(Map<String, EdmEntityType.Builder> types,
            Association association, EndNode end, String role) throws ConfigException {
        // Found by set name, which is also the entity type's name, since entityType names each
        // type after its set.
        EdmEntityType.Builder type = types.get(end.getSet());
        if (type == null) {
            throw new ConfigException(50035, end.getSet(), association.getName());
        }
        return EdmAssociationEnd.newBuilder().setRole(role).setType(type)
                .setMultiplicity(end.getMultiplicity().getEdmMultiplicity());
    }

    /**
     * Finds the entity's own end of the association; "from principal" or "from dependent" settles
     * an association of an entity with itself.
     */
    private static boolean isFromPrincipal(Entity entity, Association association, NavigateNode navigate)
            throws ConfigException {
        // Compares set names. An association whose principal and dependent are both, say,
        // Employees makes both flags true.
        boolean isPrincipal = association.getPrincipal().getSet().equals(entity.getSetName());
        boolean isDependent = association.getDependent().getSet().equals(entity.getSetName());
        if (!isPrincipal && !isDependent) {
            throw new ConfigException(50033, entity.getSetName(), association.getName());
        }
        if (isPrincipal && isDependent) {
            // For an association of an entity with itself, an unwritten from clause means from
            // principal; only "from dependent" (false) picks the dependent end.
            return navigate.getFromPrincipal() == null || navigate.getFromPrincipal();
        }
        return isPrincipal;
    }

    /**
     * Builds a service operation's function import: the parameters of its procedure and, when it
     * returns rows, a complex type of its result columns.
     */
    private EdmFunctionImport.Builder functionImport(DatabaseMetaData dbMetaData, String namespace,
            ServiceOp op, List<EdmComplexType.Builder> complexTypes) throws SQLException {
        DBObjectNode procedure = op.getProcedure();
        List<EdmFunctionParameter.Builder> parameters = new ArrayList<EdmFunctionParameter.Builder>();
        // getProcedureColumns lists parameters in call order. callServiceOp binds its ? markers in
        // this same order, so the function parameters must keep it.
        try (ResultSet columns = dbMetaData.getProcedureColumns(null, procedure.getOwner(), procedure.getName(), null)) {
            while (columns.next()) {
                int kind = columns.getInt("COLUMN_TYPE");
                // Out parameters and result columns reported here are skipped.
                if (kind == DatabaseMetaData.procedureColumnIn || kind == DatabaseMetaData.procedureColumnInOut) {
                    parameters.add(EdmFunctionParameter.newBuilder().setName(columns.getString("COLUMN_NAME"))
                            .setType(EdmType.typeFromSqlType(columns.getInt("DATA_TYPE")).getSimpleType())
                            .setMode(EdmFunctionParameter.Mode.In));
                }
            }
        }
        EdmFunctionImport.Builder function = EdmFunctionImport.newBuilder().setName(op.getName())
                .setHttpMethod(op.getHttpMethod()).addParameters(parameters);
        // Without returns there is no return type, and callServiceOp executes the call and answers
        // 204.
        if (op.getReturns() != null) {
            EdmComplexType.Builder result = EdmComplexType.newBuilder().setNamespace(namespace)
                    .setName(op.getName() + "Result");
            // The call is only prepared, never executed. Its metadata gives the result columns,
            // whose labels become the complex type's property names in column order.
            try (PreparedStatement call = connection.prepareStatement(callSql(op, parameters.size()))) {
                ResultSetMetaData columns = call.getMetaData();
                for (int ix = 1; ix <= columns.getColumnCount(); ix++) {
                    result.addProperties(EdmProperty.newBuilder(columns.getColumnLabel(ix))
                            .setType(EdmType.typeFromSqlType(columns.getColumnType(ix)).getSimpleType()));
                }
            }
            complexTypes.add(result);
            // MANY wraps the complex type in a collection type, while ONE returns the complex type
            // itself; callServiceOp unwraps the return type the same way.
            function.setReturnType(op.getReturns() == SOMultiplicity.MANY
                    ? EdmCollectionType.newBuilder().setKind(EdmProperty.CollectionKind.Collection)
                            .setCollectionType(result)
                    : result);
        }
        return function;
    }

    /**
     * Answers a request under the service root; the database is used by one request at a time.
     */
    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        try {
            // The lock is held for the whole request, writing included, so requests run one at a
            // time on the shared connection.
            synchronized (connection) {
                handle(req, resp);
            }
        } catch (ODataProducerException ex) {
            // odata4j exceptions such as NotFoundException carry their own HTTP status and error
            // code.
            writeError(req, resp, ex.getHttpStatus().getStatusCode(), ex.getOError().getCode(),
                    ex.getOError().getMessage());
        } catch (ODataException ex) {
            writeError(req, resp, HttpServletResponse.SC_BAD_REQUEST, "BadRequest", ex.getMessage());
        } catch (SQLException ex) {
            // SQL states of classes 22 (data) and 23 (constraint) reject the values that the request sent.
            String state = String.valueOf(ex.getSQLState());
            // For example, state 23505 answers 400. A missing state becomes the text "null",
            // matches neither class and is answered as a server error.
            if (state.startsWith("22") || state.startsWith("23")) {
                writeError(req, resp, HttpServletResponse.SC_BAD_REQUEST, "BadRequest", ex.getMessage());
                return;
            }
            // Every other SQL failure is both logged and answered with 500.
            ProducerLogger.getMain().error(50004, ex.toString());
            writeError(req, resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "ServerError", ex.getMessage());
        }
    }

    private void handle(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, SQLException, ODataException {
        String path = req.getPathInfo();
        boolean isGet = "GET".equals(req.getMethod());
        // The service document needs GET and an empty path or "/". Otherwise "/" falls through to
        // RESOURCE_PATH, which needs at least one name character, so it answers 404.
        if ((path == null || "/".equals(path)) && isGet) {
            write(req, resp, EdmDataServices.class, metadata);
            return;
        } else if ("/$metadata".equals(path) && isGet) {
            resp.setContentType("application/xml;charset=utf-8");
            EdmxFormatWriter.write(metadata, resp.getWriter());
            return;
        }
        // For example, "/Orders(3)/Amount/$value" gives name Orders, key 3, member Amount and
        // isValue true. "/Orders(3)/$value" instead takes "$value" as the member, which names no
        // property and gives 404.
        Matcher resource = RESOURCE_PATH.matcher(path == null ? "" : path);
        if (!resource.matches()) {
            throw new NotFoundException(ProducerMessage.message(30001, path));
        }
        String name = resource.group(1);
        String key = resource.group(2);
        String member = resource.group(3);
        boolean isValue = resource.group(4) != null;
        EdmEntitySet set = metadata.findEdmEntitySet(name);
        // A service operation is matched only by its bare name. With a key, a member or $value,
        // the name is looked up as a set.
        if (serviceOps.containsKey(name) && key == null && member == null && !isValue) {
            callServiceOp(req, resp, serviceOps.get(name));
            return;
        } else if (set == null || (key == null && (member != null || isValue))) {
            throw new NotFoundException(ProducerMessage.message(30001, path));
        }
        // The only write is a PUT to a property's $value. Any other non-GET request naming a set
        // answers 405.
        boolean isPut = "PUT".equals(req.getMethod()) && isValue;
        if (!isGet && !isPut) {
            throw new MethodNotAllowedException();
        }

        List<String> conditions = new ArrayList<String>();
        List<Object> params = new ArrayList<Object>();
        if (key == null) {
            // Without a key the whole set is read, with no conditions.
            write(req, resp, EntitiesResponse.class, Responses.entities(select(set, "", conditions, params), set, null, null));
            return;
        }
        // For a $value path the member is only looked up as a property, so a navigation followed
        // by $value gives 404.
        EdmNavigationProperty navigation = isValue ? null : set.getType().findNavigationProperty(member);
        EdmProperty property = set.getType().findProperty(member);
        if (member != null && navigation == null && property == null) {
            throw new NotFoundException(ProducerMessage.message(30001, path));
        } else if (isPut) {
            update(req, resp, set, property, key);
            return;
        }
        // The "t." prefix is the table alias that select and navigate use in their FROM.
        keyConditions(set, key, "t.", conditions, params);
        if (navigation != null) {
            navigate(req, resp, set, navigation, conditions, params);
            return;
        }

        // Selected by the full key, so the first row is taken as the entity.
        List<OEntity> found = select(set, "", conditions, params);
        if (found.isEmpty()) {
            throw new NotFoundException(ProducerMessage.message(30001, path));
        }
        OEntity entity = found.get(0);
        if (member == null) {
            write(req, resp, EntityResponse.class, Responses.entity(entity));
        } else if (!isValue) {
            write(req, resp, PropertyResponse.class, Responses.property(entity.getProperty(member)));
        } else {
            // The $value of a null property is 404. Binary values are written as raw bytes, and
            // anything else as its toString text.
            Object value = entity.getProperty(member).getValue();
            if (value == null) {
                throw new NotFoundException(ProducerMessage.message(30001, path));
            } else if (value instanceof byte[]) {
                resp.setContentType("application/octet-stream");
                resp.getOutputStream().write((byte[]) value);
            } else {
                resp.setContentType("text/plain;charset=utf-8");
                resp.getWriter().write(value.toString());
            }
        }
    }

    /**
     * Answers the entities related to one entity along a navigation property: those whose end
     * columns hold the values of the entity's end columns, directly or through the association's
     * table.
     */
    private void navigate(HttpServletRequest req, HttpServletResponse resp, EdmEntitySet set,
            EdmNavigationProperty navigation, List<String> keyConditions, List<Object> keyParams)
            throws IOException, SQLException {
        // The association builder was named after the model's association, so its name finds the
        // model's Association.
        Association association = associations.get(navigation.getRelationship().getName());
        // The from role name is the one that associationEnd gave to this end.
        boolean fromPrincipal = PRINCIPAL.equals(navigation.getFromRole().getRole());
        EndNode from = fromPrincipal ? association.getPrincipal() : association.getDependent();
        EndNode to = fromPrincipal ? association.getDependent() : association.getPrincipal();

        List<Object> params = new ArrayList<Object>();
        // The first query reads the values of the source entity's end columns from its row, found
        // by key. Those values become the parameters of the second query, bound in end-column
        // order.
        try (PreparedStatement statement = prepare("SELECT " + columnList("t.", from.getColumns()) + " FROM "
                + tableSql(set.getName()) + " t" + where(keyConditions), keyParams);
                ResultSet row = statement.executeQuery()) {
            // No row for the key answers 404.
            if (!row.next()) {
                throw new NotFoundException(ProducerMessage.message(30001, req.getPathInfo()));
            }
            for (int ix = 1; ix <= from.getColumns().size(); ix++) {
                params.add(row.getObject(ix));
            }
        }

        List<String> conditions = new ArrayList<String>();
        String join = "";
        List<String> matched = to.getColumns();
        AssociationTableNode over = association.getOver();
        // Columns are paired by position, so each end's columns and the association table's
        // columns for that end must match in number and order. For example, say Orders [id] is
        // principal and Products [pid] dependent, over OrderItems with principal [oid] and
        // dependent [prodid]. Navigating from Orders(3) reads id 3, then selects from Products t,
        // OrderItems v WHERE t."pid" = v."prodid" AND v."oid" = ? with 3.
        if (over != null) {
            List<String> overTo = fromPrincipal ? over.getDependentColumns() : over.getPrincipalColumns();
            for (int ix = 0; ix < matched.size(); ix++) {
                conditions.add("t." + DBObjectNode.quote(matched.get(ix)) + " = v." + DBObjectNode.quote(overTo.get(ix)));
            }
            join = ", " + over.getTable().toSql() + " v";
            matched = fromPrincipal ? over.getPrincipalColumns() : over.getDependentColumns();
        }
        // Without an association table, the target's own end columns are matched. For example,
        // navigating from a Lines row with order_id 3 to principal Orders [id] gives t."id" = ?
        // with 3.
        for (String column : matched) {
            conditions.add((over == null ? "t." : "v.") + DBObjectNode.quote(column) + " = ?");
        }

        EdmEntitySet target = metadata.findEdmEntitySet(to.getSet());
        List<OEntity> related = select(target, join, conditions, params);
        // The target end's multiplicity decides the answer. Many answers a feed, which may be
        // empty; one or zero-to-one answers the first row, or 404 when there is none.
        if (navigation.getToRole().getMultiplicity() == EdmMultiplicity.MANY) {
            write(req, resp, EntitiesResponse.class, Responses.entities(related, target, null, null));
        } else if (related.isEmpty()) {
            throw new NotFoundException(ProducerMessage.message(30001, req.getPathInfo()));
        } else {
            write(req, resp, EntityResponse.class, Responses.entity(related.get(0)));
        }
    }

    /**
     * Writes the value in the request's body into one property of one row.
     */
    private void update(HttpServletRequest req, HttpServletResponse resp, EdmEntitySet set, EdmProperty property,
            String key) throws SQLException, ODataException {
        // A generated key is a row number and not a table column, so it can't pick a row in an
        // UPDATE; PUT is refused with 405.
        if (isGenerated(entities.get(set.getName()))) {
            throw new MethodNotAllowedException();
        }
        // The request body is parsed as the property's Edm type, named by its full name such as
        // Edm.Int32.
        OProperty<?> value = ValueParser.getInstance().parseSimple(property.getName(),
                property.getType().getFullyQualifiedTypeName(), new RequestWrapper(req));
        List<String> conditions = new ArrayList<String>();
        List<Object> params = new ArrayList<Object>();
        // The new value is added first because its ? comes before the key's in SET col = ? WHERE
        // key = ?.
        params.add(toJdbc(value.getValue()));
        // No prefix, because the UPDATE names the table without an alias.
        keyConditions(set, key, "", conditions, params);
        try (PreparedStatement statement = prepare("UPDATE " + entities.get(set.getName()).getTable().toSql()
                + " SET " + DBObjectNode.quote(property.getName()) + " = ?" + where(conditions), params)) {
            // Zero updated rows means no row has that key, which answers 404; a success answers
            // 204 with no body.
            if (statement.executeUpdate() == 0) {
                throw new NotFoundException(ProducerMessage.message(30001, req.getPathInfo()));
            }
        }
        resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
    }

    /**
     * Calls a service operation's procedure with the parameters of the query string, given in
     * OData literal form, and answers its rows.
     */
    private void callServiceOp(HttpServletRequest req, HttpServletResponse resp, ServiceOp op)
            throws IOException, SQLException {
        // The method must be the one in the serviceop statement; for example, calling a GET
        // operation by POST answers 405.
        if (!op.getHttpMethod().equals(req.getMethod())) {
            throw new MethodNotAllowedException();
        }
        EdmFunctionImport function = metadata.findEdmFunctionImport(op.getName());
        List<Object> params = new ArrayList<Object>();
        // Parameters are read in metadata order, which is the procedure's call order. A parameter
        // missing from the query string is bound as null.
        for (EdmFunctionParameter parameter : function.getParameters()) {
            String text = req.getParameter(parameter.getName());
            Object value = null;
            if (text != null) {
                try {
                    // A text that isn't an OData literal, such as a name or an expression, fails
                    // the parse or the cast and answers 400.
                    value = Expression.literalValue((LiteralExpression) ExpressionParser.parse(text));
                } catch (RuntimeException ex) {
                    throw new BadRequestException(ProducerMessage.message(30003, parameter.getName(), text));
                }
            }
            params.add(toJdbc(value));
        }
        try (PreparedStatement call = prepare(callSql(op, params.size()), params)) {
            if (op.getReturns() == null) {
                // execute is used because the procedure returns no rows.
                call.execute();
                resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
                return;
            }
            // The item type is found the same way functionImport built the return type.
            EdmComplexType type = (EdmComplexType) (op.getReturns() == SOMultiplicity.MANY
                    ? ((EdmCollectionType) function.getReturnType()).getItemType() : function.getReturnType());
            OCollection.Builder<OComplexObject> rows = OCollections.newBuilder(type);
            try (ResultSet result = call.executeQuery()) {
                while (result.next()) {
                    // readRow reads columns by position, in the complex type's property order,
                    // which is the result column order seen at init.
                    rows.add(OComplexObjects.create(type, readRow(result, type)));
                }
            }
            OCollection<OComplexObject> collection = rows.build();
            // MANY answers every row; ONE answers the first row, or 404 when there is none.
            if (op.getReturns() == SOMultiplicity.MANY) {
                write(req, resp, CollectionResponse.class,
                        Responses.collection(collection, null, null, null, op.getName()));
            } else if (collection.size() == 0) {
                throw new NotFoundException(ProducerMessage.message(30001, req.getPathInfo()));
            } else {
                write(req, resp, ComplexObjectResponse.class,
                        Responses.complexObject(collection.iterator().next(), op.getName()));
            }
        }
    }

    /**
     * For example, an owner "o", procedure "p" and 2 parameters give CALL "o"."p"(?, ?); zero
     * parameters give empty parentheses.
     */
    private static String callSql(ServiceOp op, int parameterCount) {
        return "CALL " + op.getProcedure().toSql() + "(" + String.join(", ", Collections.nCopies(parameterCount, "?")) + ")";
    }

    /**
     * Reads the entities of a set: the rows of its table, joined with what the join names, that
     * meet the conditions.
     */
    private List<OEntity> select(EdmEntitySet set, String join, List<String> conditions, List<Object> params)
            throws SQLException {
        // The column list follows the type's property order, which readRow relies on to read
        // values by position. With a generated key, the first column is the row number that
        // tableSql adds.
        List<String> columns = new ArrayList<String>();
        for (EdmProperty property : set.getType().getProperties()) {
            columns.add(property.getName());
        }
        List<OEntity> found = new ArrayList<OEntity>();
        // The statement has the form SELECT t."a", t."b" FROM table t, followed by the join text
        // (which starts with a comma when present) and the WHERE clause.
        try (PreparedStatement statement = prepare("SELECT " + columnList("t.", columns) + " FROM "
                + tableSql(set.getName()) + " t" + join + where(conditions), params);
                ResultSet rows = statement.executeQuery()) {
            while (rows.next()) {
                List<OProperty<?>> values = readRow(rows, set.getType());
                // The key is taken from the values just read, using the set's key names.
                OEntityKey key = OEntityKey.infer(set, values);
                List<OLink> links = new ArrayList<OLink>();
                for (EdmNavigationProperty navigation : set.getType().getNavigationProperties()) {
                    String rel = "http://schemas.microsoft.com/ado/2007/08/dataservices/related/" + navigation.getName();
                    // Links are relative, made of set name, key text and navigation name, such as
                    // Orders(3)/Customer.
                    String href = set.getName() + key.toKeyString() + "/" + navigation.getName();
                    links.add(navigation.getToRole().getMultiplicity() == EdmMultiplicity.MANY
                            ? OLinks.relatedEntities(rel, navigation.getName(), href)
                            : OLinks.relatedEntity(rel, navigation.getName(), href));
                }
                found.add(OEntities.create(set, key, values, links));
            }
        }
        return found;
    }

    /**
     * Adds the conditions that select an entity by its key, written as in the request's path.
     */
    private static void keyConditions(EdmEntitySet set, String keyText, String prefix, List<String> conditions,
            List<Object> params) {
        List<String> keys = set.getType().getKeys();
        Map<String, Object> values = new HashMap<String, Object>();
        try {
            // Takes OData key texts: "3" is a single value, while "a=1,b='x'" is a key of named
            // values.
            OEntityKey key = OEntityKey.parse("(" + keyText + ")");
            if (key.getKeyType() == OEntityKey.KeyType.SINGLE) {
                // A single unnamed value is given to the first key. If the type has several keys,
                // the check below rejects it.
                values.put(keys.get(0), key.asSingleValue());
            } else {
                for (NamedValue<?> value : key.asComplexValue()) {
                    values.put(value.getName(), value.getValue());
                }
            }
        } catch (RuntimeException ex) {
            throw new BadRequestException(ProducerMessage.message(30002, keyText));
        }
        // The named values must be exactly the key names, none missing and none extra. For
        // example, keys [a, b] with the text "a=1" answer 400.
        if (!values.keySet().equals(new HashSet<String>(keys))) {
            throw new BadRequestException(ProducerMessage.message(30002, keyText));
        }
        // Conditions and parameters are added together in the type's key order, so each ? gets its
        // own value.
        for (String column : keys) {
            conditions.add(prefix + DBObjectNode.quote(column) + " = ?");
            params.add(toJdbc(values.get(column)));
        }
    }

    /**
     * @return the SQL of an entity's table; with a generated key, its rows numbered as read
     */
    private String tableSql(String setName) {
        Entity entity = entities.get(setName);
        if (isGenerated(entity)) {
            // The subquery is aliased x and then read under select's alias t, so the key and the
            // table's columns are read alike. For example, key "n" on "o"."t" gives (SELECT
            // ROW_NUMBER() OVER () AS "n", x.* FROM "o"."t" x).
            return "(SELECT ROW_NUMBER() OVER () AS " + DBObjectNode.quote(ColumnNode.names(entity.getKeys()).get(0))
                    + ", x.* FROM " + entity.getTable().toSql() + " x)";
        }
        return entity.getTable().toSql();
    }

    private static boolean isGenerated(Entity entity) {
        // A null keys list means the table's primary key is used, which is never generated.
        return entity.getKeys() != null && entity.getKeys().isGenerated();
    }

    /**
     * For example, prefix "t." and columns [a, b] give t."a", t."b".
     */
    private static String columnList(String prefix, List<String> columns) {
        List<String> quoted = new ArrayList<String>();
        for (String column : columns) {
            quoted.add(prefix + DBObjectNode.quote(column));
        }
        return String.join(", ", quoted);
    }

    private static String where(List<String> conditions) {
        // An empty list gives no WHERE clause at all.
        return conditions.isEmpty() ? "" : " WHERE " + String.join(" AND ", conditions);
    }

    private PreparedStatement prepare(String sql, List<Object> params) throws SQLException {
        // The SQL and its parameters are logged at DEBUG before preparing. Parameters are bound
        // 1-based in list order, so they must follow the order of the ? markers in the SQL.
        ProducerLogger.getMain().log(Verbosity.DEBUG, 10013, sql, params);
        // The caller owns the returned statement and closes it.
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int ix = 0; ix < params.size(); ix++) {
            statement.setObject(ix + 1, params.get(ix));
        }
        return statement;
    }

    /**
     * Reads the columns of a row, in the order of the type's properties, as their values.
     */
    private static List<OProperty<?>> readRow(ResultSet row, EdmStructuralType type) throws SQLException {
        List<OProperty<?>> values = new ArrayList<OProperty<?>>();
        int ix = 0;
        for (EdmProperty property : type.getProperties()) {
            ix++;
            // Every property built by this class has a simple type, so the cast holds for entity
            // and complex types alike.
            EdmSimpleType<?> simpleType = (EdmSimpleType<?>) property.getType();
            Object value;
            // odata4j's simple types are single shared instances, so == compares them.
            if (simpleType == EdmSimpleType.STRING) {
                value = row.getString(ix);
            } else if (simpleType == EdmSimpleType.BINARY) {
                value = row.getBytes(ix);
            } else if (simpleType == EdmSimpleType.DATETIME || simpleType == EdmSimpleType.TIME) {
                value = row.getObject(ix);
            } else if (simpleType == EdmSimpleType.DATETIMEOFFSET) {
                // The value keeps the same instant and offset in a Joda DateTime; for example, an
                // offset of +02:00 gives 7200 * 1000 = 7,200,000 ms.
                OffsetDateTime time = row.getObject(ix, OffsetDateTime.class);
                value = time == null ? null : new DateTime(time.toInstant().toEpochMilli(),
                        DateTimeZone.forOffsetMillis(time.getOffset().getTotalSeconds() * 1000));
            } else if (simpleType == EdmSimpleType.BYTE) {
                // getInt gives 0 for SQL NULL; the wasNull check below catches it.
                value = UnsignedByte.valueOf(row.getInt(ix));
            } else {
                // Other types ask the driver for the type's canonical Java class, such as Integer
                // for Int32.
                value = row.getObject(ix, simpleType.getCanonicalJavaType());
            }
            // wasNull catches NULLs that getInt turned into 0. Both null and SQL NULL give a typed
            // null property.
            values.add(value == null || row.wasNull() ? OProperties.null_(property.getName(), simpleType)
                    : OProperties.simple(property.getName(), simpleType, value));
        }
        return values;
    }

    /**
     * @return a property's value as JDBC takes it
     */
    private static Object toJdbc(Object value) {
        // Joda values are converted through their ISO text into the java.sql or java.time types
        // that JDBC takes.
        if (value instanceof LocalDateTime) {
            return Timestamp.valueOf(java.time.LocalDateTime.parse(value.toString()));
        } else if (value instanceof LocalTime) {
            return Time.valueOf(java.time.LocalTime.parse(value.toString()));
        } else if (value instanceof DateTime) {
            // A Joda DateTime's text includes its offset, so it parses as an OffsetDateTime.
            return OffsetDateTime.parse(value.toString());
        } else if (value instanceof UnsignedByte || value instanceof org.odata4j.core.Guid) {
            return value.toString();
        }
        // Any other value, null included, passes unchanged.
        return value;
    }

    /**
     * Writes a response in the format that the request asks for: JSON by $format=json or an
     * Accept header, else Atom.
     */
    private static <T> void write(HttpServletRequest req, HttpServletResponse resp, Class<T> type, T target)
            throws IOException {
        // An explicit $format wins over Accept; for example, $format=atom with Accept:
        // application/json gives Atom.
        String format = req.getParameter("$format");
        String accept = req.getHeader("Accept");
        if (format == null && accept != null && accept.contains("application/json")) {
            // Passed as $format, since odata4j's MediaType needs a JAX-RS runtime that isn't here.
            format = "json";
        }
        FormatWriter<T> writer = FormatWriterFactory.getFormatWriter(type, null, format, req.getParameter("$callback"));
        // The body is written to a buffer first, so the content type is set before any output is
        // sent.
        StringWriter body = new StringWriter();
        writer.write(uriInfo(req), body, target);
        resp.setContentType(writer.getContentType());
        resp.getWriter().write(body.toString());
    }

    private static void writeError(HttpServletRequest req, HttpServletResponse resp, int status, String code,
            String message) throws IOException {
        // The status is set before the body is written; the error body follows the request's
        // format like any other answer.
        resp.setStatus(status);
        write(req, resp, ErrorResponse.class, Responses.error(OErrors.error(code, message, null)));
    }

    /**
     * @return the base URI and path of a request, as the odata4j writers ask for them
     */
    private static UriInfo uriInfo(HttpServletRequest req) {
        String url = req.getRequestURL().toString();
        // The base URI is the request URL with its path cut off, followed by the context path and
        // a slash; the servlet's own path is not part of it.
        final URI baseUri = URI.create(url.substring(0, url.length() - req.getRequestURI().length())
                + req.getContextPath() + "/");
        // The path without its leading slash, or empty when there is none.
        final String path = req.getPathInfo() == null ? "" : req.getPathInfo().substring(1);
        // A dynamic proxy implements UriInfo: getBaseUri and getPath return the values above, and
        // every other method returns null.
        return (UriInfo) Proxy.newProxyInstance(UriInfo.class.getClassLoader(), new Class<?>[] {UriInfo.class},
                (proxy, method, args) -> "getBaseUri".equals(method.getName()) ? baseUri
                        : "getPath".equals(method.getName()) ? path : null);
    }
}
