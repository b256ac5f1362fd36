/*
 * A table-driven shift-reduce parser that turns the token stream of an OSDLLexer into an
 * OSDLModel. parse keeps a stack of parser states and a parallel stack of OSDLNode values.
 * normalYYAction looks up the next action for the current state and lookahead token in compressed
 * tables. A shift pushes the token's value. A reduce pops the rule's symbols, takes the goto state
 * from GOTOYYAction and runs the rule's case, which either builds a node to push or adds a
 * namespace, entity, association or service operation to the model. Parsing ends when the YYSTOP
 * state is shifted, returning the model built during the parse.
 */
package com.sybase.odata.producer.osdl;

import com.sybase.odata.producer.metadata.Multiplicity;
import com.sybase.odata.producer.metadata.SOMultiplicity;
import com.sybase.odata.producer.util.ConfigException;
import com.sybase.odata.producer.util.ProducerMessage;

final class OSDLParser {
    /**
     * Token codes from lexer.getNextToken; each is both a column offset into the action table and
     * a bit position in the check table.
     */
    public static final short OPEN_BRACE = 3;
    public static final short CLOSE_BRACE = 4;
    public static final short OPEN_PAREN = 5;
    public static final short CLOSE_PAREN = 6;
    public static final short DOT = 7;
    public static final short COMMA = 8;
    public static final short SEMI_COLON = 9;
    public static final short STRING = 10;
    public static final short SERVICE = 11;
    public static final short NAMESPACE = 12;
    public static final short KEYS = 13;
    public static final short AS = 14;
    public static final short WITH = 15;
    public static final short WITHOUT = 16;
    public static final short ASSOCIATION = 17;
    public static final short DEPENDENT = 18;
    public static final short MULTIPLICITY = 19;
    public static final short PRINCIPAL = 20;
    public static final short NAVIGATES = 21;
    public static final short FROM = 22;
    public static final short ENTITY = 23;
    public static final short OVER = 24;
    public static final short GENERATE = 25;
    public static final short LOCAL = 26;
    public static final short CONCURRENCYTOKEN = 27;
    public static final short SERVICEOP = 28;
    public static final short GET = 29;
    public static final short POST = 30;
    public static final short RETURNS = 31;
    /**
     * An action value below YYUSED is a state to shift into; a value of YYUSED or more means
     * reduce by rule value minus 105.
     */
    public static final short YYNOACTION = 0;
    public static final short YYEOFTOKEN = 0;
    public static final short YYERRTOKEN = 2;
    public static final short YYETOKEN = 2;
    public static final short YYSTART = 0;
    public static final short YYSTOP = 7;
    public static final short YYERR = 104;
    public static final short YYUSED = 105;
    /**
     * P_OK and P_SYNTAX are the results of normalYYAction. In a raw table entry, bit 32768 marks a
     * reduction, bit 16384 a unit reduction, and the low 14 bits (mask 16383) hold the rule
     * number; e.g. 32768 + 5 is a plain reduction by rule 5.
     */
    private static final int P_OK = 1;
    private static final int P_SYNTAX = 3;
    private static final int RAW_REDUCTION = 32768;
    private static final int RAW_UNIT_REDUCTION = 16384;
    private static final int RAW_MASK = 16383;
    /**
     * Both stacks start with 500 slots and grow by 100 whenever a push would reach the last slot.
     */
    private static final int INITIAL_DEPTH = 500;
    private static final int DEPTH_INCREMENT = 100;
    private OSDLLexer lexer;
    private OSDLModel osdlModel;

    /**
     * Per-state fallback action used when the check bit for the lookahead is clear; 0 means no
     * action, so normalYYAction returns P_SYNTAX.
     */
    static class DefaultActions {
        static final int[] defaultActions = new int[]{0, 0, 0, 32769, 0, 0, 0, 32816, 32768,
                32770, 0,
                32790, 0, 0, 0, 32773, 0, 0, 0, 0, 0, 32772, 0, 0, 32782, 0, 32777, 32776, 32775, 32774, 32771,
                0, 0, 0, 32793, 0, 32798, 0, 32794, 0, 32785, 0, 0, 32791, 32812, 0, 32812, 0, 32779, 32792, 0,
                32795, 0, 0, 32808, 0, 32784, 32783, 32814, 0, 0, 32814, 32780, 0, 32796, 0, 0, 32788, 32800, 0,
                32786, 0, 32811, 0, 32813, 32781, 32810, 0, 32797, 32804, 0, 32778, 0, 32809, 0, 0, 0, 32789,
                0, 32787, 32815, 0, 32802, 0, 0, 32799, 0, 32801, 0, 32803, 32805, 0, 32806, 32807, 0};
    }

