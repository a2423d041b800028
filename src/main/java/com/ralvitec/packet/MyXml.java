package com.ralvitec.packet;

import android.util.Log;

import com.ralvitec.common.CommFuncs;
import com.ralvitec.packet.NetPacket.StrPos;

import java.util.ArrayList;

/**
 * Small XML-like tree parser for the server reply bodies and the app's .cfg files:
 * a forest of elements "<name attr=v attr="v">text or children</name>" (also "<name/>"), no
 * declaration. The parse works on the bytes (markup characters are ASCII, which neither a GBK
 * trail byte nor a UTF-8 byte can be), slices keep byte offsets into the parsed buffer and their
 * str is the decoded text with &lt; &gt; &amp; unescaped.
 */
public class MyXml {
	public static class MyXmlElementAttr {
		public StrPos name;
		public StrPos value;
	}

	public static class MyXmlElement {
		public StrPos name;
		public StrPos value;                            // text of a leaf, "" when it has children
		public ArrayList<MyXmlElementAttr> attrList;    // null when no attribute
		public ArrayList<MyXmlElement> childList;       // null when no child element
	}

	/** Server bodies (GBK). Appends the roots to rootList; 0 on success, negative if malformed. */
	public static int parseMyXml(byte[] buf, ArrayList<MyXmlElement> rootList) {
		return parseMyXmlBuf(buf, rootList, true);
	}

	/** The app's own files, read back with String.getBytes() (the default charset, UTF-8 on Android). */
	public static int parseMyXmlUtf(byte[] buf, ArrayList<MyXmlElement> rootList) {
		return parseMyXmlBuf(buf, rootList, false);
	}

	public static MyXmlElementAttr getMyXmlElementAttr(MyXmlElement element, String name) {
		if (element.attrList == null)
			return null;
		for (int i = 0; i < element.attrList.size(); i++) {
			MyXmlElementAttr attr = element.attrList.get(i);
			if (attr.name.str.equals(name))
				return attr;
		}
		return null;
	}

	/** Debug dump of a (possibly partial) tree. */
	public static void printfMyXml(byte[] buf, ArrayList<MyXmlElement> rootList) {
		if (rootList == null)
			return;
		StringBuilder sb = new StringBuilder(1024);
		printfElements(rootList, 0, sb);
		Log.d("MyXml", sb.toString());
	}

	public static void freeMyXml(ArrayList<MyXmlElement> rootList) {
		if (rootList == null)
			return;
		for (int i = 0; i < rootList.size(); i++) {
			MyXmlElement element = rootList.get(i);
			if (element.childList != null) {
				freeMyXml(element.childList);
				element.childList = null;
			}
			element.attrList = null;
		}
		rootList.clear();
	}

