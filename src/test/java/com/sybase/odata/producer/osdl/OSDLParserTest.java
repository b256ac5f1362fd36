/*
 * Checks that OSDLModel.read parses a service definition file into entities, associations and
 * service operations, and that a parse error becomes a ConfigException naming the file, the line,
 * the column and the offending text. Each model is first written to a temporary file, because read
 * takes a path.
 */
package com.sybase.odata.producer.osdl;

import static com.sybase.odata.producer.util.ProducerMessage.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sybase.odata.producer.metadata.Multiplicity;
import com.sybase.odata.producer.metadata.SOMultiplicity;
import com.sybase.odata.producer.util.ConfigException;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class OSDLParserTest {
    private static File write(String model) throws Exception {
        // createTempFile makes a unique name, so no two tests share a file.
        File file = File.createTempFile("model", ".osdl");
        Files.write(file.toPath(), model.getBytes("UTF-8"));
        return file;
    }

    @Test
    public void readsEveryClauseIntoTheModel() throws Exception {
        // One model uses each clause: the first entity has a set name, a column list, keys, a
        // concurrency token and three navigations; the second omits the as clause and uses without
        // and generated keys; association S maps through a link table; the two service operations
        // differ in method, name and return clause.
        OSDLModel model = OSDLModel.read(write("service namespace \"NS\" {\n"
                + "  entity \"o\".\"t1\" as \"A\" with (\"c1\", \"c2\") keys (\"c1\") concurrencytoken (\"c2\")\n"
                + "    navigates (\"R\" as \"Bs\", \"S\" as \"Next\" from principal, \"S\" as \"Prev\" from dependent);\n"
                + "  \"o\".\"t2\" without (\"x\") keys generate local \"k\";\n"
                + "  association \"R\" principal \"A\" (\"c1\") multiplicity \"1\"\n"
                + "    dependent \"t2\" (\"a\", \"b\") multiplicity \"*\";\n"
                + "  association \"S\" principal \"A\" (\"c1\") multiplicity \"0..1\" dependent \"A\" (\"c2\") multiplicity \"*\"\n"
                + "    over \"o\".\"link\" principal (\"p\") dependent (\"d\");\n"
                + "  serviceop get \"o\".\"p1\";\n"
                + "  serviceop post \"o\".\"p2\" as \"Op\" returns multiplicity \"1\";\n"
                + "}\n").getPath());
        assertEquals("NS", model.getNamespace());

        Entity a = model.getEntities().get(0);
        // toSql gives the quoted owner and table name back as written.
        assertEquals("\"o\".\"t1\"", a.getTable().toSql());
        assertEquals("A", a.getSetName());
        assertTrue(a.getWith().includes("c2"));
        assertFalse(a.getWith().includes("c3"));
        assertEquals(Arrays.asList("c1"), ColumnNode.names(a.getKeys()));
        assertFalse(a.getKeys().isGenerated());
        assertEquals(Arrays.asList("c2"), ColumnNode.names(a.getConcurrencyTokens()));
        // Navigations form a linked list through getNext, ending in null; getFromPrincipal is null
        // with no from clause, true for from principal and false for from dependent.
        NavigateNode navigate = a.getNavigates();
        assertEquals(Arrays.asList("R", "Bs", null), Arrays.asList(navigate.getAssociation(), navigate.getNavProp(),
                navigate.getFromPrincipal()));
        navigate = navigate.getNext();
        assertEquals(Arrays.asList("S", "Next", true), Arrays.asList(navigate.getAssociation(),
                navigate.getNavProp(), navigate.getFromPrincipal()));
        assertEquals(false, navigate.getNext().getFromPrincipal());
        assertNull(navigate.getNext().getNext());

        Entity t2 = model.getEntities().get(1);
        // Without an as clause the set name is the table name, and without keeps every column
        // except those listed, so y counts as included though never named.
        assertEquals("t2", t2.getSetName());
        assertTrue(t2.getWith().includes("y"));
        assertFalse(t2.getWith().includes("x"));
        assertTrue(t2.getKeys().isGenerated());
        assertEquals(Arrays.asList("k"), ColumnNode.names(t2.getKeys()));
        assertNull(t2.getNavigates());

        Association r = model.getAssociations().get(0);
        assertEquals("R", r.getName());
        assertEquals("A", r.getPrincipal().getSet());
        assertEquals(Multiplicity.ONE, r.getPrincipal().getMultiplicity());
        assertEquals(Arrays.asList("a", "b"), r.getDependent().getColumns());
        assertEquals(Multiplicity.MANY, r.getDependent().getMultiplicity());
        assertNull(r.getOver());
        AssociationTableNode over = model.getAssociations().get(1).getOver();
        assertEquals(Multiplicity.ZERO_TO_ONE, model.getAssociations().get(1).getPrincipal().getMultiplicity());
        assertEquals("link", over.getTable().getName());
        assertEquals(Collections.singletonList("p"), over.getPrincipalColumns());
        assertEquals(Collections.singletonList("d"), over.getDependentColumns());

        ServiceOp get = model.getServiceOps().get(0);
        // A service operation without as takes the procedure name, its method is upper case, and
        // getReturns is null when there is no returns clause.
        assertEquals(Arrays.asList("GET", "p1", null), Arrays.asList(get.getHttpMethod(), get.getName(),
                get.getReturns()));
        ServiceOp post = model.getServiceOps().get(1);
        assertEquals(Arrays.asList("POST", "Op", SOMultiplicity.ONE, "p2"), Arrays.asList(post.getHttpMethod(),
                post.getName(), post.getReturns(), post.getProcedure().getName()));
    }

    @Test
    public void errorsNameTheFileLineAndOffset() throws Exception {
        File syntax = write("service {\n  \"o\" \"t\";\n}");
        File multiplicity = write("service {\n association \"R\" principal \"A\" (\"c\") multiplicity \"2\"\n"
                + " dependent \"B\" (\"c\") multiplicity \"*\";\n}");
        File unknownWord = write("service { entity \"o\".\"t\" where; }");
        String[] expected = {
            message(50012, syntax.getPath(), message(50027, 2, 7, "\"t\"")),
            message(50012, multiplicity.getPath(), message(50027, 3, 2, "2")),
            message(50012, unknownWord.getPath(), message(50027, 1, 26, "where"))};
        File[] files = {syntax, multiplicity, unknownWord};
        for (int ix = 0; ix < files.length; ix++) {
            try {
                // A file that parses without error fails the test with the message it should have
                // raised.
                OSDLModel.read(files[ix].getPath());
                fail(expected[ix]);
            } catch (ConfigException ex) {
                assertEquals(expected[ix], ex.getMessage());
            }
        }
    }
}