    /**
     * Per-state offset into bitCheck; the set of bits found there says which tokens have an
     * explicit entry in the action table for that state.
     */
    static class BitBases {
        static final short[] bitBase =
                new short[]{0, 5, 10, 11, 16, 20, 25, 11, 11, 11, 29, 33, 37, 37, 37, 41, 44, 46, 20, 20, 51, 11, 19, 20, 55, 20, 11, 11, 11, 11, 11, 20, 20, 51, 11, 20, 7, 20, 11, 60, 59, 60, 60, 11, 33, 51, 33, 20, 11, 11, 20, 11, 14, 20, 13, 65, 11, 11, 69, 20, 20, 69, 11, 29, 11, 20, 74, 9, 58, 60, 11, 18, 11, 14, 11, 11, 11, 60, 11, 11, 20, 11, 60, 11, 20, 20, 19, 11, 20, 11, 11, 60, 9, 74, 33, 11, 20, 11, 20, 11, 32, 77, 11, 11, 11};
    }

    static class BitChecks {
        static final short[] bitCheck =
                new short[]{0, 8, 0, 0, 0, 8, 16, 0, 0, 0, 1, 0, 0, 0, 0, 0, 8, 0, 0, 0, 0, 4, 0, 0, 0, 16, 4, 130, 16, 0, 0, 16, 0, 0, 64, 0, 0, 0, 2, 0, 0, 0, 4, 130, 16, 0, 0, 0, 0, 96, 0, 128, 0, 0, 0, 0, 128, 1, 0, 0, 32, 0, 0, 0, 0, 32, 0, 0, 2, 0, 0, 0, 128, 0, 64, 0, 0, 0, 0, 20, 0, 0};
    }

    /**
     * Per-state offset added to the token code to find the explicit action in Actions.action.
     */
    static class ActionBases {
        static final short[] actionBase =
                new short[]{35, 0, 0, 0, 0, 32, 0, 0, 0, 0, 35, 36, 13, 17, 15, 0, 2, 0, 33, 29, 6,
                        0, 34, 28, 0, 25, 0, 0, 0, 0, 0, 24, 24, 4, 0, 27, 35, 28, 0, 0, 34, 0, 0, 0,
                        35, 7, 35, 35, 0, 0, 24, 0, 35, 21, 34, 0, 0, 0, 31, 22, 30, 31, 0, 36, 0, 26,
                        2, 13, 36, 0, 0, 34, 0, 34, 0, 0, 0, 0, 0, 0, 21, 0, 2, 0, 23, 34, 33, 0, 17,
                        0, 0, 0, 11, 3, 34, 0, 17, 0, 31, 0, 36, 0, 0, 0, 0};
    }

    /**
     * Per-state offset added to a nonterminal number to find the goto state in the same
     * Actions.action array.
     */
    static class GotoBases {
        static final short[] gotoBase =
                new short[]{50, 42, 0, 0, 50, 0, 28, 0, 0, 0, 52, 44, 0, 0, 0, 34, 0, 0, 0, 0, 0, 0,
                        52, 53, 44, 0, 0, 0, 0, 0, 0, 46, 45, 0, 0, 0, 52, 52, 0, 47, 44, 51, 50, 0,
                        51, 0, 52, 0, 0, 0, 44, 0, 53, 53, 44, 49, 0, 0, 53, 0, 0, 52, 0, 0, 0, 0, 0,
                        0, 44, 52, 0, 0, 0, 0, 0, 0, 0, 48, 0, 0, 52, 0, 0, 0, 0, 0, 0, 0, 23, 0, 0,
                        46, 0, 0, 0, 0, 25, 0, 0, 0, 0, 0, 0, 0, 0};
    }

    static class Actions {
        static final int[] action =
                new int[]{7, 0, 0, 6, 21, 53, 30, 88, 79, 97, 20, 47, 5, 35, 60, 42, 41, 19, 103,
                        96, 102, 80, 26, 18, 28, 71, 27, 94, 17, 32, 31, 67, 74, 89, 45, 43, 78, 48,
                        39, 34, 75, 100, 9, 33, 90, 62, 1, 55, 98, 59, 25, 91, 37, 85, 65, 23, 77,
                        82, 101, 50, 84, 69, 73, 16, 15, 14, 13, 12, 11, 29, 15, 14, 13, 12, 11, 4,
                        3, 10, 93, 92, 99, 92, 2, 10, 8, 24, 40, 54, 68, 81, 63, 46, 44, 95, 52, 86,
                        70, 57, 56, 83, 87, 66, 22, 36, 49, 51, 38, 64, 58, 61, 76, 72, 0};
    }

