/*
 * STAND-IN: an RU01 UHF RFID reader on the headset jack, for Robolectric. It stands in for the
 * device that IvrJackReader talks to. It listens to what the phone plays
 * (ShadowAudioTrack.addAudioDataListener), decodes each request with the project's own
 * PulseScanner and BitDecoder, and answers through ShadowAudioRecord.setSource with the same
 * modulation (AudioReader.modulate), paced like real audio and silent between replies.
 */
package com.talnolix.ivrjack.stub;

import android.media.AudioFormat;
import android.media.AudioTrack;

import com.talnolix.ivrjack.algorithm.BitDecoder;
import com.talnolix.ivrjack.algorithm.Checksum;
import com.talnolix.ivrjack.algorithm.PulseScanner;
import com.talnolix.ivrjack.audio.AudioReader;
import com.talnolix.ivrjack.ru01.protocol.ProtocolFrame;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Ru01Device implements ShadowAudioTrack.OnAudioDataWrittenListener, ShadowAudioRecord.AudioRecordSource {
	/**
	 * Memory banks of a tag: 0 reserved (kill password, then access password), 1 EPC, 2 TID, 3
	 * user; addresses and lengths in words. lock holds the mask and state of the last lock.
	 */
	public static class Tag {
		public final byte[][] banks = new byte[4][];
		public byte[] lock;

		public Tag(byte[] epc, byte[] tid) {
			banks[0] = new byte[8];
			banks[1] = epc;
			banks[2] = tid;
			banks[3] = new byte[16];
		}
	}

	private static final int RATE = 44100;
	private static final int INVENTORY_GAP = RATE / 4;

	public final int deviceId = 0x52550001;
	public int volts = 3, hundredths = 95;
	public byte buzzer;
	public int power;
	public byte queryMode;
	public final List<Tag> tags = new ArrayList<Tag>();
	private Tag selected;
	private boolean inventory;

	private short[] heard = new short[0];
	private short[] reply = new short[0];
	private int replyPos;
	private int sinceInventory;

	public Ru01Device() {
		tags.add(new Tag(new byte[] { (byte) 0xE2, 0, 0x10, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09 },
				new byte[] { (byte) 0xE2, (byte) 0x80, 0x11, 0x05, 0x20, 0, 0x11, 0x22 }));
		tags.add(new Tag(new byte[] { 0x30, 0x08, 0x33, (byte) 0xB2, (byte) 0xDD, (byte) 0xD9, 0x01, 0x40, 0, 0, 0, 0x2A },
				new byte[] { (byte) 0xE2, (byte) 0x80, 0x11, 0x05, 0x20, 0, 0x11, 0x23 }));
		ShadowAudioTrack.addAudioDataListener(this);
		ShadowAudioRecord.setSource(this);
	}

	/** What the phone plays: 16-bit little-endian PCM. */
	@Override
	public synchronized void onAudioDataWritten(AudioTrack track, byte[] pcm, AudioFormat format) {
		int n = heard.length;
		heard = Arrays.copyOf(heard, n + pcm.length / 2);
		for (int i = 0; i + 1 < pcm.length; i += 2)
			heard[n + i / 2] = (short) (pcm[i] & 0xff | pcm[i + 1] << 8);
		for (Object segment : new PulseScanner().scan(heard)) {
			byte[] request = new BitDecoder().decode((List) segment);
			if (request.length >= 3 && request.length >= (request[1] & 0xff) + 3) {
				heard = new short[0];
				answer(request[0], Arrays.copyOfRange(request, 3, Math.max(3, request.length - 1)));
			}
		}
	}

	/** What the phone records: the queued replies, else silence, at the pace of real audio. */
	@Override
	public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
		try {
			// The blocking argument is ignored: every read sleeps for size samples at 44100 Hz and
			// then returns all size samples. Android's AudioRecord in READ_NON_BLOCKING mode
			// instead returns at once with only what is ready.
			Thread.sleep(size * 1000L / RATE);
		} catch (InterruptedException ex) {
			return 0;
		}
		synchronized (this) {
			if (inventory && replyPos == reply.length && (sinceInventory += size) >= INVENTORY_GAP) {
				sinceInventory = 0;
				send(ProtocolFrame.CMD_INVENTORY, inventoryPayload());
			}
			Arrays.fill(buffer, offset, offset + size, (short) 0);
			int count = Math.min(size, reply.length - replyPos);
			System.arraycopy(reply, replyPos, buffer, offset, count);
			replyPos += count;
			return size;
		}
	}

	private void answer(byte command, byte[] data) {
		if (selected == null || !tags.contains(selected))
			selected = tags.isEmpty() ? null : tags.get(0);
		switch (command) {
			case ProtocolFrame.CMD_RECOGNIZE:
				send(command, new byte[] { (byte) (deviceId >> 24), (byte) (deviceId >> 16), (byte) (deviceId >> 8), (byte) deviceId });
				break;
			case ProtocolFrame.CMD_BATTERY_BUZZER:
				if (data.length > 0)
					buzzer = data[0];
				send(command, new byte[] { (byte) volts, (byte) hundredths, buzzer });
				break;
			case ProtocolFrame.CMD_INVENTORY:
				inventory = data.length > 0 && data[0] == 1;
				sinceInventory = 0;
				send(command, new byte[0]);
				break;
			case ProtocolFrame.CMD_WRITE_TAG:
			case ProtocolFrame.CMD_READ_TAG:
				memory(command, data);
				break;
			case ProtocolFrame.CMD_LOCK_TAG:
				boolean access = password(data, 4);
				if (access)
					selected.lock = Arrays.copyOfRange(data, 4, 6);
				send(command, status(access ? 0 : 1));
				break;
			case ProtocolFrame.CMD_KILL_TAG:
				send(command, status(password(data, 0) && tags.remove(selected) ? 0 : 1));
				break;
			case ProtocolFrame.CMD_SELECT_TAG:
				select(data);
				break;
			case ProtocolFrame.CMD_SET_POWER:
				power = ByteBuffer.wrap(data).getInt();
				send(command, status(0));
				break;
			case ProtocolFrame.CMD_QUERY_MODE:
				queryMode = data[0];
				send(command, status(0));
				break;
			case ProtocolFrame.CMD_READ_EPC_TID:
				if (selected == null) {
					send(command, status(1));
					break;
				}
				byte[] tid = selected.banks[2], epc = selected.banks[1];
				byte[] payload = new byte[2 + tid.length + epc.length];
				System.arraycopy(tid, 0, payload, 2, tid.length);
				System.arraycopy(epc, 0, payload, 2 + tid.length, epc.length);
				send(command, payload);
				break;
		}
	}

	/** Writes or reads words of a bank of the selected tag: bank, address, length[, data]. */
	private void memory(byte command, byte[] data) {
		int bank = data[0], from = data[1] * 2, count = data[2] * 2;
		if (selected == null || bank < 0 || bank > 3 || from < 0 || from + count > selected.banks[bank].length
				|| command == ProtocolFrame.CMD_WRITE_TAG && data.length < 3 + count) {
			send(command, status(3));
			return;
		}
		byte[] payload = status(0);
		if (command == ProtocolFrame.CMD_WRITE_TAG) {
			System.arraycopy(data, 3, selected.banks[bank], from, count);
		} else {
			payload = Arrays.copyOf(payload, 2 + count);
			System.arraycopy(selected.banks[bank], from, payload, 2, count);
		}
		send(command, payload);
	}

	/** Lock and kill start with the password: the one at this byte of the selected tag's reserved bank. */
	private boolean password(byte[] data, int at) {
		return selected != null && Arrays.equals(Arrays.copyOf(data, 4), Arrays.copyOfRange(selected.banks[0], at, at + 4));
	}

	/** Selects the first tag whose EPC holds the mask at the byte address. */
	private void select(byte[] data) {
		int address = ByteBuffer.wrap(data).getInt();
		byte[] mask = Arrays.copyOfRange(data, 4, data.length);
		for (Tag tag : tags) {
			byte[] epc = tag.banks[1];
			if (address >= 0 && address + mask.length <= epc.length
					&& Arrays.equals(mask, Arrays.copyOfRange(epc, address, address + mask.length))) {
				selected = tag;
				send(ProtocolFrame.CMD_SELECT_TAG, status(0));
				return;
			}
		}
		send(ProtocolFrame.CMD_SELECT_TAG, status(3));
	}

	private byte[] inventoryPayload() {
		byte[] payload = new byte[1];
		for (Tag tag : tags) {
			byte[] epc = tag.banks[1];
			int n = payload.length;
			payload = Arrays.copyOf(payload, n + epc.length + 2);
			payload[n] = (byte) epc.length;
			System.arraycopy(epc, 0, payload, n + 1, epc.length);
			payload[n + 1 + epc.length] = (byte) -60;	// signal strength
			payload[0]++;
		}
		return payload;
	}

	private static byte[] status(int status) {
		return new byte[] { (byte) (status >> 8), (byte) status };
	}

	/** Queues the reply: status 0x01, length, command, payload, checksum of length, command and payload. */
	private void send(byte command, byte[] payload) {
		byte[] frame = new byte[payload.length + 4];
		frame[0] = 0x01;
		frame[1] = (byte) payload.length;
		frame[2] = command;
		System.arraycopy(payload, 0, frame, 3, payload.length);
		frame[frame.length - 1] = Checksum.calculate(frame, 1, payload.length + 2);
		short[] samples = AudioReader.modulate(frame);
		short[] rest = Arrays.copyOfRange(reply, replyPos, reply.length);
		reply = Arrays.copyOf(rest, rest.length + samples.length);
		System.arraycopy(samples, 0, reply, rest.length, samples.length);
		replyPos = 0;
	}
}
