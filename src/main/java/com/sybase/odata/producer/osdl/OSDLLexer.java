/*
 * Reads the OSDL text for the parser one token at a time. It keeps the position, the current line
 * number and where that line starts, so each token carries its line and a 1-based offset.
 * getNextToken skips whitespace and then reads one of three things: a double-quoted string with no
 * escapes that may not span lines, a single punctuation character, or a run of letters looked up
 * as a keyword. Anything else is thrown at once as a ConfigException. The parser reads the token's
 * value, line and offset after each getNextToken call, so they describe the last token read.
 */
package com.sybase.odata.producer.osdl;

import com.sybase.odata.producer.util.ConfigException;
import com.sybase.odata.producer.util.ProducerMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * Splits the text of an OSDL file into the OSDLParser's tokens: punctuation, double-quoted
 * strings and keywords (in any case), with the line and offset where each starts.
 */
final class OSDLLexer {
    private static final Map<String, Short> KEYWORDS = new HashMap<String, Short>();
    private static final String PUNCTUATION = "{}().,;";
    /**
     * The entries follow the order of PUNCTUATION, so a character's index in that string picks its
     * token; for example, '(' is at index 2 and gives OPEN_PAREN.
     */
    private static final short[] PUNCTUATION_TOKENS = {OSDLParser.OPEN_BRACE,
            OSDLParser.CLOSE_BRACE, OSDLParser.OPEN_PAREN, OSDLParser.CLOSE_PAREN,
            OSDLParser.DOT, OSDLParser.COMMA, OSDLParser.SEMI_COLON};

    static {
        String[] words = {"service", "namespace", "keys", "as", "with", "without", "association",
                "dependent", "multiplicity", "principal", "navigates", "from", "entity", "over",
                "generate", "local", "concurrencytoken", "serviceop", "get", "post", "returns"};
        for (int ix = 0; ix < words.length; ix++) {
            // Keyword tokens are numbered consecutively from OSDLParser.SERVICE in array order.
            // The array must therefore follow the order of the parser's token constants:
            // "namespace" gets SERVICE + 1, "keys" gets SERVICE + 2, and so on.
            KEYWORDS.put(words[ix], (short) (OSDLParser.SERVICE + ix));
        }
    }

    private final String text;
    private final String fileName;
    private int pos = 0;
    private int line = 1;
    /**
     * Text position of the first character of the current line; a token's offset is its start
     * minus this, plus one.
     */
    private int lineStart = 0;
    private int tokenLine;
    private int tokenOffset;
    private String tokenText = "";
    private StringNode tokenValue;

    OSDLLexer(String text, String fileName) {
        this.text = text;
        this.fileName = fileName;
    }

    /**
     * @return the next token's type, 0 at the end of the text
     */
    short getNextToken() throws ConfigException {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            // Only '\n' starts a new line. In "\r\n" the '\r' is skipped as plain whitespace, so
            // both line endings count lines the same way.
            if (text.charAt(pos++) == '\n') {
                line++;
                lineStart = pos;
            }
        }
        int start = pos;
        tokenLine = line;
        tokenOffset = start - lineStart + 1;
        tokenValue = null;
        // Only whitespace was left. The empty text stops an error at end of input from showing the
        // previous token.
        if (pos == text.length()) {
            tokenText = "";
            return OSDLParser.YYEOFTOKEN;
        }
        char ch = text.charAt(pos++);
        short token;
        if (ch == '"') {
            int end = text.indexOf('"', pos);
            // An unclosed string, or one whose closing quote is on a later line, is reported with
            // just the opening quote as its text, at the place where it began.
            if (end < 0 || text.substring(pos, end).indexOf('\n') >= 0) {
                tokenText = text.substring(start, pos);
                syntaxError();
            }
            tokenValue = new StringNode(text.substring(pos, end));
            pos = end + 1;
            token = OSDLParser.STRING;
        } else if (PUNCTUATION.indexOf(ch) >= 0) {
            token = PUNCTUATION_TOKENS[PUNCTUATION.indexOf(ch)];
        } else {
            // The first character is already consumed, so a word that starts with a non-letter,
            // such as "5abc", takes the letters after it and then fails the keyword lookup.
            while (pos < text.length() && Character.isLetter(text.charAt(pos))) {
                pos++;
            }
            tokenText = text.substring(start, pos);
            // Lowercasing makes keywords case-insensitive: "Entity", "ENTITY" and "entity" all
            // give the same token.
            Short keyword = KEYWORDS.get(tokenText.toLowerCase());
            if (keyword == null) {
                // syntaxError always throws, so a null keyword is never unboxed on the next line.
                syntaxError();
            }
            token = keyword;
        }
        // Set here for strings and punctuation too; for a string the text includes both quotes.
        tokenText = text.substring(start, pos);
        return token;
    }

    /**
     * @return the value of the token just read: a StringNode for a STRING, else null
     */
    OSDLNode getTokenValue() {
        return tokenValue;
    }

    /**
     * Reports the token just read as a syntax error.
     */
    void syntaxError() throws ConfigException {
        // Message 50027 gives the token's line, offset and text, and is wrapped in message 50012
        // with the file's name.
        throw new ConfigException(50012, fileName,
                ProducerMessage.message(50027, tokenLine, tokenOffset, tokenText));
    }

    String getOSDLFilename() {
        return fileName;
    }

    int getTokenLine() {
        return tokenLine;
    }

    int getTokenOffset() {
        return tokenOffset;
    }
}