    /**
     * Number of right-hand-side symbols each rule pops; a zero means an empty rule that pops
     * nothing.
     */
    static class RuleLengths {
        static final byte[] ruleLength =
                new byte[]{3, 2, 2, 3, 2, 1, 2, 2, 2, 2, 6, 3, 4, 3, 0, 2, 2, 0, 2, 4, 1, 3, 0, 2,
                        4, 2, 2, 2, 3, 2, 0, 6, 0, 4, 1, 3, 3, 3, 5, 5, 0, 2, 5, 5, 0, 2, 0, 3, 2};
    }

    /**
     * Left-hand-side nonterminal of each rule, combined with gotoBase to find the state entered
     * after a reduction.
     */
    static class RuleLhs {
        static final short[] ruleLhs =
                new short[]{32, 32, 33, 34, 34, 35, 35, 36, 36, 36, 37, 40, 40, 46, 42, 42, 42, 43,
                        43, 43, 48, 48, 41, 41, 38, 49, 50, 51, 53, 54, 52, 52, 45, 45, 55, 55, 47,
                        56, 56, 56, 44, 44, 39, 39, 57, 57, 58, 58, 59};
    }

    OSDLParser(OSDLLexer lexer) {
        this.lexer = lexer;
        // Each parser owns its own model, and parse fills and returns it.
        this.osdlModel = new OSDLModel();
    }

