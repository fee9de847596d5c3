package ma.omnishore.tracing.util;

import java.text.ParseException;
import java.util.HashMap;

/**
 * QueryParser implements a simple SQL parser in Java. The grammar that is
 * implemented, in approximate rules, is the following: <br>
 * <table width="100%" border="1" cellspacing="2" cellpadding="2">
 * <tr>
 * <td><b>Expression </td>
 * <td><b>Operator </td>
 * <td><b>Keyword </td>
 * <td><b>Notes </td></tr>
 * <tr>
 * <td>||</td>
 * <td>string concatenation</td>
 * <td>concat</td>
 * </tr>
 * <tr>
 * <td>NOT</td>
 * <td>logical negation</td>
 * <td>not</td>
 * </tr>
 * <tr>
 * <td>()</td>
 * <td>Parenthesis</td>
 * <td>()</td>
 * </tr>
 * <tr>
 * <td>AND</td>
 * <td>logical AND</td>
 * <td>and</td>
 * </tr>
 * <tr>
 * <td>OR</td>
 * <td>logical OR</td>
 * <td>or</td>
 * </tr>
 * <tr>
 * <td>IS NULL</td>
 * <td>comparison</td>
 * <td>is</td>
 * </tr>
 * <tr>
 * <td>LIKE</td>
 * <td></td>
 * <td></td>
 * </tr>
 * <tr>
 * <td>&gt;</td>
 * <td></td>
 * <td></td>
 * </tr>
 * <tr>
 * <td>&gt;=</td>
 * <td></td>
 * <td></td>
 * </tr>
 * <tr>
 * <td>&lt;</td>
 * <td></td>
 * <td></td>
 * </tr>
 * <tr>
 * <td>&lt;=</td>
 * <td></td>
 * <td></td>
 * </tr>
 * <tr>
 * <td>!=</td>
 * <td></td>
 * <td></td>
 * </tr>
 * <tr>
 * <td>&lt;&gt;</td>
 * <td></td>
 * <td></td>
 * </tr>
 * <tr>
 * <td>SET OPERATOR</td>
 * <td>Set operator</td>
 * <td>In</td>
 * </tr>
 * <tr>
 * <td>BETWEEN</td>
 * <td>Interval operator</td>
 * <td>between</td>
 * </tr>
 * <tr>
 * <td>+</td>
 * <td>addition</td>
 * <td></td>
 * </tr>
 * <tr>
 * <td>-</td>
 * <td>subtraction</td>
 * <td></td>
 * </tr>
 * <tr>
 * <td>*</td>
 * <td>multiplication</td>
 * <td></td>
 * </tr>
 * <tr>
 * <td>/</td>
 * <td>division</td>
 * <td></td>
 * </tr>
 * <tr>
 * <td>MOD</td>
 * <td>modulus</td>
 * <td></td>
 * </tr>
 * <tr>
 * <td>.</td>
 * <td>member selector</td>
 * </tr>
 * <tr>
 * <td>[]</td>
 * <td>subscript selector</td>
 * </tr>
 * <tr>
 * <td>**</td>
 * <td>exponentiation</td>
 * </tr>
 * <tr>
 * <td>+</td>
 * <td>positive sign</td>
 * </tr>
 * <tr>
 * <td>-</td>
 * <td>negative sign</td>
 * </tr>
 * <tr>
 * <td>parser</td>
 * <td>literals</td>
 * <td>number, string and identifier</td>
 * </tr>
 * </table>
 * <p>
 * Not an exhaustive list of operators and expressions.
 */
public class QueryParser {
    /** The collection of operators available for queries */
    private static final HashMap<String, String> s_operators = new HashMap<String, String>(41);

