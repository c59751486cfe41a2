// Stand-in for the platform's in-memory DataSet engine (kd.bos.algo): one "expr [as] alias" item of a select list.
package kd.bos.algo.impl;

public final class SelectItem {
    public final Expr expr;
    /** The alias if one was given, else the expression text trimmed. */
    public final String alias;

    public SelectItem(Expr expr, String alias) {
        this.expr = expr;
        this.alias = alias != null ? alias : expr.toString();
    }

    @Override
    public String toString() {
        return expr + " as " + alias;
    }
}
