/*
 * Stand-in machinery (not a platform class): turns the expressions that the code writes for data sets and
 * queries ("number account.number", "case when isleaf or isassist then assgrp else 0 end assgrp",
 * "x = null") into H2 SQL, naming each identifier through a mapper so that it is quoted or joined.
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

public final class SqlExpr {

    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("case", "when", "then", "else", "end",
            "and", "or", "not", "null", "is", "in", "like", "as", "between", "true", "false", "distinct", "asc",
            "desc", "cast", "varchar", "bigint", "int", "integer", "decimal", "boolean"));

    private SqlExpr() {
    }

    /** Splits a comma separated list at its top level (not inside brackets or quotes). */
    public static List<String> split(String list) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < list.length(); i++) {
            char c = list.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                add(items, list.substring(start, i));
                start = i + 1;
            }
        }
        add(items, list.substring(start));
        return items;
    }

    private static void add(List<String> items, String item) {
        if (!item.trim().isEmpty()) {
            items.add(item.trim());
        }
    }

    /** An item "expr [as] alias" as {expr, name}: the name is the alias, else the expression as written. */
    public static String[] alias(String item) {
        List<String> tokens = tokens(item.trim());
        int n = tokens.size();
        if (n >= 2 && isIdentifier(tokens.get(n - 1))) {
            String prev = tokens.get(n - 2);
            String alias = unquote(tokens.get(n - 1));
            if ("as".equalsIgnoreCase(prev)) {
                return new String[]{String.join(" ", tokens.subList(0, n - 2)), alias};
            }
            if (isIdentifier(prev) || isLiteral(prev) || ")".equals(prev) || "end".equalsIgnoreCase(prev)
                    || "null".equalsIgnoreCase(prev) || "true".equalsIgnoreCase(prev) || "false".equalsIgnoreCase(prev)) {
                return new String[]{String.join(" ", tokens.subList(0, n - 1)), alias};
            }
        }
        String expr = item.trim();
        return new String[]{expr, n == 1 ? unquote(expr) : expr};
    }

    /** The expression in H2 SQL: each identifier through the mapper, "= null" as "is null". */
    public static String sql(String expr, Function<String, String> identifier) {
        List<String> tokens = tokens(expr);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tokens.size(); i++) {
            String t = tokens.get(i);
            String next = i + 1 < tokens.size() ? tokens.get(i + 1) : "";
            if (("=".equals(t) || "!=".equals(t) || "<>".equals(t)) && "null".equalsIgnoreCase(next)) {
                sb.append("=".equals(t) ? " is" : " is not");
            } else if (isIdentifier(t) && !"(".equals(next)) {
                sb.append(' ').append(identifier.apply(unquote(t)));
            } else {
                sb.append(' ').append(t);
            }
        }
        return sb.toString().trim();
    }

    /** The name quoted as an H2 identifier. */
    public static String quote(String name) {
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    public static boolean isIdentifier(String token) {
        if (token.startsWith("\"")) {
            return true;
        }
        char c = token.charAt(0);
        return (Character.isLetter(c) || c == '_') && !KEYWORDS.contains(token.toLowerCase());
    }

    private static boolean isLiteral(String token) {
        char c = token.charAt(0);
        return c == '\'' || Character.isDigit(c);
    }

    private static String unquote(String token) {
        return token.startsWith("\"") ? token.substring(1, token.length() - 1).replace("\"\"", "\"") : token;
    }

    private static List<String> tokens(String s) {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int j = i + 1;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            } else if (c == '\'' || c == '"') {
                while (j < s.length() && (s.charAt(j) != c || (j + 1 < s.length() && s.charAt(j + 1) == c && j++ >= 0))) {
                    j++;
                }
                j++;
            } else if (Character.isDigit(c)) {
                while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                    j++;
                }
            } else if (Character.isLetter(c) || c == '_') {
                while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '.')) {
                    j++;
                }
            } else if (j < s.length() && "!=<>".indexOf(c) >= 0 && "=>".indexOf(s.charAt(j)) >= 0) {
                j++;
            }
            tokens.add(s.substring(i, Math.min(j, s.length())));
            i = j;
        }
        return tokens;
    }
}