    static {
        // Maps lower-cased tokens to keywords. The parser compares keywords with ==. That works
        // because every value here is a string literal and literals are interned. Any new keyword
        // must also be a literal, and tokens must go through this table before comparing.
        s_operators.put("not", "not");
        s_operators.put("and", "and");
        s_operators.put("or", "or");
        // Symbol aliases share the word's keyword, so '&' and "and" build the same node.
        s_operators.put("&", "and");
        s_operators.put("|", "or");
        s_operators.put("(", "(");
        s_operators.put(")", ")");
        // Comma is used only as the IN list separator.
        s_operators.put(",", "list");
        s_operators.put("is", "is");
        s_operators.put("=", "eq");
        s_operators.put("!=", "ne");
        s_operators.put("<>", "ne");
        s_operators.put("<", "lt");
        s_operators.put("<=", "le");
        s_operators.put(">", "gt");
        s_operators.put(">=", "ge");
        s_operators.put("**", "exp");
        s_operators.put("*", "mul");
        s_operators.put("/", "div");
        s_operators.put("mod", "mod");
        s_operators.put("+", "add");
        s_operators.put("-", "sub");
        s_operators.put("||", "concat");
        s_operators.put(".", "member");
        s_operators.put("[", "subscr");
        s_operators.put("]", "]");
        s_operators.put("contains", "contains");
        s_operators.put("like", "like");
        s_operators.put("likefile", "likefile");
        s_operators.put("in", "in");
        s_operators.put("between", "between");
        // null is listed so parse_operand accepts it as a literal and IS can check for it. Any
        // other mapped token is rejected as an operand.
        s_operators.put("null", "null");
    }

    /** The array of tokens from the query string */
    private String m_toks[];
    /** Current position in the array of tokens from the query string */
    private int m_toki;

    /**
     * Parses an expression and builds the corresponding expression tree. In
     * theory this represents the actual query.
     * 
     * @param expr
     *            the expression to be parsed format
     * @return the expression tree for the expression
     * @exception ParseException
     *                the expression cannot be parsed
     */
    public QueryExpr parse(String expr) throws ParseException {
        // Parse state lives in fields, so one instance must not parse two expressions at the same
        // time.
        m_toks = ExprLexer.getTokens(expr);
        m_toki = 0;
        Object tree = parse_or_expr();
        QueryExpr res;
        // A lone name or literal comes back as a String. Wrapping it in a "val" node means callers
        // always get a QueryExpr.
        if (tree instanceof String) {
            // if single value expression, wrap as a value node
            res = new QueryExpr();
            res.m_op = "val";
            res.m_arg1 = tree;
        } else {
            res = (QueryExpr) tree;
        }
        // Leftover tokens mean an operator no level accepted. For "a = b = c", the comparison
        // level takes only one operator, so the second "=" stays unread.
        if (m_toki < m_toks.length) {
            // The offset given to ParseException here and below is a token index, not a character
            // position.
            throw new ParseException("Malformed expression at: '" + m_toks[m_toki] + "'", m_toki);
        }
        return res;
    }

    // -------------------------------------------------------------------------
    /**
     * Parses an OR expression in one of the following formats: <br>
     * expression OR and_expr <br>
     * 
     * If the parse tree contains a single string, it is left as such and
     * returned.
     * 
     * @return a tree node or a string value for the expression (or null if
     *         incorrect)
     * @exception ParseException
     *                the expression cannot be parsed
     */
    private Object parse_or_expr() throws ParseException {
        // Lowest precedence level. The loop builds left-associative chains, so "a or b or c" gives
        // or(or(a,b),c).
        Object res = parse_and_expr();
        for (; m_toki < m_toks.length;) {
            String tok = m_toks[m_toki++];
            String keyword = s_operators.get(tok.toLowerCase());
            if (keyword == null) {
                throw new ParseException("Bad operator: '" + tok + "'", m_toki - 1);
            }
            // Other known operators are pushed back for the caller, such as the ')' closing a
            // group.
            if (keyword == "or") {
                QueryExpr expr = new QueryExpr();
                expr.m_op = keyword;
                expr.m_arg1 = res;
                expr.m_arg2 = parse_and_expr();
                res = expr;
            } else {
                m_toki--;
                break;
            }
        }
        return res;
    }