    OSDLModel parse() throws ConfigException {

        // stateStack[0] holds the start state and is never a value, so stackTop indexes the
        // current state while valPos counts pushed values, one behind stackTop.
        int[] stateStack = new int[INITIAL_DEPTH];
        int valPos = 0;
        int stackTop = 0;
        int stateno;
        // One-element array used as an out parameter, letting normalYYAction return both a status
        // and the action.
        int[] act = new int[1];
        // The lookahead is read once up front and replaced only after a shift, so a chain of
        // reductions all see the same token.
        short toktype = this.lexer.getNextToken();
        OSDLNode[] valueStack = new OSDLNode[INITIAL_DEPTH];
        OSDLNode yyval;
        stateStack[0] = YYSTART;

        while (true) {
            int errStatus = normalYYAction(toktype, stackTop, stateStack, act);
            stateno = act[0];
            // A non-OK status is reported through the lexer's syntaxError.
            if (errStatus != P_OK) {
                this.lexer.syntaxError();
            }

            if (stateno < YYUSED) {
                // shift
                if (stateno == YYSTOP) {
                    return this.osdlModel;
                }

                // Grown before pushing so that index stackTop + 1 exists; both stacks grow
                // together so they keep the same capacity.
                if (stackTop >= stateStack.length - 1) {
                    stateStack = enlargeStateStack(stateStack);
                    valueStack = enlargeResultStack(valueStack);
                }

                ++stackTop;
                stateStack[stackTop] = stateno;
                // The lexer's value for the shifted token becomes that symbol's entry on the value
                // stack.
                valueStack[valPos] = this.lexer.getTokenValue();
                ++valPos;
                toktype = this.lexer.getNextToken();
            } else {
                // reduce by rule (stateno - YYUSED)
                int ruleno = stateno - YYUSED;
                byte ruleLen = RuleLengths.ruleLength[ruleno];
                // Popping the rule's length leaves valPos at the rule's first symbol, so
                // valueStack[valPos + k] is its k-th right-hand-side symbol.
                if (ruleLen != 0) {
                    // Popping the rule's length leaves valPos at the rule's first symbol, so
                    // valueStack[valPos + k] is the k-th symbol on the right-hand side; e.g. rule 10 has
                    // length 6 and reads offsets 0 to 5.
                    stackTop -= ruleLen;
                    valPos -= ruleLen;
                    // Popping below the start state means the tables and stack disagree, reported
                    // as ConfigException 50006.
                    if (stackTop < 0) {
                        this.fatalParserError();
                    }
                } else if (stackTop >= stateStack.length - 1) {
                    stateStack = this.enlargeStateStack(stateStack);
                    valueStack = this.enlargeResultStack(valueStack);
                }

                // Computed from the state exposed after popping, then pushed as the new current
                // state.
                int newstate = GOTOYYAction(stateStack, stackTop, ruleno);
                ++stackTop;
                stateStack[stackTop] = newstate;
                yyval = null;
                switch (ruleno) {
                    case 0:
                    case 1:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        break;
                    case 2:
                        // The namespace name is the rule's second symbol; the first is the keyword
                        // token's value.
                        this.osdlModel.setNamespace(((StringNode) valueStack[valPos + 1]).getValue());
                        break;
                    case 10:
                        // The navigation node at offset 5 is passed before the column node at
                        // offset 4, matching the Entity constructor's parameter order.
                        this.osdlModel.addEntity(new Entity((DBObjectNode) valueStack[valPos + 0],
                                (StringNode) valueStack[valPos + 1], (WithNode) valueStack[valPos + 2],
                                (ColumnNode) valueStack[valPos + 3], (NavigateNode) valueStack[valPos + 5],
                                (ColumnNode) valueStack[valPos + 4]));
                        break;
                    case 11:
                    case 13:
                        yyval = new DBObjectNode((StringNode) valueStack[valPos + 0],
                                (StringNode) valueStack[valPos + 2]);
                        break;
                    case 12:
                        yyval = new DBObjectNode((StringNode) valueStack[valPos + 1],
                                (StringNode) valueStack[valPos + 3]);
                        break;
                    case 14:
                        yyval = null;
                        break;
                    case 15:
                        yyval = new WithNode(true, (ColumnNode) valueStack[valPos + 1]);
                        break;
                    case 16:
                        yyval = new WithNode(false, (ColumnNode) valueStack[valPos + 1]);
                        break;
                    case 17:
                    case 40:
                        yyval = null;
                        break;
                    case 18:
                    case 23:
                    case 25:
                    case 26:
                    case 27:
                    case 29:
                    case 36:
                    case 41:
                    case 45:
                        // Pass-through rules whose result is simply their second symbol's node,
                        // dropping the leading keyword.
                        yyval = valueStack[valPos + 1];
                        break;
                    case 19:
                        yyval = new ColumnNode((StringNode) valueStack[valPos + 3], true);
                        break;
                    case 20:
                        yyval = new ColumnNode((StringNode) valueStack[valPos + 0]);
                        break;
                    case 21:
                        yyval = new ColumnNode((StringNode) valueStack[valPos + 0],
                                (ColumnNode) valueStack[valPos + 2], false);
                        break;
                    case 22:
                    case 44:
                    case 46:
                        yyval = null;
                        break;
                    case 24:
                        this.osdlModel.addAssociation(
                                new Association((StringNode) valueStack[valPos + 0],
                                        (EndNode) valueStack[valPos + 1],
                                        (EndNode) valueStack[valPos + 2],
                                        (AssociationTableNode) valueStack[valPos + 3]));
                        break;
                    case 28:
                        // An unrecognised multiplicity text stops the parse with ConfigException
                        // 50012, naming the OSDL file and message 50027 with the lexer's token
                        // line, offset and the rejected text.
                        Multiplicity mul = Multiplicity
                                .fromString(((StringNode) valueStack[valPos + 2]).getValue());
                        if (mul == null) {
                            throw new ConfigException(
                                    50012,
                                    this.lexer.getOSDLFilename(),
                                    ProducerMessage.message(50027,
                                            this.lexer.getTokenLine(), this.lexer.getTokenOffset(),
                                            ((StringNode) valueStack[valPos + 2]).getValue()));
                        }

                        yyval = new EndNode((StringNode) valueStack[valPos + 0],
                                (ColumnNode) valueStack[valPos + 1], mul);
                        break;
                    case 30:
                        yyval = null;
                        break;
                    case 31:
                        yyval = new AssociationTableNode((DBObjectNode) valueStack[valPos + 1],
                                (ColumnNode) valueStack[valPos + 3], (ColumnNode) valueStack[valPos + 5]);
                        break;
                    case 32:
                        yyval = null;
                        break;
                    case 33:
                        yyval = valueStack[valPos + 2];
                        break;
                    case 34:
                        yyval = valueStack[valPos + 0];
                        break;
                    case 35:
                        yyval = valueStack[valPos + 0];
                        ((NavigateNode) valueStack[valPos + 0])
                                .addSibling((NavigateNode) valueStack[valPos + 2]);
                        break;
                    case 37:
                        yyval = new NavigateNode((StringNode) valueStack[valPos + 0],
                                (StringNode) valueStack[valPos + 2]);
                        break;
                    case 38:
                        yyval = new NavigateNode((StringNode) valueStack[valPos + 0],
                                (StringNode) valueStack[valPos + 2], true);
                        break;
                    case 39:
                        yyval = new NavigateNode((StringNode) valueStack[valPos + 0],
                                (StringNode) valueStack[valPos + 2], false);
                        break;
                    case 42:
                        this.osdlModel.addServiceOp(new ServiceOp((DBObjectNode) valueStack[valPos + 2],
                                "GET", (StringNode) valueStack[valPos + 3],
                                (StringNode) valueStack[valPos + 4]));
                        break;
                    case 43:
                        this.osdlModel.addServiceOp(new ServiceOp((DBObjectNode) valueStack[valPos + 2],
                                "POST", (StringNode) valueStack[valPos + 3],
                                (StringNode) valueStack[valPos + 4]));
                        break;
                    case 47:
                        // Only validated here; the pushed result is still the original string
                        // node, not the parsed SOMultiplicity.
                        SOMultiplicity som = SOMultiplicity
                                .fromString(((StringNode) valueStack[valPos + 2]).getValue());
                        if (som == null) {
                            throw new ConfigException(
                                    50012,
                                    this.lexer.getOSDLFilename(),
                                    ProducerMessage.message(50027,
                                            this.lexer.getTokenLine(), this.lexer.getTokenOffset(),
                                            ((StringNode) valueStack[valPos + 2]).getValue()));
                        }

                        yyval = valueStack[valPos + 2];
                        break;
                    default:
                        // A rule number with no case skips the push below, so only its goto state
                        // is added to the state stack.
                        continue;
                }

                // The result takes the slot where the rule's first symbol was, so the value stack
                // holds one entry per symbol.
                valueStack[valPos] = yyval;
                ++valPos;
            }
        }
    }


