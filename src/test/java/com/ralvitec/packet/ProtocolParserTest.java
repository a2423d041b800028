/*
 * Feeds hand-written GBK bytes to NetPacket.parsePacket and MyXml.parseMyXml and checks the parsed
 * fields. The tests show the return convention: 0 for a complete parse, 1 when more bytes are
 * needed, negative for malformed input. Body and cookie values are given as offset and length into
 * the parsed bytes, so the tests decode them from those buffers.
 */
package com.ralvitec.packet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralvitec.packet.MyXml.MyXmlElement;

import org.junit.Test;

import java.nio.charset.Charset;
import java.util.ArrayList;

/** The reply framing (NetPacket) and body syntax (MyXml) the client and the stand-in share. */
public class ProtocolParserTest {
    /**
     * Every text is encoded in GBK, so 中 takes two bytes; the ASCII bodies have as many bytes as
     * characters.
     */
    private static final Charset GBK = Charset.forName("GBK");

    private static int parse(String text, NetPacket packet) {
        byte[] buf = text.getBytes(GBK);
        // The packet is passed both as receiver and as the last argument.
        return packet.parsePacket(buf, buf.length, packet);
    }

    @Test
    public void repliesAreFramedByContentLengthAndSplitOrJoinedReadsWork() {
        String body = "<A>1</A>";
        // ContentLength 8 is the byte length of "<A>1</A>".
        String reply = "HTTP/1.1 200 OK\r\nCommand: X\r\nTrans: 12\r\nContentType: HTML\r\nContentLength: 8\r\n\r\n" + body;
        NetPacket packet = new NetPacket();
        // Dropping the last 3 body bytes leaves the packet incomplete, so parsePacket returns 1.
        assertEquals("only part of the body", 1, parse(reply.substring(0, reply.length() - 3), packet));
        assertEquals("headers not ended", 1, parse("HTTP/1.1 200 OK\r\nTrans: 1", new NetPacket()));

        byte[] two = (reply + reply).getBytes(GBK);
        packet = new NetPacket();
        // Two replies back to back parse as one; packetEndOffset marks where the first ends, which
        // is where the second starts.
        assertEquals(0, packet.parsePacket(two, two.length, packet));
        assertEquals(1, packet.packetType);
        assertEquals("200", packet.resCode.str);
        assertEquals(12, ((NetPacket.PacketTrans) packet.transHdr.additional).transID);
        assertEquals(reply.length(), packet.packetEndOffset);
        assertEquals(body, new String(two, packet.body.offset, packet.body.len, GBK));

        assertTrue("no colon in a header line", parse("HTTP/1.1 200 OK\r\nbroken\r\n\r\n", new NetPacket()) < 0);
        packet = new NetPacket();
        // Without ContentLength the body is empty, and without Trans there is no transHdr.
        assertEquals(0, parse("HTTP/1.1 200 OK\r\nContentType: HTML\r\n\r\n", packet));
        assertNull("no Trans header", packet.transHdr);
        assertEquals(0, packet.body.len);
    }

    @Test
    public void digestChallengeAndCookieAreRead() {
        String cookie = "3A31";
        NetPacket packet = new NetPacket();
        // The challenge mixes ", " and "," between parameters; the quotes are not part of the
        // parsed values.
        assertEquals(0, parse("HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Digest realm=\"MainServer\",nonce=\"ab12\", qop=\"auth\"\r\n"
                + "Set-Cookie: " + cookie + "\r\nContentType: HTML\r\nContentLength: 0\r\n\r\n", packet));
        NetPacket.PacketWwwAuthenticate auth = (NetPacket.PacketWwwAuthenticate) packet.wwwAuthenticateHdr.additional;
        assertEquals("MainServer", auth.realm.str);
        assertEquals("ab12", auth.nonce.str);
        assertEquals("auth", auth.qop.str);
        // The cookie value is read from packet.msg through its offset and length.
        assertEquals(cookie, new String(packet.msg, packet.cookieHdr.value.offset, packet.cookieHdr.value.len, GBK));
    }

    @Test
    public void bodiesNestWithUnquotedAttributesAndEscapes() {
        ArrayList<MyXmlElement> roots = new ArrayList<MyXmlElement>();
        // The first root has an unquoted attribute, escaped entities and a GBK character; the
        // second has a quoted attribute and no children.
        byte[] body = "<sqlres id=1><line><column>a &lt;b&gt; &amp; 中</column><column></column></line></sqlres><sqlres id=\"2\"></sqlres>".getBytes(GBK);
        assertEquals(0, MyXml.parseMyXml(body, roots));
        assertEquals(2, roots.size());
        assertEquals("1", MyXml.getMyXmlElementAttr(roots.get(0), "id").value.str);
        assertEquals("2", MyXml.getMyXmlElementAttr(roots.get(1), "id").value.str);
        MyXmlElement line = roots.get(0).childList.get(0);
        assertEquals("a <b> & 中", line.childList.get(0).value.str);
        assertEquals(0, line.childList.get(1).value.len);
        // An element without children has a null childList rather than an empty one.
        assertNull(roots.get(1).childList);

        // Mismatched nesting, a missing close tag and text between roots each give a negative
        // result.
        assertTrue("mismatched close", MyXml.parseMyXml("<a><b></a></b>".getBytes(GBK), new ArrayList<MyXmlElement>()) < 0);
        assertTrue("unclosed", MyXml.parseMyXml("<a><b></b>".getBytes(GBK), new ArrayList<MyXmlElement>()) < 0);
        assertTrue("text between roots", MyXml.parseMyXml("<a></a>x<b></b>".getBytes(GBK), new ArrayList<MyXmlElement>()) < 0);
    }
}