    // -------------------------------------------------------------------------
    /**
     * Parses an AND expression in one of the following formats: <br>
     * expression AND not_expr <br>
     * 
     * If the parse tree contains a single string, it is left as such and
     * returned.
     * 
     * @return a tree node or a string value for the expression (or null if
     *         incorrect)
     * @exception ParseException
     *                the expression cannot be parsed
     */
    private Object parse_and_expr() throws ParseException {
        // Same shape as parse_or_expr one level down, so AND binds tighter: "a or b and c" gives
        // or(a, and(b,c)).
        Object res = parse_not_expr();
        for (; m_toki < m_toks.length;) {
            String tok = m_toks[m_toki++];
            String keyword = s_operators.get(tok.toLowerCase());
            if (keyword == null) {
                throw new ParseException("Bad operator: '" + tok + "'", m_toki - 1);
            }
            if (keyword == "and") {
                QueryExpr expr = new QueryExpr();
                expr.m_op = keyword;
                expr.m_arg1 = res;
                expr.m_arg2 = parse_not_expr();
                res = expr;
            } else {
                m_toki--;
                break;
            }
        }
        return res;
    }

    // -------------------------------------------------------------------------
    /**
     * Parses a NOT expression in one of the following formats: <br>
     * NOT comparison_expr <br>
     * 
     * If the parse tree contains a single string, it is left as such and
     * returned.
     * 
     * @return a tree node or a string value for the expression (or null if
     *         incorrect)
     * @exception ParseException
     *                the expression cannot be parsed
     */
    private Object parse_not_expr() throws ParseException {
        // At end of tokens the operand is missing, as after a trailing AND, OR or NOT.
        if (m_toki >= m_toks.length) {
            throw new ParseException("Missing operand/operator", m_toki - 1);
        }
        Object res;
        String tok = m_toks[m_toki++];
        String keyword = s_operators.get(tok.toLowerCase());
        // NOT recurses on itself, so "not not a" nests two not nodes.
        if (keyword == "not") {
            QueryExpr expr = new QueryExpr();
            expr.m_op = keyword;
            expr.m_arg1 = parse_not_expr();
            res = expr;
        } else {
            m_toki--;
            res = parse_cmp_expr();
        }
        return res;
    }

