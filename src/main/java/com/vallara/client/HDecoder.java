/*
 * Splits the accumulated TCP stream into frames that start with 0xAA (request) or 0x55 (response),
 * using the header's body length to size each frame. An incomplete frame leaves the buffer rewound
 * so that the cumulative decoder retries when more bytes arrive. A complete frame whose trailing
 * XOR byte checks out is passed on as a byte array.
 */
package com.vallara.client;

import com.vallara.client.util.ByteUtil;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.proxy.utils.ByteUtilities;

public class HDecoder extends CumulativeProtocolDecoder {

	private static final byte REQUEST = (byte) 0xAA;
	private static final byte RESPONSE = (byte) 0x55;


	@Override
	public boolean doDecode(IoSession session, IoBuffer in,
			ProtocolDecoderOutput out) throws Exception {

		// 包头判断校验
		if (in.remaining() < 5) {
			// Five bytes is the smallest request frame: header, command, two length bytes and the
			// check byte.
			return false;
		}

		// 记录下这次的位置
		in.mark();
		
		// 把IoBuffer转换成byte数组
		int limit = in.remaining();
		System.out.println("limit:"+limit);
		byte[] req = new byte[limit];
		in.get(req);
		
		// 計算所获得的数据应该包含多少
		int len = 0;

		if (req[0] == REQUEST) {
			System.out.println("===REQUEST====");
			int alength = ByteUtilities.makeIntFromByte2(req, 2);
			// A body length of 3 gives an 8-byte frame; a response has one more header byte, so
			// the same body gives 9.
			len = 2 + 1 + 2 + alength; // 包头长度 + 校验码长度 + 包体长度 + 包体数据
		} else if (req[0] == RESPONSE) {
			System.out.println("===RESPONSE====");
			int alength2 = ByteUtilities.makeIntFromByte2(req, 3);
			len = 3 + 1 + 2 + alength2; // 包头长度 + 校验码长度 + 包体长度 + 包体数据
			System.out.println("size:"+len);
		}


		if (len > limit) {
			// 返回上次的索引处。除非调用 mark，否则将报错。  
			in.reset();
			return false;
		} else {
			if (len > 0) {
				// Only this frame is taken; what follows stays in the buffer for the next call.
				in.reset();
				req = new byte[len];
				in.get(req);
			}
			// 验证校验码
			if (ByteUtil.validateAck(req)) {
				System.out.println("writedata");
				out.write(req);
			} else {
				System.out.println("false");
				return false;
			}
		}
		
		return true;
	}
}
