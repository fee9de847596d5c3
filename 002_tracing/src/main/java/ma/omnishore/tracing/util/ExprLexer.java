package ma.omnishore.tracing.util;

import java.text.ParseException;
import java.util.Vector;

/**
 * Static implementation of a simple expression lexer. Uses SQL-like rules.
 * Tokens are defined as: <br>
 * identifiers: letter or _ char, followed by 0 or more alpha-numeric chars <br>
 * strings: 0 or more characters surrounded by quotes. Allowed quotes are single and double
 * characters. Within quoted strings, the enclosing quote is escaped with a backslash.
 * Back-quotes may be used too; they are not kept in the returned token. <br>
 * operands: 0 or more punctuation characters that are not needed for other tokens. <br>
 * spaces: whitespace characters to be ignored. <br>
 * 
 *
 */
public abstract class ExprLexer {
    /**
     * Extracts first token in an expression. If the string starts with a
     * quoting character, the token will be the quoted string.
     * 
     * @param line
     *            the expression to parse.
     * @param pos
     *            position in line to start parsing.
     * @param tok
     *            buffer to write found token in (cleared first).
     * @return the position of the first free character in line (after token),
     *         or 0 if none.
     * @exception ParseException
     *                the expression is malformed.
     */
    public static int getToken(String line, int pos, StringBuffer tok) throws ParseException {
        // getTokens reuses one buffer across calls, so it is cleared before each token.
        tok.setLength(0);
        int len = line.length();
        int i = pos;
        char ch = ' ';
        for (; i < len; i++) {
            ch = line.charAt(i);
            if (ch != ' ' && ch != '\t' && ch != '\n' && ch != '\r' && ch != '\f') {
                break;
            }
        }
        // Only whitespace is left, so 0 signals end of input. A real token always ends past
        // position 0, so 0 is never a valid resume position.
        if (i >= len) {
            return 0;
        }
        // Double and single quotes stay in the token and a back-quote is dropped. A space marks
        // unquoted mode.
        char quote = ch;
        if (quote == '"' || quote == '\'') {
            tok.append(ch);
            i++;
        } else if (quote == '`') {
            i++;
        } else {
            quote = ' ';
        }
        ch = ' ';
        loop: while (i < len) {
            ch = line.charAt(i++);
            if (quote == ' ') {
                switch (ch) {
                // These always end the current word and are pushed back (i--) so they become their
                // own one-character token on the next call. For example, "a=b" gives "a", "=",
                // "b".
                case ',':
                case '"':
                case '\'':
                case '(':
                case ')':
                case '=':
                    if (tok.length() == 0) {
                        tok.append(ch);
                    } else {
                        i--;
                    }
                    break loop;
                case ' ':
                case '\t':
                case '\n':
                case '\f':
                case '\r':
                    i--;
                    break loop;
                // Becomes "**" or "||" when the next char repeats. Otherwise the lookahead is
                // pushed back.
                case '*':
                case '|':
                    if (tok.length() == 0) {
                        tok.append(ch);
                        if (i < len) {
                            char ch2 = line.charAt(i++);
                            if (ch2 == ch) {
                                tok.append(ch2);
                            } else {
                                i--;
                            }
                        }
                    } else {
                        i--;
                    }
                    break loop;
                // "<=" and "<>" are single tokens.
                case '<':
                    if (tok.length() == 0) {
                        tok.append(ch);
                        if (i < len) {
                            char ch2 = line.charAt(i++);
                            if (ch2 == '=' || ch2 == '>') {
                                tok.append(ch2);
                            } else {
                                i--;
                            }
                        }
                    } else {
                        i--;
                    }
                    break loop;
                case '>':
                    if (tok.length() == 0) {
                        tok.append(ch);
                        if (i < len) {
                            char ch2 = line.charAt(i++);
                            if (ch2 == '=') {
                                tok.append(ch2);
                            } else {
                                i--;
                            }
                        }
                        break loop;
                    }
                    if (tok.length() == 1 && tok.toString().equals("-")) {
                        tok.append(ch);
                    }
                    i--;
                    break loop;
                case '!':
                    if (tok.length() == 0) {
                        tok.append(ch);
                        if (i < len) {
                            char ch2 = line.charAt(i++);
                            if (ch2 == '=') {
                                tok.append(ch2);
                            } else {
                                i--;
                            }
                        }
                    } else {
                        i--;
                    }
                    break loop;
                // These do not end a word, so "a-b" and "x+1" are one token each. Write "a - b" to
                // get separate tokens. A following '>' is kept, giving "->".
                case '&':
                case '+':
                case '-':
                    tok.append(ch);
                    if (i < len) {
                        char ch2 = line.charAt(i++);
                        if (ch2 == '>') {
                            tok.append(ch2);
                        } else {
                            i--;
                        }
                    }
                    break;
                // Outside quotes a backslash takes the next char literally. A backslash at end of
                // input is an error.
                case '\\':
                    if (i < len) {
                        ch = line.charAt(i++);
                        tok.append(ch);
                    } else {
                        throw new ParseException("Missing escaped character", i);
                    }
                    break;
                // Anything else, including '.', '[', ']' and '/', extends the word, so "a.b" is a
                // single token.
                default:
                    tok.append(ch);
                    break;
                }
            } else if (ch == quote) {
                // The closing quote ends the token, and i already points past it.
                if (quote != '`') {
                    tok.append(ch);
                }
                break;
            } else if (ch == '\\') {
                if (i < len) { // check for escaped quote
                    ch = line.charAt(i++);
                    if (ch == quote) {
                        tok.append(ch);
                        // An escaped quote does not close the string.
                        ch = '\\';
                    } else {
                        tok.append('\\');
                        i--;
                    }
                } else {
                    throw new ParseException("Missing closing quote (" + quote + ")", i);
                }
            } else {
                tok.append(ch);
            }
        }
        // End of line was reached while quoted, without the closing quote.
        if (quote != ' ' && ch != quote) {
            throw new ParseException("Missing closing quote (" + quote + ")", i);
        }
        // Position just after the token, where the next call resumes.
        return i;
    }

    /**
     * Converts expression to tokens. Single quotes are removed from the
     * tokens; double-quoted strings keep their quotes. Tokens
     * are examined for the following, which is left to syntactical analysis: <br>
     * - identifiers <br>
     * - numbers <br>
     * - strings (if first character is a quote or double quote) <br>
     * Tokens are returned as an array of strings.
     * 
     * @param line
     *            the expression to parse.
     * @return the tokens, or null if there are none.
     * @exception ParseException
     *                the expression is malformed.
     */
    public static String[] getTokens(String line) throws ParseException {
        Vector<String> vec = new Vector<String>(10);
        StringBuffer tok = new StringBuffer(20);
        int n = 0;

        do {
            n = getToken(line, n, tok);
            if (n > 0) {
                // Every single quote is removed, even inside double-quoted strings, so
                // single-quoted literals reach the parser unquoted.
                vec.add(tok.toString().replace("'", ""));
            }
        } while (n > 0);
        n = vec.size();
        if (n == 0) {
            // Empty or whitespace-only input yields null, not an empty array.
            return null;
        }
        String[] arr = new String[n];
        if (n > 0) {
            vec.toArray(arr);
        }
        return arr;
    }

    private ExprLexer() {
    }
}