    // -------------------------------------------------------------------------
    /**
     * Parses an comparison expression in one of the following formats: <br>
     * comparison_expr IS NULL <br>
     * comparison_expr IS NOT NULL <br>
     * comparison_expr comparison_op comparison_expr <br>
     * comparison_expr NOT comparison_op comparison_expr <br>
     * comparison_expr IN '(' expr_list ')' <br>
     * comparison_expr NOT IN '(' expr_list ')' <br>
     * comparison_expr BETWEEN add_expr AND add_expr <br>
     * comparison_expr NOT BETWEEN add_expr AND add_expr <br>
     * 
     * If the parse tree contains a single string, it is left as such and
     * returned.
     * 
     * @return a tree node or a string value for the expression (or null if
     *         incorrect)
     * @exception ParseException
     *                the expression cannot be parsed
     */
    private Object parse_cmp_expr() throws ParseException {
        // Only one comparison operator is taken. A following one is left for parse to reject.
        Object res = parse_add_expr();
        if (m_toki >= m_toks.length) {
            return res;
        }
        String tok = m_toks[m_toki++];
        String keyword = s_operators.get(tok.toLowerCase());
        if (keyword == null) {
            throw new ParseException("Bad operator: '" + tok + "'", m_toki - 1);
        }
        // IS builds is(x, "null"), and IS NOT NULL wraps that in a not node. Any token other than
        // NULL after IS or IS NOT is an error.
        if (keyword == "is") {
            if (m_toki < m_toks.length) {
                tok = m_toks[m_toki++];
                keyword = s_operators.get(tok.toLowerCase());
                QueryExpr expr = new QueryExpr();
                expr.m_op = "is";
                expr.m_arg1 = res;
                expr.m_arg2 = "null";
                res = expr;
                if (keyword == "not") {
                    if (m_toki >= m_toks.length) {
                        throw new ParseException("Missing 'NULL' following: '" + tok + "'", m_toki - 1);
                    }
                    tok = m_toks[m_toki++];
                    keyword = s_operators.get(tok.toLowerCase());
                    expr = new QueryExpr();
                    expr.m_op = "not";
                    expr.m_arg1 = res;
                    res = expr;
                }
                if (keyword != "null") {
                    throw new ParseException("Missing 'NULL' at: '" + tok + "'", m_toki - 1);
                }
            } else {
                throw new ParseException("Missing operand following: '" + tok + "'", m_toki - 1);
            }
        } else {
            boolean isCompl = false;
            // A NOT between operand and operator negates the whole comparison: "a not like b"
            // gives not(like(a,b)).
            if (keyword == "not") {
                if (m_toki >= m_toks.length) {
                    throw new ParseException("Missing operator following: '" + tok + "'", m_toki - 1);
                }
                tok = m_toks[m_toki++];
                isCompl = true;
                keyword = s_operators.get(tok.toLowerCase());
            }
            // The right side is parsed at the additive level, so "a = b + 1" compares against
            // add(b,1).
            if (keyword == "eq" || keyword == "ne" || keyword == "lt" || keyword == "le" || keyword == "gt"
                    || keyword == "ge" || keyword == "contains" || keyword == "like" || keyword == "likefile") {
                QueryExpr expr = new QueryExpr();
                expr.m_op = keyword;
                expr.m_arg1 = res;
                expr.m_arg2 = parse_add_expr();
                res = expr;
            } else if (keyword == "between") {
                QueryExpr expr = new QueryExpr();
                expr.m_op = "between";
                expr.m_arg1 = res;
                Object lo = parse_add_expr();
                tok = "<end>";
                keyword = null;
                if (m_toki < m_toks.length) {
                    tok = m_toks[m_toki++];
                    keyword = s_operators.get(tok.toLowerCase());
                }
                if (keyword != "and") {
                    throw new ParseException("Missing expected 'AND' at: '" + tok + "'", m_toki - 1);
                }
                Object hi = parse_add_expr();
                QueryExpr sub = new QueryExpr();
                sub.m_op = "and";
                sub.m_arg1 = lo;
                sub.m_arg2 = hi;
                expr.m_arg2 = sub;
                res = expr;
            } else if (keyword == "in") {
                QueryExpr expr = new QueryExpr();
                expr.m_op = "in";
                expr.m_arg1 = res;
                tok = "<end>";
                keyword = null;
                if (m_toki < m_toks.length) {
                    tok = m_toks[m_toki++];
                    keyword = s_operators.get(tok.toLowerCase());
                }
                if (keyword != "(") {
                    throw new ParseException("Missing expected '(' at: '" + tok + "'", m_toki - 1);
                }
                expr.m_arg2 = parse_expr_list();
                tok = "<end>";
                keyword = null;
                if (m_toki < m_toks.length) {
                    tok = m_toks[m_toki++];
                    keyword = s_operators.get(tok.toLowerCase());
                }
                if (keyword != ")") {
                    throw new ParseException("Missing expected ')' at: '" + tok + "'", m_toki - 1);
                }
                res = expr;
            } else {
                // Not a comparison operator, so it is pushed back for a lower-precedence level.
                m_toki--;
            }
            if (isCompl) {
                QueryExpr expr = new QueryExpr();
                expr.m_op = "not";
                expr.m_arg1 = res;
                res = expr;
            }
        }
        return res;
    }

