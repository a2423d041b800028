package com.ralvitec.packet;

import com.ralvitec.common.CommFuncs;

/**
 * One reply of the main server, parsed in place:
 * "HTTP/1.1 NNN Reason\r\n", then "Name: value\r\n" header lines, an empty line, and
 * exactly ContentLength body bytes. Every offset is a byte offset into the buffer passed to
 * parsePacket, which msg keeps (the caller must use the packet before it reuses that buffer).
 */
public class NetPacket {
	/** A header block (status line to the empty line) longer than this is refused with 2. */
	public static final int MAXHEADERLEN = 65536;

	private static final byte[] HDREND = {'\r', '\n', '\r', '\n'};
	private static final byte[] LINEEND = {'\r', '\n'};

	/** Slice of a byte buffer; str is the decoded text of the slice ("" when len is 0). */
	public static class StrPos {
		public int offset;
		public int len;
		public String str;
	}

	public static class PacketHeader {
		public StrPos name;
		public StrPos value;
		// parsed form of the value: Integer (ContentLength), PacketTrans (Trans),
		// PacketWwwAuthenticate (WWW-Authenticate); null when absent or unparsable
		public Object additional;
	}

	public static class PacketTrans {
		public int transID;
	}

	/** Parameters of "WWW-Authenticate: Digest realm=..,nonce=..,qop=..", quotes stripped. */
	public static class PacketWwwAuthenticate {
		public StrPos realm;
		public StrPos nonce;
		public StrPos qop;
	}

	public int packetType;          // 1 = response (first token starts with "HTTP/"), 0 = request
	public StrPos resCode;          // status code token; empty (len 0) for a request line
	public PacketHeader contentTypeHdr;
	public PacketHeader contentLengthHdr;
	public PacketHeader commandHdr;
	public PacketHeader transHdr;
	public PacketHeader cookieHdr;
	public PacketHeader wwwAuthenticateHdr;
	public byte[] msg;              // the parsed buffer
	public StrPos body;             // offset/len only, str is not filled
	public int packetEndOffset;     // first byte after the body

	/**
	 * Parses buf[0, len) into res. Returns 0 when one whole packet (header and body) is there,
	 * 1 when more bytes are needed (also while only the body is incomplete), 2 when the header
	 * block is longer than MAXHEADERLEN, and a negative value for a malformed header block.
	 */
	public int parsePacket(byte[] buf, int len, NetPacket res) {
		int ret = parseHeader(buf, len, res, MAXHEADERLEN);
		if (ret != 0)
			return ret;

		int bodyLen = 0;
		if ((res.contentLengthHdr != null) && (res.contentLengthHdr.additional != null))
			bodyLen = ((Integer) res.contentLengthHdr.additional).intValue();
		res.body = new StrPos();
		res.body.offset = res.packetEndOffset;
		res.body.len = bodyLen;
		if (len - res.packetEndOffset < bodyLen)
			return 1;
		res.packetEndOffset += bodyLen;
		return 0;
	}

	/**
	 * Parses the status line and the header lines of buf[0, len). On 0, res.packetEndOffset is the
	 * first byte after the empty line. Shared with FilePacket.
	 */
	static int parseHeader(byte[] buf, int len, NetPacket res, int maxHeaderLen) {
		res.msg = buf;

		int hdrEnd = CommFuncs.strstr(buf, HDREND, 0);
		if ((hdrEnd < 0) || (hdrEnd + HDREND.length > len)) {
			// strstr also looks past len (old bytes of a reused buffer): such a match does not count
			if (len >= maxHeaderLen)
				return 2;
			return 1;
		}
		if (hdrEnd + HDREND.length > maxHeaderLen)
			return 2;

		// status line: "HTTP/1.1 200 OK" (or a request line "GET X HTTP/1.1")
		int lineEnd = CommFuncs.strstr(buf, LINEEND, 0);
		int p = 0;
		while ((p < lineEnd) && (buf[p] != ' '))
			p++;
		if ((p == 0) || (p >= lineEnd))
			return -1;
		res.packetType = startsWith(buf, 0, p, "HTTP/") ? 1 : 0;
		while ((p < lineEnd) && (buf[p] == ' '))
			p++;
		int codeStart = p;
		while ((p < lineEnd) && (buf[p] != ' '))
			p++;
		if (p == codeStart)
			return -1;
		if (res.packetType == 1)
			res.resCode = newStrPos(buf, codeStart, p - codeStart);
		else
			res.resCode = newStrPos(buf, codeStart, 0);

		// header lines up to the empty line
		int lineStart = lineEnd + LINEEND.length;
		while (lineStart < hdrEnd + LINEEND.length) {
			lineEnd = CommFuncs.strstr(buf, LINEEND, lineStart);
			int colon = lineStart;
			while ((colon < lineEnd) && (buf[colon] != ':'))
				colon++;
			if (colon >= lineEnd)
				return -1;
			int ne = trimEnd(buf, lineStart, colon);
			if (ne == lineStart)
				return -1;
			int vs = colon + 1;
			while ((vs < lineEnd) && ((buf[vs] == ' ') || (buf[vs] == '\t')))
				vs++;
			int ve = trimEnd(buf, vs, lineEnd);

			PacketHeader hdr = new PacketHeader();
			hdr.name = newStrPos(buf, lineStart, ne - lineStart);
			hdr.value = newStrPos(buf, vs, ve - vs);
			String name = hdr.name.str;
			if (name.equalsIgnoreCase("ContentType")) {
				res.contentTypeHdr = hdr;
			} else if (name.equalsIgnoreCase("ContentLength")) {
				int n = parseInt(hdr.value.str);
				if (n >= 0)
					hdr.additional = Integer.valueOf(n);
				res.contentLengthHdr = hdr;
			} else if (name.equalsIgnoreCase("Command")) {
				res.commandHdr = hdr;
			} else if (name.equalsIgnoreCase("Trans")) {
				if (parseInt(hdr.value.str) >= 0) {
					PacketTrans trans = new PacketTrans();
					trans.transID = parseInt(hdr.value.str);
					hdr.additional = trans;
				}
				res.transHdr = hdr;
			} else if (name.equalsIgnoreCase("Set-Cookie") || name.equalsIgnoreCase("Cookie")) {
				res.cookieHdr = hdr;
			} else if (name.equalsIgnoreCase("WWW-Authenticate")) {
				hdr.additional = parseWwwAuthenticate(buf, vs, ve);
				res.wwwAuthenticateHdr = hdr;
			}
			lineStart = lineEnd + LINEEND.length;
		}

		res.packetEndOffset = hdrEnd + HDREND.length;
		return 0;
	}