    /**
     * Returns P_OK with either a shift state or a rule number plus YYUSED in act[0], or P_SYNTAX.
     * E.g. token 10 gives bitIndex 10 >> 3 = 1 and bitMask 1 << (10 & 7) = 4, so bit 4 of
     * bitCheck[1 + bitBase[state]] decides whether the action table entry applies.
     */
    private static int normalYYAction(int toktype, int stackTop, int[] stateStack, int[] act) {
        int stateno = stateStack[stackTop];
        int bitIndex = toktype >> 3;
        int bitMask = 1 << (toktype & 7);
        while (true) {
            int newact;
            if (0 != (BitChecks.bitCheck[bitIndex + BitBases.bitBase[stateno]] & bitMask)) {
                newact = Actions.action[toktype + ActionBases.actionBase[stateno]];
                if ((newact & RAW_REDUCTION) == 0) {
                    act[0] = newact;
                    return P_OK;
                }
            } else {
                newact = DefaultActions.defaultActions[stateno];
                if (newact == 0) {
                    return P_SYNTAX;
                }
            }

            int ruleno = newact & RAW_MASK;
            // A unit reduction is resolved in place: the top state is replaced by the goto from
            // the state beneath it and the lookup repeats, without touching the value stack, so
            // parse never sees that rule.
            if ((newact & RAW_UNIT_REDUCTION) == 0) {
                act[0] = ruleno + YYUSED;
                return P_OK;
            }

            short nonterm = RuleLhs.ruleLhs[ruleno];
            stateno = Actions.action[nonterm + GotoBases.gotoBase[stateStack[stackTop - 1]]];
            stateStack[stackTop] = stateno;
        }
    }

    private int GOTOYYAction(int[] stateStack, int stackTop, int ruleno) {
        // Called after parse has popped the rule, so the top state is the one uncovered by the
        // reduction.
        int stateno = stateStack[stackTop];
        short nonterm = RuleLhs.ruleLhs[ruleno];
        return Actions.action[nonterm + GotoBases.gotoBase[stateno]];
    }

    private void fatalParserError() throws ConfigException {
        // Code 50006 is also used by parse when the state stack underflows.
        throw new ConfigException(50006);
    }

    private int[] enlargeStateStack(int[] stateStack) {
        // Copies every existing entry into an array 100 slots larger; the caller must replace its
        // reference with the returned array.
        int[] stackBuf = new int[stateStack.length + DEPTH_INCREMENT];

        for (int i = 0; i < stateStack.length; ++i) {
            stackBuf[i] = stateStack[i];
        }

        return stackBuf;
    }

    private OSDLNode[] enlargeResultStack(OSDLNode[] nodeStack) {
        // Same growth as enlargeStateStack, keeping the value stack the same length as the state
        // stack.
        OSDLNode[] nodeBuf = new OSDLNode[nodeStack.length + DEPTH_INCREMENT];

        for (int i = 0; i < nodeStack.length; ++i) {
            nodeBuf[i] = nodeStack[i];
        }

        return nodeBuf;
    }

}