    // -------------------------------------------------------------------------
    /**
     * Parses an IN expression list in one of the following formats: <br>
     * expression ',' expression <br>
     * expression ',' expr_list <br>
     * 
     * If the parse tree contains a single string, it is left as such and
     * returned.
     * 
     * @return a tree node or a string value for the expression (or null if
     *         incorrect)
     * @exception ParseException
     *                the expression cannot be parsed
     */
    private Object parse_expr_list() throws ParseException {
        // Builds a right-nested chain ending in null: "(1, 2, 3)" gives list(1, list(2, list(3,
        // null))). An empty list fails earlier because ')' is not a valid operand.
        Object res = parse_add_expr();
        if (m_toki >= m_toks.length) {
            throw new ParseException("Missing closing ')'", m_toki - 1);
        }
        String tok = m_toks[m_toki++];
        String keyword = s_operators.get(tok.toLowerCase());
        QueryExpr expr = new QueryExpr();
        expr.m_op = "list";
        expr.m_arg1 = res;
        expr.m_arg2 = null;
        res = expr;
        // end of list: leave the closing ')' for the caller
        if (keyword == ")") {
            m_toki--;
        } else {
            // A comma is consumed when present. Otherwise the token is pushed back and parsed as
            // the next element.
            if (keyword == "list") {
                if (m_toki >= m_toks.length) {
                    throw new ParseException("Missing 'IN' list or ')' at: '" + tok + "'", m_toki - 1);
                }
            } else {
                m_toki--;
            }
            expr.m_arg2 = parse_expr_list();
            res = expr;
        }
        return res;
    }

    // -------------------------------------------------------------------------
    /**
     * Parses an additive expression in one of the following formats: <br>
     * mul_expr '+' expression <br>
     * mul_expr '-' expression <br>
     * mul_expr || add_expr <br>
     * 
     * If the parse tree contains a single string, it is left as such and
     * returned.
     * 
     * @return a tree node or a string value for the expression (or null if
     *         incorrect)
     * @exception ParseException
     *                the expression cannot be parsed
     */
    private Object parse_add_expr() throws ParseException {
        // '+', '-' and '||' share one level and associate left: "a - b + c" gives add(sub(a,b),c).
        // This needs spaces, since the lexer keeps "a-b" as one token.
        Object res = parse_mul_expr();
        for (; m_toki < m_toks.length;) {
            String tok = m_toks[m_toki++];
            String keyword = s_operators.get(tok.toLowerCase());
            if (keyword == null) {
                throw new ParseException("Bad operator: '" + tok + "'", m_toki - 1);
            }
            if (keyword == "add" || keyword == "sub" || keyword == "concat") {
                QueryExpr expr = new QueryExpr();
                expr.m_op = keyword;
                expr.m_arg1 = res;
                expr.m_arg2 = parse_mul_expr();
                res = expr;
            } else {
                m_toki--;
                break;
            }
        }
        return res;
    }

    // -------------------------------------------------------------------------
    /**
     * Parses a multiplicative expression in one of the following formats: <br>
     * unary_expr '*' expression <br>
     * unary_expr '/' expression <br>
     * unary_expr MOD expression <br>
     * 
     * If the parse tree contains a single string, it is left as such and
     * returned.
     * 
     * @return a tree node or a string value for the expression (or null if
     *         incorrect)
     * @exception ParseException
     *                the expression cannot be parsed
     */
    private Object parse_mul_expr() throws ParseException {
        // Binds tighter than addition: "a + b * c" gives add(a, mul(b,c)).
        Object res = parse_unary_expr();
        for (; m_toki < m_toks.length;) {
            String tok = m_toks[m_toki++];
            String keyword = s_operators.get(tok.toLowerCase());
            if (keyword == null) {
                throw new ParseException("Bad operator: '" + tok + "'", m_toki - 1);
            }
            if (keyword == "mul" || keyword == "div" || keyword == "mod") {
                QueryExpr expr = new QueryExpr();
                expr.m_op = keyword;
                expr.m_arg1 = res;
                expr.m_arg2 = parse_unary_expr();
                res = expr;
            } else {
                m_toki--;
                break;
            }
        }
        return res;
    }

