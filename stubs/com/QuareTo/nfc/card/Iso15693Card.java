/*
 * Stand-in for an ISO 15693 card (NfcV) held to the phone: the NFC service behind a Tag, answering
 * the phone's read single block (0x20) and read multiple blocks (0x23) commands from the card's
 * memory, after a status flag. A flag other than 0 stands for a card that can't be read.
 */
package com.QuareTo.nfc.card;

import android.nfc.INfcTag;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.QuareTo.nfc.util.ByteUtil;
import com.vallara.client.command.ClientCommand;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.Charset;

public class Iso15693Card implements InvocationHandler {
	public static final int BLOCK_SIZE = 4;
	/** The card's memory: blocks 0 to 0x75. */
	public static final int IMAGE_SIZE = 0x76 * BLOCK_SIZE;

	private final byte[] memory;
	private final byte flag;

	private Iso15693Card(byte[] memory, byte flag) {
		this.memory = memory;
		this.flag = flag;
	}

	public static Tag tag(byte[] uid, byte[] memory, byte flag) {
		INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(),
				new Class[] { INfcTag.class }, new Iso15693Card(memory, flag));
		Tag tag = new Tag(uid, new int[] { TagTechnology.NFC_V }, new Bundle[] { new Bundle() }, 1, 0, service);
		// Robolectric's NfcV connects without asking the service, so the tag starts connected.
		tag.setConnectedTechnology(TagTechnology.NFC_V);
		return tag;
	}

	/**
	 * A student card's memory: type 7, then the record (serial in BCD, the texts in GBK, the
	 * four counters), zeros to the end.
	 */
	public static byte[] studentImage(String serial, String school, String issued, String schoolAddress,
			String name, String id, String home, String enrolled, int... counters) {
		Charset gbk = Charset.forName("GBK");
		byte[] record = ClientCommand.mergeArray(new byte[] { 7 }, ByteUtil.stringToBCD(serial),
				ByteUtil.getByte(48, school.getBytes(gbk)), ByteUtil.getByte(8, issued.getBytes(gbk)),
				ByteUtil.getByte(16, schoolAddress.getBytes(gbk)), ByteUtil.getByte(16, name.getBytes(gbk)),
				ByteUtil.getByte(18, id.getBytes(gbk)), ByteUtil.getByte(16, home.getBytes(gbk)),
				ByteUtil.getByte(8, enrolled.getBytes(gbk)));
		byte[] image = ByteUtil.getByte(IMAGE_SIZE, record);
		for (int i = 0; i < counters.length; i++) {
			image[139 + i] = (byte) counters[i];
		}
		return image;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		String name = method.getName();
		if (name.equals("transceive")) {
			return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, answer((byte[]) args[1]));
		}
		if (name.equals("isPresent") || name.equals("isTagUpToDate")) {
			return true;
		}
		Class<?> type = method.getReturnType();
		return type == int.class ? Integer.valueOf(0) : type == boolean.class ? Boolean.FALSE : null;
	}

	/**
	 * Addressed frames: flags, command, the 8-byte UID, the first block, then the count less one.
	 * A card answers with as much of its memory as it holds.
	 */
	private byte[] answer(byte[] request) {
		// Byte 10 is read as the block number whatever the flags say, whereas ISO 15693 puts it at
		// byte 2 in a request without the addressed flag.
		int first = (request[10] & 0xFF) * BLOCK_SIZE;
		int length = request[1] == 0x23 ? ((request[11] & 0xFF) + 1) * BLOCK_SIZE : BLOCK_SIZE;
		// Past the end of memory the answer is short or empty, where an ISO 15693 card would set
		// its error flag instead.
		length = Math.min(length, Math.max(memory.length - first, 0));
		return ClientCommand.mergeArray(new byte[] { flag }, ByteUtil.getByte(length, first, memory));
	}
}
