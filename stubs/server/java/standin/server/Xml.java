// Part of the stand-in for the app's backend, which can't be had: the "MyXml" bodies of the
// protocol - writing replies and reading request bodies.
package standin.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Replies: no declaration, no whitespace, explicit closing tags, & < > escaped in text. */
public final class Xml {
    private Xml() {
    }

    public static String esc(Object v) {
        String s = Db.text(v);
        StringBuilder b = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&' -> b.append("&amp;");
                case '<' -> b.append("&lt;");
                case '>' -> b.append("&gt;");
                default -> b.append(c);
            }
        }
        return b.toString();
    }

    public static String unesc(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    /** {@code <name>value</name>}. */
    public static String el(String name, Object value) {
        return "<" + name + ">" + esc(value) + "</" + name + ">";
    }

    /** {@code <open><line><column>v</column>...</line>...</root>}; open may carry attributes ("sqlres id=1"). */
    public static String lines(String open, List<Object[]> rows) {
        String root = open.split(" ", 2)[0];
        StringBuilder b = new StringBuilder("<").append(open).append('>');
        for (Object[] row : rows) {
            b.append("<line>");
            for (Object v : row) b.append(el("column", v));
            b.append("</line>");
        }
        return b.append("</").append(root).append('>').toString();
    }

    /** {@code <line><tag1>v1</tag1>...</line>} with named tags (for the homework commands' sections). */
    public static String line(String[] tags, Object[] values) {
        StringBuilder b = new StringBuilder("<line>");
        for (int i = 0; i < tags.length; i++) b.append(el(tags[i], values[i]));
        return b.append("</line>").toString();
    }

    // ---- reading request bodies ----

    /** An element: attributes (quoted or not), unescaped text, children in order. */
    public static final class Node {
        public final String name;
        public final Map<String, String> attrs = new LinkedHashMap<>();
        public final List<Node> children = new ArrayList<>();
        public String text = "";

        Node(String name) {
            this.name = name;
        }

        public Node child(String n) {
            for (Node c : children) if (c.name.equals(n)) return c;
            return null;
        }

        public List<Node> all(String n) {
            List<Node> out = new ArrayList<>();
            for (Node c : children) if (c.name.equals(n)) out.add(c);
            return out;
        }

        /** Text of the last child with that name (a repeated tag keeps its last value), or null. */
        public String get(String n) {
            String v = null;
            for (Node c : children) if (c.name.equals(n)) v = c.text;
            return v;
        }
    }

    /** Elements whose content the client sends raw (SQL with bare '<', HTML answers): taken up to the closing tag. */
    private static final Set<String> RAW = Set.of("sql", "answer");

    /** Parses a forest of roots. Lenient: '<' starts a tag only before a letter or '/'. */
    public static List<Node> parse(String s) {
        List<Node> roots = new ArrayList<>();
        int[] pos = {0};
        while (true) {
            int lt = nextTag(s, pos[0]);
            if (lt < 0 || s.startsWith("</", lt)) break;
            pos[0] = lt;
            roots.add(element(s, pos));
        }
        return roots;
    }

    private static int nextTag(String s, int from) {
        for (int i = s.indexOf('<', from); i >= 0 && i + 1 < s.length(); i = s.indexOf('<', i + 1)) {
            char c = s.charAt(i + 1);
            if (Character.isLetter(c) || c == '/') return i;
        }
        return -1;
    }

    private static Node element(String s, int[] pos) {
        int i = pos[0] + 1;
        int j = i;
        while (j < s.length() && " \t\r\n>/".indexOf(s.charAt(j)) < 0) j++;
        Node n = new Node(s.substring(i, j));
        // attributes: name=value, name="value", name='value'
        while (j < s.length() && s.charAt(j) != '>' && !s.startsWith("/>", j)) {
            if (Character.isWhitespace(s.charAt(j))) { j++; continue; }
            int k = j;
            while (k < s.length() && s.charAt(k) != '=' && s.charAt(k) != '>' && !Character.isWhitespace(s.charAt(k))) k++;
            String attrName = s.substring(j, k);
            String attrValue = "";
            if (k < s.length() && s.charAt(k) == '=') {
                k++;
                if (k < s.length() && (s.charAt(k) == '"' || s.charAt(k) == '\'')) {
                    int e = s.indexOf(s.charAt(k), k + 1);
                    if (e < 0) e = s.length();
                    attrValue = s.substring(k + 1, e);
                    k = Math.min(e + 1, s.length());
                } else {
                    int e = k;
                    while (e < s.length() && s.charAt(e) != '>' && !Character.isWhitespace(s.charAt(e))) e++;
                    attrValue = s.substring(k, e);
                    k = e;
                }
            }
            if (!attrName.isEmpty()) n.attrs.put(attrName, Xml.unesc(attrValue));
            j = k;
        }
        if (s.startsWith("/>", j)) { pos[0] = j + 2; return n; }
        j = Math.min(j + 1, s.length());
        String close = "</" + n.name + ">";
        if (RAW.contains(n.name)) {
            int e = s.indexOf(close, j);
            if (e < 0) e = s.length();
            n.text = s.substring(j, e);
            pos[0] = Math.min(e + close.length(), s.length());
            return n;
        }
        StringBuilder text = new StringBuilder();
        while (j < s.length()) {
            int lt = nextTag(s, j);
            if (lt < 0) { text.append(s, j, s.length()); j = s.length(); break; }
            text.append(s, j, lt);
            if (s.startsWith("</", lt)) {
                int gt = s.indexOf('>', lt);
                j = gt < 0 ? s.length() : gt + 1;
                break;
            }
            pos[0] = lt;
            n.children.add(element(s, pos));
            j = pos[0];
        }
        n.text = unesc(text.toString());
        pos[0] = j;
        return n;
    }
}
