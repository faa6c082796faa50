/*
 * Tests the client framing. ClientCommand.getSendData builds header 0xAA, command, a big-endian
 * two-byte data length, the data and an XOR of all earlier bytes, and HDecoder, a MINA decoder,
 * passes on only whole frames whose XOR checks. Decoded frames are collected in the list behind
 * out.
 */
package com.vallara.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vallara.client.command.ClientCommand;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.IoFilter.NextFilter;
import org.apache.mina.core.service.DefaultTransportMetadata;
import org.apache.mina.core.session.DummySession;
import org.apache.mina.core.session.IoSessionConfig;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.junit.Test;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

public class FrameTest {
	final List<Object> decoded = new ArrayList<Object>();
	final ProtocolDecoderOutput out = new ProtocolDecoderOutput() {
		public void write(Object message) {
			decoded.add(message);
		}

		public void flush(NextFilter nextFilter, IoSession session) {
		}
	};
	final byte[] request = ClientCommand.getSendData(ClientCommand.CMD_TAGSETUP, new byte[] { 1, 2, 3 });
	/**
	 * A seven-byte reply that starts with 0x55, whose last byte is the XOR of the six before it.
	 */
	final byte[] reply = { 0x55, (byte) 0xA0, 1, 0, 1, 9, ClientCommand.orcByte(new byte[] { 0x55, (byte) 0xA0, 1, 0, 1, 9 }) };

	@Test
	public void sendDataCarriesTheLengthInTwoBytesAndAnXor() {
		// With no data, the XOR is AA ^ A0 = 0A.
		assertArrayEquals(new byte[] { (byte) 0xAA, (byte) 0xA0, 0, 0, 0x0A }, ClientCommand.getSendData(ClientCommand.CMD_LINK, new byte[0]));
		byte[] frame = ClientCommand.getSendData(ClientCommand.CMD_TAGPARSE, new byte[300]);
		// 300 data bytes need both length bytes, 0x01 and 0x2C.
		assertEquals(305, frame.length);
		assertEquals(0x01, frame[2]);
		assertEquals(0x2C, frame[3]);
		// The data is all zeros, so the XOR covers only header, command and length.
		assertEquals((byte) (0xAA ^ 0xA1 ^ 0x01 ^ 0x2C), frame[304]);
		assertEquals(5, ClientCommand.getSendData(ClientCommand.CMD_TAGPARSE, new byte[5])[3]);
	}

	@Test
	public void decoderWaitsForWholeFramesAndDropsBadXors() throws Exception {
		IoBuffer part = IoBuffer.wrap(request, 0, 6);
		// Six request bytes are not yet a frame: doDecode returns false and leaves the position at
		// 0, so the same bytes can be read again once more arrive.
		assertFalse(new HDecoder().doDecode(null, part, out));
		assertEquals(0, part.position());
		assertTrue(new HDecoder().doDecode(null, IoBuffer.wrap(request), out));
		assertArrayEquals(request, (byte[]) decoded.get(0));

		assertFalse(new HDecoder().doDecode(null, IoBuffer.wrap(reply, 0, 6), out));
		assertTrue(new HDecoder().doDecode(null, IoBuffer.wrap(reply), out));
		// Flipping one bit of the XOR makes the whole frame rejected, which leaves two decoded
		// frames.
		reply[6] ^= 1;
		assertFalse(new HDecoder().doDecode(null, IoBuffer.wrap(reply), out));
		assertEquals(2, decoded.size());
	}

	@Test
	public void decoderSplitsFramesThatArriveTogetherAndJoinsOnesThatArriveInPieces() throws Exception {
		byte[] both = ClientCommand.mergeArray(request, reply);
		HDecoder decoder = new HDecoder();
		DummySession session = new DummySession();
		// The fourth argument turns on fragmentation, so decode may keep an incomplete frame in
		// the session until the rest arrives.
		session.setTransportMetadata(new DefaultTransportMetadata("test", "stream", false, true, SocketAddress.class, IoSessionConfig.class, Object.class));
		decoder.decode(session, IoBuffer.wrap(both), out);
		// The reply arrives as 4 bytes and then 3, and the second call joins them into one frame.
		decoder.decode(session, IoBuffer.wrap(reply, 0, 4), out);
		decoder.decode(session, IoBuffer.wrap(reply, 4, 3), out);
		assertEquals(3, decoded.size());
		assertArrayEquals(request, (byte[]) decoded.get(0));
		assertArrayEquals(reply, (byte[]) decoded.get(1));
		assertArrayEquals(reply, (byte[]) decoded.get(2));
	}
}
