// Stand-in for the platform API (kd.bos.algo): the expressions DataSet operations take (select, filter, addField,
// sum), parsed by recursive descent against a RowMeta: field names, numbers (0, 0L, 0.0), 'strings', true, false,
// + - * /, unary minus, = != < <= > >=, and/or, parentheses, case when .. end.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Expr {
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(\\d+(\\.\\d+)?[lL]?|'(?:[^']|'')*'|[A-Za-z_][A-Za-z0-9_.]*|!=|<=|>=|[-+*/()=<>])");
    private static final List<String> KEYWORDS = Arrays.asList(
            "case", "when", "then", "else", "end", "and", "or", "true", "false");

    private final String op;
    private final Object value;
    private final DataType type;
    private final Expr[] args;

    private Expr(String op, Object value, DataType type, Expr... args) {
        this.op = op;
        this.value = value;
        this.type = type;
        this.args = args;
    }

    DataType type() {
        return type;
    }

    /** Parses "expr [alias]": returns the expression and its column name (the alias, else the text). */
    static Object[] parseAliased(String text, RowMeta meta) {
        Parser p = new Parser(text, meta);
        Expr e = p.or();
        String alias = p.peek() != null && isName(p.peek()) ? p.take() : text.trim();
        p.expectEnd();
        return new Object[] {e, alias};
    }

    static Expr parse(String text, RowMeta meta) {
        Parser p = new Parser(text, meta);
        Expr e = p.or();
        p.expectEnd();
        return e;
    }

    private static boolean isName(String token) {
        return Character.isLetter(token.charAt(0)) || token.charAt(0) == '_' ? !KEYWORDS.contains(token.toLowerCase()) : false;
    }

    Object eval(Object[] row) {
        switch (op) {
            case "const":
                return value;
            case "field":
                return row[(Integer) value];
            case "neg": {
                Object a = args[0].eval(row);
                return a == null ? null : convert(decimal(a).negate(), type);
            }
            case "+":
            case "-":
            case "*":
            case "/": {
                BigDecimal a = decimal(args[0].eval(row));
                BigDecimal b = decimal(args[1].eval(row));
                if (a == null || b == null) {
                    return null;
                }
                BigDecimal r = "+".equals(op) ? a.add(b) : "-".equals(op) ? a.subtract(b)
                        : "*".equals(op) ? a.multiply(b) : a.divide(b, MathContext.DECIMAL128);
                return convert(r, type);
            }
            case "and":
                return Boolean.TRUE.equals(args[0].eval(row)) && Boolean.TRUE.equals(args[1].eval(row));
            case "or":
                return Boolean.TRUE.equals(args[0].eval(row)) || Boolean.TRUE.equals(args[1].eval(row));
            case "case":
                for (int i = 0; i + 1 < args.length; i += 2) {
                    if (Boolean.TRUE.equals(args[i].eval(row))) {
                        return convert(args[i + 1].eval(row), type);
                    }
                }
                return args.length % 2 == 1 ? convert(args[args.length - 1].eval(row), type) : null;
            default: {
                Object a = args[0].eval(row);
                Object b = args[1].eval(row);
                if (a == null || b == null) {
                    return null;
                }
                int c = compare(a, b);
                switch (op) {
                    case "=":
                        return c == 0;
                    case "!=":
                        return c != 0;
                    case "<":
                        return c < 0;
                    case "<=":
                        return c <= 0;
                    case ">":
                        return c > 0;
                    default:
                        return c >= 0;
                }
            }
        }
    }

    /** Orders two non-null values: numbers by value, dates by time, the rest by text. */
    static int compare(Object a, Object b) {
        if (a instanceof Number || b instanceof Number) {
            return decimal(a).compareTo(decimal(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        return a.toString().compareTo(b.toString());
    }

    static BigDecimal decimal(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Number) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return new BigDecimal(v.toString().trim());
    }

    /** Gives a number the Java class of its column type. */
    static Object convert(Object v, DataType type) {
        if (!(v instanceof Number)) {
            return v;
        }
        if (type == DataType.BigDecimalType) {
            return decimal(v);
        }
        if (type == DataType.LongType) {
            return ((Number) v).longValue();
        }
        return type == DataType.IntegerType ? (Object) ((Number) v).intValue() : v;
    }

    /** The wider of two numeric types (BigDecimal over Long over Integer). */
    private static DataType numeric(DataType a, DataType b) {
        if (a == DataType.BigDecimalType || b == DataType.BigDecimalType || a == DataType.AnyType || b == DataType.AnyType) {
            return DataType.BigDecimalType;
        }
        return a == DataType.IntegerType && b == DataType.IntegerType ? DataType.IntegerType : DataType.LongType;
    }

    private static final class Parser {
        private final List<String> tokens = new ArrayList<>();
        private final RowMeta meta;
        private final String text;
        private int pos;

        Parser(String text, RowMeta meta) {
            this.text = text;
            this.meta = meta;
            Matcher m = TOKEN.matcher(text);
            int at = 0;
            while (at < text.length() && !text.substring(at).trim().isEmpty()) {
                if (!m.find(at) || m.start() != at) {
                    throw error();
                }
                tokens.add(m.group(1));
                at = m.end();
            }
        }

        private IllegalArgumentException error() {
            return new IllegalArgumentException("cannot parse expression: " + text);
        }

        String peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }

        String take() {
            if (pos >= tokens.size()) {
                throw error();
            }
            return tokens.get(pos++);
        }

        private boolean accept(String token) {
            if (token.equalsIgnoreCase(peek() == null ? "" : peek())) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(String token) {
            if (!accept(token)) {
                throw error();
            }
        }

        void expectEnd() {
            if (peek() != null) {
                throw error();
            }
        }

        Expr or() {
            Expr e = and();
            while (accept("or")) {
                e = new Expr("or", null, DataType.BooleanType, e, and());
            }
            return e;
        }

        private Expr and() {
            Expr e = comparison();
            while (accept("and")) {
                e = new Expr("and", null, DataType.BooleanType, e, comparison());
            }
            return e;
        }

        private Expr comparison() {
            Expr e = sum();
            String t = peek();
            if (Arrays.asList("=", "!=", "<", "<=", ">", ">=").contains(t)) {
                pos++;
                return new Expr(t, null, DataType.BooleanType, e, sum());
            }
            return e;
        }

        private Expr sum() {
            Expr e = product();
            while ("+".equals(peek()) || "-".equals(peek())) {
                String op = take();
                Expr r = product();
                e = new Expr(op, null, numeric(e.type, r.type), e, r);
            }
            return e;
        }

        private Expr product() {
            Expr e = unary();
            while ("*".equals(peek()) || "/".equals(peek())) {
                String op = take();
                Expr r = unary();
                e = new Expr(op, null, "/".equals(op) ? DataType.BigDecimalType : numeric(e.type, r.type), e, r);
            }
            return e;
        }

        private Expr unary() {
            if (accept("-")) {
                Expr e = unary();
                return new Expr("neg", null, e.type, e);
            }
            return primary();
        }

        private Expr primary() {
            String t = take();
            if (t.equals("(")) {
                Expr e = or();
                expect(")");
                return e;
            }
            if (Character.isDigit(t.charAt(0))) {
                if (t.contains(".")) {
                    return new Expr("const", new BigDecimal(t), DataType.BigDecimalType);
                }
                boolean isLong = t.endsWith("L") || t.endsWith("l");
                return new Expr("const", Long.valueOf(isLong ? t.substring(0, t.length() - 1) : t), DataType.LongType);
            }
            if (t.startsWith("'")) {
                return new Expr("const", t.substring(1, t.length() - 1).replace("''", "'"), DataType.StringType);
            }
            switch (t.toLowerCase()) {
                case "true":
                case "false":
                    return new Expr("const", Boolean.valueOf(t.toLowerCase()), DataType.BooleanType);
                case "case":
                    return caseWhen();
                default:
                    if (!isName(t)) {
                        throw error();
                    }
                    int index = meta.indexOf(t);
                    return new Expr("field", index, meta.field(index).getDataType());
            }
        }

        private Expr caseWhen() {
            List<Expr> parts = new ArrayList<>();
            DataType type = null;
            while (accept("when")) {
                parts.add(or());
                expect("then");
                Expr value = or();
                parts.add(value);
                type = caseType(type, value.type);
            }
            if (parts.isEmpty()) {
                throw error();
            }
            if (accept("else")) {
                Expr value = or();
                parts.add(value);
                type = caseType(type, value.type);
            }
            expect("end");
            return new Expr("case", null, type, parts.toArray(new Expr[0]));
        }

        private DataType caseType(DataType sofar, DataType next) {
            if (sofar == null || sofar == DataType.AnyType) {
                return next;
            }
            boolean numbers = sofar != DataType.StringType && sofar != DataType.BooleanType && sofar != DataType.DateType
                    && next != DataType.StringType && next != DataType.BooleanType && next != DataType.DateType;
            return numbers && next != DataType.AnyType ? numeric(sofar, next) : sofar;
        }
    }
}
