/*
 * Stand-in for SharePoint Online and Microsoft Graph (test and example use only).
 */
package stubs;

import java.util.Locale;

/**
 * Stand-in for SharePoint Online and Microsoft Graph: the value of a calculated column whose
 * formula is arithmetic (+ - * / and parentheses) over numbers and [Column] references, such as
 * "=[Progress]*2"; any other formula gives no value.
 */
final class Calc {

    private final String s;
    private final Tenant.SpList list;
    private final Tenant.Item item;
    private int pos;

    private Calc(String s, Tenant.SpList list, Tenant.Item item) {
        this.s = s;
        this.list = list;
        this.item = item;
    }

    static Object evaluate(Tenant.Field f, Tenant.SpList list, Tenant.Item item) {
        if (f.formula == null || !f.formula.startsWith("=")) {
            return null;
        }
        try {
            Calc c = new Calc(f.formula.substring(1), list, item);
            Double v = c.expression();
            c.skip();
            if (v == null || c.pos != c.s.length()) {
                return null;
            }
            // A text result is Java's double text, so a value of 4 becomes "4.0", where SharePoint
            // would show 4.
            return f.outputType.toLowerCase(Locale.ROOT).equals("text") ? String.valueOf(v) : v;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void skip() {
        while (pos < s.length() && s.charAt(pos) == ' ') {
            pos++;
        }
    }

    private Double expression() {
        Double v = term();
        while (v != null) {
            skip();
            if (pos < s.length() && (s.charAt(pos) == '+' || s.charAt(pos) == '-')) {
                char op = s.charAt(pos++);
                Double w = term();
                if (w == null) {
                    return null;
                }
                v = op == '+' ? v + w : v - w;
            } else {
                break;
            }
        }
        return v;
    }

    private Double term() {
        Double v = factor();
        while (v != null) {
            skip();
            if (pos < s.length() && (s.charAt(pos) == '*' || s.charAt(pos) == '/')) {
                char op = s.charAt(pos++);
                Double w = factor();
                if (w == null) {
                    return null;
                }
                // Division by zero gives Infinity or NaN here, where SharePoint shows #DIV/0!.
                v = op == '*' ? v * w : v / w;
            } else {
                break;
            }
        }
        return v;
    }

    private Double factor() {
        skip();
        if (pos >= s.length()) {
            return null;
        }
        char c = s.charAt(pos);
        if (c == '(') {
            pos++;
            Double v = expression();
            skip();
            pos++;
            return v;
        }
        if (c == '[') {
            int end = s.indexOf(']', pos);
            String name = s.substring(pos + 1, end);
            pos = end + 1;
            for (Tenant.Field f : list.fields) {
                if (f.title.equalsIgnoreCase(name) || f.internalName.equalsIgnoreCase(name)) {
                    Object v = item.values.get(f.internalName);
                    return v instanceof Number ? ((Number) v).doubleValue() : v == null ? 0.0 : null;
                }
            }
            return null;
        }
        int start = pos;
        while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) {
            pos++;
        }
        return start == pos ? null : Double.parseDouble(s.substring(start, pos));
    }
}
