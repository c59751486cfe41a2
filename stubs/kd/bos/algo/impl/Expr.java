// Stand-in for the platform's in-memory DataSet engine (kd.bos.algo): the evaluator for filter/select/addField expressions.
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.DataType;

/**
 * Forms: names (dotted names are one name), numbers (123, 123L, 1.5), 'text', true, false, null,
 * + - * /, unary minus, = == <> != > >= < <=, and or not !, in (..), not in (..), is [not] null,
 * case when .. then .. [else ..] end, cast(x as type). No function calls: the callers use none.
 * Keywords ignore case. Null rules: null = null is true, null <> x is
 * true, other comparisons with null are false, arithmetic with null gives null.
 */
public final class Expr {
    private static final Set<String> RESERVED = Set.of("and", "or", "not", "in", "is", "case", "when",
            "then", "else", "end", "as", "null", "true", "false");

    private final String text;
    private final Node root;
    private final Set<String> names;

    private Expr(String text, Node root, Set<String> names) {
        this.text = text;
        this.root = root;
        this.names = Collections.unmodifiableSet(names);
    }

    public static Expr parse(String text) {
        if (text == null) {
            throw new IllegalArgumentException("Empty expression");
        }
        List<Tok> toks = tokenize(text);
        Parser p = new Parser(text, toks);
        Node n = p.expr();
        p.expectEnd();
        return new Expr(text.trim(), n, p.names);
    }

    public Object eval(Function<String, Object> resolver) {
        return root.eval(resolver);
    }

    public Set<String> names() {
        return names;
    }

    /** Splits at top-level commas; each item is "expr", "expr alias" or "expr as alias". */
    public static List<SelectItem> parseSelectList(String list) {
        List<Tok> toks = tokenize(list);
        List<SelectItem> items = new ArrayList<>();
        int depth = 0;
        int from = 0;
        for (int i = 0; i < toks.size(); i++) {
            Tok t = toks.get(i);
            if (t.isOp("(")) {
                depth++;
            } else if (t.isOp(")")) {
                depth--;
            } else if (t.isKw("case")) {
                depth++;
            } else if (t.isKw("end")) {
                depth--;
            }
            if (t.kind == 'e' || (depth == 0 && t.isOp(","))) {
                if (i > from) {
                    items.add(parseItem(list, new ArrayList<>(toks.subList(from, i))));
                }
                from = i + 1;
            }
        }
        return items;
    }

    private static SelectItem parseItem(String src, List<Tok> toks) {
        Tok last = toks.get(toks.size() - 1);
        toks.add(new Tok('e', "", null, last.end, last.end));
        Parser p = new Parser(src, toks);
        Node n = p.expr();
        String text = src.substring(toks.get(0).start, toks.get(p.pos - 1).end).trim();
        String alias = null;
        if (p.kw("as") || (p.peek().kind == 'i' && !RESERVED.contains(p.peek().lower()))) {
            Tok a = p.next();
            if (a.kind != 'i') {
                throw p.error("alias expected");
            }
            alias = a.text;
        }
        p.expectEnd();
        return new SelectItem(new Expr(text, n, p.names), alias);
    }

    /** Static result type from the field types; null when nothing is known (a null literal). */
    DataType type(Function<String, DataType> fieldTypes) {
        return root.type(fieldTypes);
    }

    @Override
    public String toString() {
        return text;
    }

    // ---------------------------------------------------------------- tokens

    private static final class Tok {
        final char kind; // n number, s string, i identifier, o operator, e end
        final String text;
        final Object val;
        final int start;
        final int end;

        Tok(char kind, String text, Object val, int start, int end) {
            this.kind = kind;
            this.text = text;
            this.val = val;
            this.start = start;
            this.end = end;
        }

        String lower() {
            return text.toLowerCase(Locale.ROOT);
        }

        boolean isOp(String op) {
            return kind == 'o' && text.equals(op);
        }

        boolean isKw(String kw) {
            return kind == 'i' && text.equalsIgnoreCase(kw);
        }
    }

