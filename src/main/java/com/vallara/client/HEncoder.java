/*
 * Passes each outgoing MINA message to the output unchanged, so whatever object the session writes
 * must already be in its wire form.
 */
package com.vallara.client;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * Frames are built by ClientCommand.getSendData, so they are written out as they are.
 */
public class HEncoder extends ProtocolEncoderAdapter {

	@Override
	public void encode(IoSession session, Object message,
			ProtocolEncoderOutput out) throws Exception {
		out.write(message);
	}
}
