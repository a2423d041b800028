package com.ralvitec.packet;

import com.ralvitec.packet.NetPacket.StrPos;

/**
 * Reply header of the file server ("HTTP/1.1 200 OK\r\n...\r\n\r\n"). Only the header is parsed:
 * any bytes after it are raw file data, whatever ContentLength says.
 */
public class FilePacket {
	/** Same as the receive buffer of StFileTrans: a longer header block is refused with 2. */
	public static final int MAXHEADERLEN = 16384;

	public StrPos resCode;          // status code token; empty (len 0) for a request line
	public int packetEndOffset;     // first byte after the header block

	/**
	 * Parses buf[0, len) into res. Returns 0 when the header block is complete, 1 when more bytes
	 * are needed, 2 when it is longer than MAXHEADERLEN, and a negative value when it is malformed.
	 */
	public int parsePacket(byte[] buf, int len, FilePacket res) {
		NetPacket packet = new NetPacket();
		int ret = NetPacket.parseHeader(buf, len, packet, MAXHEADERLEN);
		if (ret != 0)
			return ret;
		res.resCode = packet.resCode;
		res.packetEndOffset = packet.packetEndOffset;
		return 0;
	}
}