    private static List<Tok> tokenize(String s) {
        List<Tok> out = new ArrayList<>();
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            int st = i;
            if (Character.isWhitespace(c)) {
                i++;
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
                while (i < n && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
                    i++;
                }
                String num = s.substring(st, i);
                Object val;
                if (i < n && (s.charAt(i) == 'L' || s.charAt(i) == 'l')) {
                    val = Long.parseLong(num);
                    i++;
                } else if (num.contains(".")) {
                    val = new BigDecimal(num);
                } else {
                    long l = Long.parseLong(num);
                    val = l == (int) l ? (Object) (int) l : (Object) l;
                }
                out.add(new Tok('n', s.substring(st, i), val, st, i));
            } else if (c == '\'') {
                StringBuilder sb = new StringBuilder();
                i++;
                while (true) {
                    if (i >= n) {
                        throw new IllegalArgumentException("Unclosed quote in expression: " + s);
                    }
                    char d = s.charAt(i++);
                    if (d == '\'') {
                        if (i < n && s.charAt(i) == '\'') {
                            sb.append('\'');
                            i++;
                        } else {
                            break;
                        }
                    } else {
                        sb.append(d);
                    }
                }
                out.add(new Tok('s', s.substring(st, i), sb.toString(), st, i));
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || "_$.".indexOf(s.charAt(i)) >= 0)) {
                    i++;
                }
                out.add(new Tok('i', s.substring(st, i), null, st, i));
            } else {
                String two = i + 1 < n ? s.substring(i, i + 2) : "";
                if (List.of("<>", "!=", "==", ">=", "<=").contains(two)) {
                    i += 2;
                } else if ("=<>+-*/(),!".indexOf(c) >= 0) {
                    i++;
                } else {
                    throw new IllegalArgumentException("Unexpected '" + c + "' in expression: " + s);
                }
                out.add(new Tok('o', s.substring(st, i), null, st, i));
            }
        }
        out.add(new Tok('e', "", null, n, n));
        return out;
    }

    // ---------------------------------------------------------------- parser

    private static final class Parser {
        final String src;
        final List<Tok> toks;
        final Set<String> names = new LinkedHashSet<>();
        int pos;

        Parser(String src, List<Tok> toks) {
            this.src = src;
            this.toks = toks;
        }

        Tok peek() {
            return toks.get(pos);
        }

        Tok next() {
            return toks.get(pos++);
        }

        boolean kw(String k) {
            if (peek().isKw(k)) {
                pos++;
                return true;
            }
            return false;
        }

        boolean op(String o) {
            if (peek().isOp(o)) {
                pos++;
                return true;
            }
            return false;
        }

        void expectKw(String k) {
            if (!kw(k)) {
                throw error("'" + k + "' expected");
            }
        }

        void expectOp(String o) {
            if (!op(o)) {
                throw error("'" + o + "' expected");
            }
        }

        void expectEnd() {
            if (peek().kind != 'e') {
                throw error("unexpected '" + peek().text + "'");
            }
        }

        IllegalArgumentException error(String msg) {
            return new IllegalArgumentException(msg + " at position " + peek().start + " in expression: " + src);
        }

        Node expr() {
            Node l = and();
            while (kw("or")) {
                l = new Logic(false, l, and());
            }
            return l;
        }

        Node and() {
            Node l = not();
            while (kw("and")) {
                l = new Logic(true, l, not());
            }
            return l;
        }

        Node not() {
            if (kw("not") || op("!")) {
                return new Not(not());
            }
            return cmp();
        }

        Node cmp() {
            Node l = add();
            Tok t = peek();
            if (t.kind == 'o' && List.of("=", "==", "<>", "!=", ">", ">=", "<", "<=").contains(t.text)) {
                pos++;
                return new Cmp(t.text, l, add());
            }
            if (kw("is")) {
                boolean neg = kw("not");
                expectKw("null");
                return new IsNull(l, neg);
            }
            boolean neg = false;
            if (t.isKw("not") && toks.get(pos + 1).isKw("in")) {
                pos++;
                neg = true;
            }
            if (kw("in")) {
                expectOp("(");
                List<Node> list = new ArrayList<>();
                if (!peek().isOp(")")) {
                    do {
                        list.add(expr());
                    } while (op(","));
                }
                expectOp(")");
                return new In(l, list, neg);
            }
            return l;
        }

        Node add() {
            Node l = mul();
            while (peek().isOp("+") || peek().isOp("-")) {
                char o = next().text.charAt(0);
                l = new Arith(o, l, mul());
            }
            return l;
        }

        Node mul() {
            Node l = unary();
            while (peek().isOp("*") || peek().isOp("/")) {
                char o = next().text.charAt(0);
                l = new Arith(o, l, unary());
            }
            return l;
        }

        Node unary() {
            if (op("-")) {
                return new Neg(unary());
            }
            if (op("+")) {
                return unary();
            }
            return primary();
        }

        Node primary() {
            Tok t = next();
            if (t.kind == 'n' || t.kind == 's') {
                return new Lit(t.val);
            }
            if (t.isOp("(")) {
                Node e = expr();
                expectOp(")");
                return e;
            }
            if (t.kind != 'i') {
                pos--;
                throw error("value expected");
            }
            String k = t.lower();
            switch (k) {
                case "null":
                    return new Lit(null);
                case "true":
                case "false":
                    return new Lit(Boolean.valueOf(k));
                case "case":
                    return caseWhen();
                default:
                    break;
            }
            if (RESERVED.contains(k)) {
                pos--;
                throw error("value expected");
            }
            if (k.equals("cast") && peek().isOp("(")) {
                pos++;
                Node e = expr();
                expectKw("as");
                Tok type = next();
                if (op("(")) { // decimal(18,2) and the like: precision is ignored
                    while (!op(")")) {
                        if (next().kind == 'e') {
                            throw error("')' expected");
                        }
                    }
                }
                expectOp(")");
                return new Cast(e, castType(type.lower()));
            }
            if (peek().isOp("(")) {
                pos--;
                throw error("unknown function '" + t.text + "'");
            }
            names.add(t.text);
            return new Name(t.text);
        }

        Node caseWhen() {
            List<Node> conds = new ArrayList<>();
            List<Node> vals = new ArrayList<>();
            while (kw("when")) {
                conds.add(expr());
                expectKw("then");
                vals.add(expr());
            }
            if (conds.isEmpty()) {
                throw error("'when' expected");
            }
            Node other = kw("else") ? expr() : new Lit(null);
            expectKw("end");
            return new Case(conds, vals, other);
        }

        DataType castType(String t) {
            switch (t) {
                case "string": case "varchar": case "char": case "text":
                    return DataType.StringType;
                case "long": case "bigint":
                    return DataType.LongType;
                case "int": case "integer":
                    return DataType.IntegerType;
                case "bigdecimal": case "decimal": case "numeric":
                    return DataType.BigDecimalType;
                case "double": case "float":
                    return DataType.DoubleType;
                case "boolean": case "bool":
                    return DataType.BooleanType;
                case "date": case "datetime": case "timestamp":
                    return DataType.DateType;
                default:
                    throw error("unknown cast type '" + t + "'");
            }
        }
    }

    // ---------------------------------------------------------------- nodes

    private interface Node {
        Object eval(Function<String, Object> r);

        /** Static result type from the field types; null when unknown (a null literal). */
        default DataType type(Function<String, DataType> t) {
            return DataType.BooleanType;
        }
    }

    private record Lit(Object v) implements Node {
        public Object eval(Function<String, Object> r) {
            return v;
        }

        public DataType type(Function<String, DataType> t) {
            return v == null ? null : Values.typeOf(v);
        }
    }

    private record Name(String name) implements Node {
        public Object eval(Function<String, Object> r) {
            return r.apply(name);
        }

        public DataType type(Function<String, DataType> t) {
            return t.apply(name);
        }
    }

    private record Neg(Node e) implements Node {
        public Object eval(Function<String, Object> r) {
            Object v = e.eval(r);
            if (v == null) {
                return null;
            }
            return Values.isIntegral(v) ? (Object) (-((Number) v).longValue()) : Values.toBigDecimal(v).negate();
        }

        public DataType type(Function<String, DataType> t) {
            DataType d = e.type(t);
            return d == DataType.IntegerType ? DataType.LongType : d;
        }
    }

    private record Not(Node e) implements Node {
        public Object eval(Function<String, Object> r) {
            return !Values.truth(e.eval(r));
        }
    }

    private record Logic(boolean and, Node l, Node r) implements Node {
        public Object eval(Function<String, Object> res) {
            boolean a = Values.truth(l.eval(res));
            return and ? a && Values.truth(r.eval(res)) : a || Values.truth(r.eval(res));
        }
    }

    /** = and <> are null-safe (null = null is true); the ordering comparisons are false on null. */
    private record Cmp(String op, Node l, Node r) implements Node {
        public Object eval(Function<String, Object> res) {
            Object a = l.eval(res);
            Object b = r.eval(res);
            if (op.equals("=") || op.equals("==")) {
                return Values.eq(a, b);
            }
            if (op.equals("<>") || op.equals("!=")) {
                return !Values.eq(a, b);
            }
            if (a == null || b == null) {
                return false;
            }
            int c = Values.compare(a, b);
            switch (op) {
                case ">":
                    return c > 0;
                case ">=":
                    return c >= 0;
                case "<":
                    return c < 0;
                default:
                    return c <= 0;
            }
        }
    }

    private record IsNull(Node e, boolean neg) implements Node {
        public Object eval(Function<String, Object> r) {
            return (e.eval(r) == null) != neg;
        }
    }

    private record In(Node e, List<Node> list, boolean neg) implements Node {
        public Object eval(Function<String, Object> r) {
            Object v = e.eval(r);
            boolean found = list.stream().anyMatch(n -> Values.eq(v, n.eval(r)));
            return found != neg;
        }
    }

    /** Null operands give null; + with text concatenates; two integral operands give Long except for /. */
    private record Arith(char op, Node l, Node r) implements Node {
        public Object eval(Function<String, Object> res) {
            Object a = l.eval(res);
            Object b = r.eval(res);
            if (a == null || b == null) {
                return null;
            }
            if (op == '+' && (a instanceof String || b instanceof String)) {
                return Values.toStr(a) + Values.toStr(b);
            }
            if (op != '/' && Values.isIntegral(a) && Values.isIntegral(b)) {
                long x = ((Number) a).longValue();
                long y = ((Number) b).longValue();
                return op == '+' ? x + y : op == '-' ? x - y : x * y;
            }
            BigDecimal x = Values.toBigDecimal(a);
            BigDecimal y = Values.toBigDecimal(b);
            switch (op) {
                case '+':
                    return x.add(y);
                case '-':
                    return x.subtract(y);
                case '*':
                    return x.multiply(y);
                default:
                    return y.signum() == 0 ? null : x.divide(y, 10, RoundingMode.HALF_UP);
            }
        }

        public DataType type(Function<String, DataType> t) {
            DataType a = l.type(t);
            DataType b = r.type(t);
            if (op == '+' && (a == DataType.StringType || b == DataType.StringType)) {
                return DataType.StringType;
            }
            if (a == DataType.ObjectType || b == DataType.ObjectType) {
                return DataType.ObjectType;
            }
            return op != '/' && rank(a) == 1 && rank(b) == 1 ? DataType.LongType : DataType.BigDecimalType;
        }
    }

    private record Case(List<Node> conds, List<Node> vals, Node other) implements Node {
        public Object eval(Function<String, Object> r) {
            for (int i = 0; i < conds.size(); i++) {
                if (Values.truth(conds.get(i).eval(r))) {
                    return vals.get(i).eval(r);
                }
            }
            return other.eval(r);
        }

        /** Equal branch types stay, numbers widen, anything else is ObjectType. */
        public DataType type(Function<String, DataType> t) {
            List<Node> all = new ArrayList<>(vals);
            all.add(other);
            DataType out = null;
            for (Node n : all) {
                DataType d = n.type(t);
                if (d == null || d == out) {
                    continue;
                }
                if (out == null) {
                    out = d;
                } else if (rank(out) > 0 && rank(d) > 0) {
                    out = rank(out) == 1 && rank(d) == 1 ? DataType.LongType : DataType.BigDecimalType;
                } else {
                    return DataType.ObjectType;
                }
            }
            return out;
        }
    }

    private record Cast(Node e, DataType to) implements Node {
        public Object eval(Function<String, Object> r) {
            Object v = e.eval(r);
            if (to == DataType.StringType) {
                return Values.toStr(v);
            } else if (to == DataType.LongType) {
                return Values.toLong(v);
            } else if (to == DataType.IntegerType) {
                return Values.toInteger(v);
            } else if (to == DataType.BigDecimalType) {
                return Values.toBigDecimal(v);
            } else if (to == DataType.DoubleType) {
                return v == null ? null : Values.toBigDecimal(v).doubleValue();
            } else if (to == DataType.BooleanType) {
                return Values.toBool(v);
            }
            return Values.toDate(v);
        }

        public DataType type(Function<String, DataType> t) {
            return to;
        }
    }

    /** 1 for Integer and Long, 2 for BigDecimal and Double, 0 for the rest. */
    private static int rank(DataType d) {
        if (d == DataType.IntegerType || d == DataType.LongType) {
            return 1;
        }
        return d == DataType.BigDecimalType || d == DataType.DoubleType ? 2 : 0;
    }
}
