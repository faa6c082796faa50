/*
 * Stand-in for the tag server that the app talks to over TCP. Requests: 0xAA, command, two length
 * bytes, data, XOR. Replies: 0x55, command, 0x01 (success) or 0x00 (failure), two length bytes,
 * data DES-encrypted with the shared key, XOR of all before it.
 * A0 link test: the server's time, 7 BCD bytes. A1 card parse: the student record of a card image.
 * A2 card setup: the card image for a record. A3 recharge: the record with four counts added.
 */
package com.vallara.server;

import com.QuareTo.nfc.card.Iso15693Card;
import com.QuareTo.nfc.msgparse.NfcVReadParse;
import com.QuareTo.nfc.util.ByteUtil;
import com.vallara.client.command.ClientCommand;
import com.vallara.jiami.DES;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class TagServer {
	private static final byte[] KEY = DES.hex2byte(DES.getKeyDef());
	private static final int RECORD_SIZE = 142;

	public static void main(String[] args) throws IOException {
		ServerSocket server = start(args.length > 0 ? Integer.parseInt(args[0]) : 5022);
		System.out.println("tag server on port " + server.getLocalPort());
	}

	/** Serves on the loopback address, each connection in a thread of its own; port 0 takes a free port. */
	public static ServerSocket start(int port) throws IOException {
		final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread() {
			@Override
			public void run() {
				try {
					while (true) {
						serve(server.accept());
					}
				} catch (IOException e) {
					// closed
				}
			}
		}.start();
		return server;
	}

	private static void serve(final Socket socket) {
		new Thread() {
			@Override
			public void run() {
				try {
					DataInputStream in = new DataInputStream(socket.getInputStream());
					OutputStream out = socket.getOutputStream();
					while (true) {
						byte[] head = new byte[4];
						in.readFully(head);
						byte[] data = new byte[(head[2] & 0xFF) << 8 | head[3] & 0xFF];
						in.readFully(data);
						in.readByte();
						out.write(reply(head[1], data));
					}
				} catch (IOException e) {
					try {
						socket.close();
					} catch (IOException e2) {
					}
				}
			}
		}.start();
	}

	private static byte[] reply(byte cmd, byte[] data) {
		byte[] answer;
		try {
			answer = answer(cmd, data);
		} catch (RuntimeException e) {
			answer = null;
		}
		byte[] body = answer == null ? new byte[0] : DES.encrypt(answer, KEY);
		byte[] frame = ClientCommand.mergeArray(new byte[] { ClientCommand.HEAD_BACK[0], cmd,
				(byte) (answer == null ? 0 : 1), (byte) (body.length >> 8), (byte) body.length }, body);
		return ClientCommand.mergeArray(frame, new byte[] { ClientCommand.orcByte(frame) });
	}

	/** The plain answer to a request, or null for a failure. */
	private static byte[] answer(byte cmd, byte[] data) {
		if (cmd == ClientCommand.CMD_LINK[0]) {
			return ByteUtil.stringToBCD(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
		}
		byte[] plain = DES.decrypt(data, KEY);
		if (cmd == ClientCommand.CMD_TAGPARSE[0]) {
			boolean student = plain.length > RECORD_SIZE && plain[0] == NfcVReadParse.TYPESTUDENTS;
			return student ? Arrays.copyOfRange(plain, 1, RECORD_SIZE + 1) : null;
		}
		if (cmd == ClientCommand.CMD_TAGSETUP[0] && plain.length >= RECORD_SIZE) {
			byte[] record = Arrays.copyOf(plain, RECORD_SIZE);
			return ByteUtil.getByte(Iso15693Card.IMAGE_SIZE,
					ClientCommand.mergeArray(new byte[] { NfcVReadParse.TYPESTUDENTS }, record));
		}
		if (cmd == ClientCommand.CMD_RECHARGE[0] && plain.length >= RECORD_SIZE + 4) {
			byte[] record = Arrays.copyOf(plain, RECORD_SIZE);
			for (int i = 0; i < 4; i++) {
				record[RECORD_SIZE - 4 + i] += plain[RECORD_SIZE + i];
			}
			return record;
		}
		return null;
	}
}