	/**
	 * "Digest realm="r", nonce="n",qop="auth"": parameters separated by "," with or without
	 * blanks, values quoted or not. Returns null unless realm, nonce and qop are all present.
	 */
	private static PacketWwwAuthenticate parseWwwAuthenticate(byte[] buf, int start, int end) {
		int p = start;
		while ((p < end) && (buf[p] != ' ') && (buf[p] != '\t'))
			p++;
		if (!newStrPos(buf, start, p - start).str.equalsIgnoreCase("Digest"))
			return null;

		PacketWwwAuthenticate auth = new PacketWwwAuthenticate();
		while (p < end) {
			if ((buf[p] == ' ') || (buf[p] == '\t') || (buf[p] == ',')) {
				p++;
				continue;
			}
			int ns = p;
			while ((p < end) && (buf[p] != '=') && (buf[p] != ',') && (buf[p] != ' ') && (buf[p] != '\t'))
				p++;
			int ne = p;
			while ((p < end) && ((buf[p] == ' ') || (buf[p] == '\t')))
				p++;
			if ((p >= end) || (buf[p] != '='))
				continue;
			p++;
			while ((p < end) && ((buf[p] == ' ') || (buf[p] == '\t')))
				p++;
			int vs, ve;
			if ((p < end) && (buf[p] == '"')) {
				vs = ++p;
				while ((p < end) && (buf[p] != '"'))
					p++;
				ve = p;
				if (p < end)
					p++;
			} else {
				vs = p;
				while ((p < end) && (buf[p] != ',') && (buf[p] != ' ') && (buf[p] != '\t'))
					p++;
				ve = p;
			}
			String name = newStrPos(buf, ns, ne - ns).str;
			if (name.equalsIgnoreCase("realm"))
				auth.realm = newStrPos(buf, vs, ve - vs);
			else if (name.equalsIgnoreCase("nonce"))
				auth.nonce = newStrPos(buf, vs, ve - vs);
			else if (name.equalsIgnoreCase("qop"))
				auth.qop = newStrPos(buf, vs, ve - vs);
		}
		if ((auth.realm == null) || (auth.nonce == null) || (auth.qop == null))
			return null;
		return auth;
	}

	static StrPos newStrPos(byte[] buf, int offset, int len) {
		StrPos sp = new StrPos();
		sp.offset = offset;
		sp.len = len;
		sp.str = (len > 0) ? CommFuncs.gbkToUtf8(buf, offset, len) : "";
		return sp;
	}

	private static boolean startsWith(byte[] buf, int start, int end, String prefix) {
		if (end - start < prefix.length())
			return false;
		for (int i = 0; i < prefix.length(); i++) {
			if (buf[start + i] != prefix.charAt(i))
				return false;
		}
		return true;
	}

	private static int trimEnd(byte[] buf, int start, int end) {
		while ((end > start) && ((buf[end - 1] == ' ') || (buf[end - 1] == '\t')))
			end--;
		return end;
	}

	/** Plain decimal digits only; -1 for anything else (empty, sign, overflow). */
	private static int parseInt(String s) {
		if ((s.length() == 0) || (s.length() > 9))
			return -1;
		for (int i = 0; i < s.length(); i++) {
			if ((s.charAt(i) < '0') || (s.charAt(i) > '9'))
				return -1;
		}
		return Integer.parseInt(s);
	}
}
