/*
 * Checks the expression trees built by QueryParser and the tokens produced by ExprLexer. Each
 * parse tree is rendered as nested op(arg1,arg2) text and compared with an expected string, which
 * pins precedence, grouping and the shape of between, in and is null. Malformed queries must throw
 * ParseException.
 */
package ma.omnishore.tracing.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.text.ParseException;

import org.junit.jupiter.api.Test;

class QueryParserTest {

    /**
     * Writes a tree as op(arg1,arg2), leaving out a null second argument.
     */
    private static String tree(String query) throws ParseException {
        return render(new QueryParser().parse(query));
    }

    private static String render(Object node) {
        // Leaves are printed with String.valueOf. Because a null second argument is left out, the
        // null in is(a,null) is a leaf that prints as null, not a missing argument.
        if (!(node instanceof QueryExpr)) {
            return String.valueOf(node);
        }
        QueryExpr expr = (QueryExpr) node;
        return expr.m_op + "(" + render(expr.m_arg1) + (expr.m_arg2 != null ? "," + render(expr.m_arg2) : "") + ")";
    }

    @Test
    void andBindsTighterThanOrAndParenthesesRegroup() throws ParseException {
        // and binds tighter than or, and chains of or group to the left. & and | stand for and and
        // or, and not takes only the comparison after it.
        assertThat(tree("a = 1 or b = 2 and c = 3")).isEqualTo("or(eq(a,1),and(eq(b,2),eq(c,3)))");
        assertThat(tree("(a = 1 or b = 2) and c = 3")).isEqualTo("and(or(eq(a,1),eq(b,2)),eq(c,3))");
        assertThat(tree("a = 1 or b = 2 or c = 3")).isEqualTo("or(or(eq(a,1),eq(b,2)),eq(c,3))");
        assertThat(tree("not a = 1 & b >= 2 | c <= 3")).isEqualTo("or(and(not(eq(a,1)),ge(b,2)),le(c,3))");
    }

    @Test
    void comparisonOperatorsBetweenInAndIsNull() throws ParseException {
        assertThat(tree("a <> 1 and b != 2 and c > 3 and d < 4")).isEqualTo("and(and(and(ne(a,1),ne(b,2)),gt(c,3)),lt(d,4))");
        // between keeps its two bounds under one and node. in builds a right-nested list that ends
        // in a one-argument list(3). not between and is not null wrap the positive form in not.
        assertThat(tree("a between 01/04/2021 and 30/04/2021")).isEqualTo("between(a,and(01/04/2021,30/04/2021))");
        assertThat(tree("a not between 1 and 2")).isEqualTo("not(between(a,and(1,2)))");
        assertThat(tree("a in (1, 2, 3)")).isEqualTo("in(a,list(1,list(2,list(3))))");
        assertThat(tree("a is null")).isEqualTo("is(a,null)");
        assertThat(tree("a is not null")).isEqualTo("not(is(a,null))");
        assertThat(tree("a = b + 1 * 2")).isEqualTo("eq(a,add(b,mul(1,2)))");
        assertThat(tree("Invoice->client->name = x")).isEqualTo("eq(Invoice->client->name,x)");
    }

    @Test
    void lexerQuotesAndSplitsTokens() throws ParseException {
        // Double-quoted tokens keep their quotes, while single quotes and backticks are stripped.
        // A hyphen inside a name stays part of that name, and blank input yields null, not an
        // empty list.
        assertThat(ExprLexer.getTokens("a=\"x y\" and b = 'p q' or `c d`<>e"))
                .containsExactly("a", "=", "\"x y\"", "and", "b", "=", "p q", "or", "c d", "<>", "e");
        assertThat(ExprLexer.getTokens("a = \"say \\\"hi\\\"\"")).containsExactly("a", "=", "\"say \"hi\"\"");
        assertThat(ExprLexer.getTokens("a-b>=1")).containsExactly("a-b", ">=", "1");
        assertThat(ExprLexer.getTokens("!a")).containsExactly("!", "a");
        assertThat(ExprLexer.getTokens("   ")).isNull();
    }

    @Test
    void malformedInputIsRejected() {
        for (String query : new String[] { "a = = 3", "a = \"open", "(a = 1", "a between 1 2", "a in 1", "a is 3", "a = 1 b", "a = 1 \\", "a = 1 and", "a = 1 or not" }) {
            assertThatThrownBy(() -> new QueryParser().parse(query)).as(query).isInstanceOf(ParseException.class);
        }
    }
}