    // -------------------------------------------------------------------------
    /**
     * Parses a unary expression in one of the following formats: <br>
     * exponent_expr <br>
     * '-' unary_expr <br>
     * '+' unary_expr <br>
     * 
     * If the parse tree contains a single string, it is left as such and
     * returned.
     * 
     * @return a tree node or a string value for the expression (or null if
     *         incorrect)
     * @exception ParseException
     *                the expression cannot be parsed
     */
    private Object parse_unary_expr() throws ParseException {
        // Unlike parse_operand, running out of tokens here is an error, so "a +" fails.
        if (m_toki >= m_toks.length) {
            throw new ParseException("Missing operand/operator", m_toki - 1);
        }
        String tok = m_toks[m_toki++];
        String keyword = s_operators.get(tok.toLowerCase());
        Object res;
        // A sign is its own token only when a space follows it. "-3" reaches here as one literal
        // token.
        if (keyword == "add" || keyword == "sub") {
            QueryExpr expr = new QueryExpr();
            if (keyword == "add") {
                expr.m_op = "pos";
            } else {
                expr.m_op = "neg";
            }
            expr.m_arg1 = parse_unary_expr();
            res = expr;
        } else {
            m_toki--;
            res = parse_expo_expr();
        }
        return res;
    }

    // -------------------------------------------------------------------------
    /**
     * Parses an exponentiation expression in one of the following formats: <br>
     * operand_expr ** unary_expr <br>
     * operand_expr <br>
     * 
     * If the parse tree contains a single string, it is left as such and
     * returned.
     * 
     * @return a tree node or a string value for the expression (or null if
     *         incorrect)
     * @exception ParseException
     *                the expression cannot be parsed
     */
    private Object parse_expo_expr() throws ParseException {
        // The exponent is parsed by parse_unary_expr. This makes ** right-associative and allows a
        // signed exponent: "2 ** 3 ** 2" gives exp(2, exp(3,2)).
        Object res = parse_operand();
        if (m_toki >= m_toks.length) {
            return res;
        }
        String tok = m_toks[m_toki++];
        String keyword = s_operators.get(tok.toLowerCase());
        if (keyword == null) {
            throw new ParseException("Bad operator: '" + tok + "'", m_toki - 1);
        }
        if (keyword == "exp") {
            QueryExpr expr = new QueryExpr();
            expr.m_op = keyword;
            expr.m_arg1 = res;
            expr.m_arg2 = parse_unary_expr();
            res = expr;
        } else {
            m_toki--;
        }
        return res;
    }

    // -------------------------------------------------------------------------
    /**
     * Parses an operand in one of the following formats: <br>
     * name_expression <br>
     * number <br>
     * NULL <br>
     * '(' or_expression ')' <br>
     * 
     * If the parse tree contains a single string, it is left as such and
     * returned.
     * 
     * @return a tree node or a string value for the expression (or null if
     *         incorrect)
     * @exception ParseException
     *                the expression cannot be parsed
     */
    private Object parse_operand() throws ParseException {
        if (m_toki >= m_toks.length) {
            return null;
        }
        String tok = m_toks[m_toki++];
        Object res;
        String keyword = s_operators.get(tok.toLowerCase());
        if (keyword != null) {
            // NULL is returned exactly as written, keeping its case.
            if (keyword == "null") {
                res = tok;
            } else if (keyword == "(") {
                // A group restarts at the lowest precedence. Its ')' is the token that
                // parse_or_expr pushed back.
                res = parse_or_expr();
                tok = "<end>";
                keyword = null;
                if (m_toki < m_toks.length) {
                    tok = m_toks[m_toki++];
                    keyword = s_operators.get(tok.toLowerCase());
                }
                if (keyword != ")") {
                    throw new ParseException("Missing closing ')' at: '" + tok + "'", m_toki - 1);
                }
            } else {
                throw new ParseException("Bad operand: '" + tok + "'", m_toki - 1);
            }
        } else {
            // Tokens starting with a quote or an identifier char (letters, digits, '_', '$') go
            // through name parsing, so numbers do too. Others, such as "-3", are returned
            // unchanged.
            char ch = tok.charAt(0);
            if (ch == '"' || ch == '\'' || Character.isJavaIdentifierPart(ch)) {
                m_toki--;
                res = parse_name_expr();
            } else {
                res = tok;
            }
        }
        return res;
    }