	private static int parseMyXmlBuf(byte[] buf, ArrayList<MyXmlElement> rootList, boolean gbk) {
		ArrayList<MyXmlElement> stack = new ArrayList<MyXmlElement>();   // open elements
		int len = buf.length;
		int pos = 0;

		while (pos < len) {
			if ((buf[pos] != '<') || (pos + 1 >= len) || !isTagStart(buf[pos + 1])) {
				// text: taken at the closing tag of a leaf; between roots only blanks are allowed
				if ((stack.size() == 0) && !isBlank(buf[pos]))
					return -1;
				pos++;
				continue;
			}

			int p;
			if (buf[pos + 1] == '/') {            // closing tag
				int ns = pos + 2;
				p = ns;
				while ((p < len) && (buf[p] != '>') && !isBlank(buf[p]))
					p++;
				int ne = p;
				while ((p < len) && isBlank(buf[p]))
					p++;
				if ((p >= len) || (buf[p] != '>'))
					return -2;
				if (stack.size() == 0)
					return -3;
				MyXmlElement element = stack.remove(stack.size() - 1);
				if (!sameBytes(buf, element.name.offset, element.name.len, ns, ne - ns))
					return -4;
				if (element.childList == null)
					element.value = newStrPos(buf, element.value.offset, pos - element.value.offset, gbk);
				pos = p + 1;
				continue;
			}

			// start tag
			MyXmlElement element = new MyXmlElement();
			p = pos + 1;
			while ((p < len) && (buf[p] != '>') && (buf[p] != '/') && !isBlank(buf[p]))
				p++;
			element.name = newStrPos(buf, pos + 1, p - (pos + 1), gbk);
			int closed = 0;
			while (true) {
				while ((p < len) && isBlank(buf[p]))
					p++;
				if (p >= len)
					return -5;
				if (buf[p] == '>') {
					p++;
					break;
				}
				if (buf[p] == '/') {
					if ((p + 1 < len) && (buf[p + 1] == '>')) {
						closed = 1;
						p += 2;
						break;
					}
					return -6;
				}
				// attribute: name=value, name="value", name='value' or a bare name
				int as = p;
				while ((p < len) && (buf[p] != '=') && (buf[p] != '>') && (buf[p] != '/') && !isBlank(buf[p]))
					p++;
				int ae = p;
				while ((p < len) && isBlank(buf[p]))
					p++;
				int vs = p;
				int ve = p;
				if ((p < len) && (buf[p] == '=')) {
					p++;
					while ((p < len) && isBlank(buf[p]))
						p++;
					if ((p < len) && ((buf[p] == '"') || (buf[p] == '\''))) {
						byte quote = buf[p];
						vs = ++p;
						while ((p < len) && (buf[p] != quote))
							p++;
						if (p >= len)
							return -7;
						ve = p++;
					} else {
						vs = p;
						while ((p < len) && (buf[p] != '>') && !isBlank(buf[p])
								&& !((buf[p] == '/') && (p + 1 < len) && (buf[p + 1] == '>')))
							p++;
						ve = p;
					}
				}
				MyXmlElementAttr attr = new MyXmlElementAttr();
				attr.name = newStrPos(buf, as, ae - as, gbk);
				attr.value = newStrPos(buf, vs, ve - vs, gbk);
				if (element.attrList == null)
					element.attrList = new ArrayList<MyXmlElementAttr>();
				element.attrList.add(attr);
			}
			element.value = newStrPos(buf, p, 0, gbk);   // the text start, filled at the closing tag

			if (stack.size() == 0) {
				rootList.add(element);
			} else {
				MyXmlElement parent = stack.get(stack.size() - 1);
				if (parent.childList == null)
					parent.childList = new ArrayList<MyXmlElement>();
				parent.childList.add(element);
			}
			if (closed == 0)
				stack.add(element);
			pos = p;
		}

		if (stack.size() > 0)
			return -8;                            // unclosed element
		return 0;
	}

	private static StrPos newStrPos(byte[] buf, int offset, int len, boolean gbk) {
		StrPos sp = new StrPos();
		sp.offset = offset;
		sp.len = len;
		if (len <= 0)
			sp.str = "";
		else if (gbk)
			sp.str = unescape(CommFuncs.gbkToUtf8(buf, offset, len));
		else
			sp.str = unescape(CommFuncs.ungbkToUtf8(buf, offset, len));
		return sp;
	}

	/** &lt; &gt; &amp; in one pass, so "&amp;lt;" gives "&lt;". Other '&' stay as they are. */
	private static String unescape(String s) {
		if (s.indexOf('&') < 0)
			return s;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '&') {
				if (s.startsWith("&lt;", i)) {
					sb.append('<');
					i += 3;
					continue;
				} else if (s.startsWith("&gt;", i)) {
					sb.append('>');
					i += 3;
					continue;
				} else if (s.startsWith("&amp;", i)) {
					sb.append('&');
					i += 4;
					continue;
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/** '<' opens a tag only before a letter, '_', ':' or '/'; otherwise it is text. */
	private static boolean isTagStart(byte c) {
		return ((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z')) || (c == '_') || (c == ':') || (c == '/');
	}

	private static boolean isBlank(byte c) {
		return (c == ' ') || (c == '\t') || (c == '\r') || (c == '\n');
	}

	private static boolean sameBytes(byte[] buf, int off1, int len1, int off2, int len2) {
		if (len1 != len2)
			return false;
		for (int i = 0; i < len1; i++) {
			if (buf[off1 + i] != buf[off2 + i])
				return false;
		}
		return true;
	}

	private static void printfElements(ArrayList<MyXmlElement> list, int depth, StringBuilder sb) {
		for (int i = 0; i < list.size(); i++) {
			MyXmlElement element = list.get(i);
			for (int j = 0; j < depth; j++)
				sb.append("  ");
			sb.append('<').append(element.name.str);
			if (element.attrList != null) {
				for (int j = 0; j < element.attrList.size(); j++) {
					MyXmlElementAttr attr = element.attrList.get(j);
					sb.append(' ').append(attr.name.str).append("=\"").append(attr.value.str).append('"');
				}
			}
			sb.append('>');
			if (element.childList != null) {
				sb.append('\n');
				printfElements(element.childList, depth + 1, sb);
			} else if (element.value != null) {
				sb.append(element.value.str).append('\n');
			}
		}
	}
}
