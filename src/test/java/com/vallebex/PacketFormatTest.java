/*
 * Checks the byte layouts that CryptHeader, MessageHeader and PwdHeader build in toByte and read
 * back in their byte-array constructors: where the length field sits, how the payload is padded,
 * and which fields come first.
 */
package com.vallebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** The packet formats that callers pack and parse. */
public class PacketFormatTest {
	/**
	 * Gives the bytes 1, 2, 3 and so on, so a shifted or cut payload shows up as a mismatch; past
	 * 127 the values wrap as bytes.
	 */
	private static byte[] bytes(int length) {
		byte[] res = new byte[length];
		for (int i = 0; i < length; i++) {
			res[i] = (byte) (i + 1);
		}
		return res;
	}

	@Test
	public void cryptHeaderPadsWithZerosAndParsesBack() {
		CryptHeader ch = new CryptHeader();
		ch.setData(bytes(20));
		byte[] packed = ch.toByte();
		assertEquals(32, packed.length);
		// A two-byte length of 20 (0x0014) comes first, then the 20 data bytes, then 10 zero bytes
		// up to 32.
		assertArrayEquals(new byte[] { 0, 20 }, Arrays.copyOf(packed, 2));
		assertArrayEquals(new byte[10], Arrays.copyOfRange(packed, 22, 32));
		assertArrayEquals(bytes(20), new CryptHeader(packed).data);
	}

	@Test
	public void messageHeaderPadsWithFfAndKeepsTheUnpaddedLength() {
		MessageHeader mh = new MessageHeader();
		mh.protocol_seq = new byte[] { 0, 0, 1, 2 };
		mh.setData(bytes(100));
		byte[] packed = mh.toByte();
		// The 64-byte header is followed by the 100 data bytes, which take 112 bytes. So the 12
		// fill bytes run from 164 to 176.
		assertEquals(64 + 112, packed.length);
		byte[] pad = new byte[12];
		Arrays.fill(pad, (byte) 0xff);
		assertArrayEquals(pad, Arrays.copyOfRange(packed, 164, 176));

		MessageHeader parsed = new MessageHeader(packed);
		assertEquals(100, parsed.getDataLength());
		assertArrayEquals(mh.protocol_seq, parsed.protocol_seq);
		assertArrayEquals(bytes(100), Arrays.copyOf(parsed.data, 100));
	}

	@Test
	public void pwdHeaderLaysOutItsFields() {
		PwdHeader ph = new PwdHeader();
		ph.tfid = new byte[] { 1, 2, 3, 4 };
		ph.exp_time = new byte[] { 5, 6, 7, 8 };
		ph.user_type = 9;
		ph.user_state = 10;
		ph.setData(bytes(300));
		byte[] packed = ph.toByte();
		// The 4-byte tfid and the 4-byte exp_time come first, then the two one-byte fields, then
		// the length 300 in two bytes, high byte first (0x01 0x2c).
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 0x01, 0x2c }, Arrays.copyOf(packed, 12));
		assertArrayEquals(bytes(300), Arrays.copyOfRange(packed, 12, packed.length));
	}
}