    // -------------------------------------------------------------------------
    /**
     * Parses a name expression in one of the following formats: <br>
     * name <br>
     * name '.' name <br>
     * name '[' add_expr ']' <br>
     * 
     * If the parse tree contains a single string, it is left as such and
     * returned.
     * 
     * @return a tree node and/or name token for the expression (or null if
     *         incorrect)
     * @exception ParseException
     *                the expression cannot be parsed
     */
    private Object parse_name_expr() throws ParseException {
        Object res;
        if (m_toki >= m_toks.length) {
            return null;
        }
        String tok = m_toks[m_toki++];
        String keyword = s_operators.get(tok.toLowerCase());
        char ch = tok.charAt(0);
        // Operator words such as "and" cannot start a name.
        if (keyword == null && (ch == '"' || ch == '\'' || Character.isJavaIdentifierPart(ch))) {
            res = tok;
            for(; m_toki < m_toks.length;) {
                tok = m_toks[m_toki++];
                keyword = s_operators.get(tok.toLowerCase());
                // A quoted name loses its quotes only when '.' or '[' follows. A bare quoted
                // string stays quoted.
                if ((keyword == "member" || keyword == "subscr") && (res instanceof String)) {
                    tok = (String) res;
                    ch = tok.charAt(0);
                    if (ch == '"' || ch == '\'') {
                        res = tok.substring(1, tok.length() - 1);
                    }
                }
                // '.' acts as a member operator only as its own token, as in "a . b". Chains nest
                // left: member(member(a,b),c).
                if (keyword == "member") {
                    // The "<end>" sentinel starts with '<', so at end of tokens the name check
                    // below fails and reports it.
                    tok = "<end>";
                    if (m_toki < m_toks.length) {
                        tok = m_toks[m_toki++];
                        keyword = s_operators.get(tok.toLowerCase());
                    }
                    ch = tok.charAt(0);
                    if (ch == '"' || ch == '\'') {
                        tok = tok.substring(1, tok.length() - 1);
                    } else if (keyword != null || !Character.isJavaIdentifierPart(ch)) {
                        throw new ParseException("Missing name or string at: '" + tok + "'", m_toki - 1);
                    }
                    QueryExpr expr = new QueryExpr();
                    expr.m_op = "member";
                    expr.m_arg1 = res;
                    expr.m_arg2 = tok;
                    res = expr;
                } else if (keyword == "subscr") {
                    QueryExpr expr = new QueryExpr();
                    expr.m_op = "subscr";
                    expr.m_arg1 = res;
                    // The subscript is any additive expression and must be followed by ']'.
                    expr.m_arg2 = parse_add_expr();
                    res = expr;
                    tok = "<end>";
                    keyword = null;
                    if (m_toki < m_toks.length) {
                        tok = m_toks[m_toki++];
                        keyword = s_operators.get(tok.toLowerCase());
                    }
                    if (keyword != "]") {
                        throw new ParseException("Missing closing ']' at: '" + tok + "'", m_toki - 1);
                    }
                } else {
                    m_toki--;
                    break;
                }
            }
        } else {
            throw new ParseException("Missing name or string at: '" + tok + "'", m_toki - 1);
        }
        return res;
    }
}
