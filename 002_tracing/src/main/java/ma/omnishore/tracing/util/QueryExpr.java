/*
 * Plain mutable node with public fields and no behaviour; the parser fills the fields directly.
 */
package ma.omnishore.tracing.util;

/**
 * Node of the expression tree built by QueryParser. m_op is the keyword of the operator, such as
 * "and", "eq" or "between"; each argument is either a QueryExpr or a String token, and m_arg2 is
 * null for unary operators.
 */
public class QueryExpr {
    public String m_op;
    public Object m_arg1;
    public Object m_arg2;
}
