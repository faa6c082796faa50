/*
 * Drives an RU01 reader over the audio jack on top of AudioReader. Each command builds a
 * ProtocolFrame, sends its bytes and parses the reply through receiveResponse. Every acquiring
 * command calls release in finally, and acquire here refuses with -202 while continuous inventory
 * runs. setReadEpcStatus flips the volatile readingEpc flag and spawns an InventoryThread, which
 * loops on readInventory without acquiring and passes each EPC to the InventoryListener.
 */
package com.talnolix.ivrjack.ru01.audio;

import android.content.Context;

import com.talnolix.ivrjack.algorithm.BitDecoder;
import com.talnolix.ivrjack.algorithm.PulseScanner;
import com.talnolix.ivrjack.audio.AudioReader;
import com.talnolix.ivrjack.audio.IvrJackException;
import com.talnolix.ivrjack.ru01.protocol.FrameParser;
import com.talnolix.ivrjack.ru01.protocol.ProtocolFrame;

import java.util.ArrayList;
import java.util.List;

public class IvrJackReader extends AudioReader {
    public IvrJackReader(Context context) {
        this(context, 0);
    }

    public IvrJackReader(Context context, int audioService) {
        super(context, audioService, "", "");
        pipeline.add(new FrameParser());
        pipeline.add(new BitDecoder());
        pipeline.add(new PulseScanner());
    }

    /**
     * Waits up to timeout for one reply and parses it against the request's address. A non-zero
     * parser result becomes -303 with that result in the message, and a reply the parser marks
     * invalid becomes -203.
     */
    private FrameParser receiveResponse(int timeout, byte address) throws IvrJackException {
        byte[] result = receive(timeout);

        FrameParser response = new FrameParser();
        int error;
        if ((error = response.parseChecked(result, address)) != 0)
            throw new IvrJackException(-303, "read failed: " + error);
        if (response.isInvalid())
            throw new IvrJackException(-203, "reply noask");

        return response;
    }

    public interface InventoryListener {
        void onInventory(byte[] epcData);
    }
    private InventoryListener inventoryListener;
    /**
     * Runs only on InventoryThread and skips acquire, which would throw while readingEpc is set.
     * Errors are logged and not rethrown, so the loop moves on to the next frame.
     */
    final void readInventory() {
        audioInput.setActive(true);
        try {
            FrameParser response = receiveResponse(TIMEOUT, ProtocolFrame.CMD_INVENTORY);
            checkMinLength(response.getLength(), 1);
            List<byte[]> epc = new ArrayList<>();

            // Layout: a count byte, then for each entry a length byte, that many EPC bytes and one
            // skipped byte. For payload 2, 3,a,b,c,x, 1,d,y the EPCs are abc and d, pos goes 1, 6,
            // 9, and the minimum lengths checked are 2, 6, 7 and 9.
            int pos = 1;
            int num = response.payload[0] & 0xff;
            for (int i = 0; i < num; i++) {
                checkMinLength(response.getLength(), pos + 1);
                int len = response.payload[pos] & 0xff;
                checkMinLength(response.getLength(), pos + 1 + len + 1);
                byte[] data = new byte[len];
                System.arraycopy(response.payload, pos + 1, data, 0, len);
                epc.add(data);
                pos += len + 2;
            }

            // The listener gets none of a frame's EPCs until the whole frame has passed its length
            // checks.
            if (inventoryListener != null)
                for (int i = 0; i < epc.size(); i++)
                    inventoryListener.onInventory(epc.get(i));
        } catch (IvrJackException ex) {
            logger.error("read epc error: " + ex.getMessage());
        }
    }
    public void setInventoryListener(InventoryListener listener) {
        inventoryListener = listener;
    }

    public byte[] readTag(byte bank, byte address, byte length) throws IvrJackException {
        acquire();

        try {
            ProtocolFrame request = new ProtocolFrame(ProtocolFrame.CMD_READ_TAG);
            request.setData(new byte[] { bank, address, length });
            send(request.toBytes());

            FrameParser response = receiveResponse(TIMEOUT, request.address);
            checkMinLength(response.getLength(), 2);
            checkStatus(response.payload);

            // The data follows the two status bytes, so a reply of length 10 yields 8 bytes and a
            // reply of length 2 yields an empty array.
            byte[] data = new byte[response.getLength() - 2];
            System.arraycopy(response.payload, 2, data, 0, response.getLength() - 2);
            return data;
        } finally {
            release();
        }
    }

    public void writeTag(byte bank, byte address, byte length, byte[] data) throws IvrJackException {
        acquire();
        try {
            ProtocolFrame request = new ProtocolFrame(ProtocolFrame.CMD_WRITE_TAG);
            // The request field is bank, address, length and then the data, so four data bytes
            // make 7 bytes. A null data fails after acquire, and finally still releases.
            byte[] datas = new byte[data.length + 3];
            datas[0] = bank;
            datas[1] = address;
            datas[2] = length;
            System.arraycopy(data, 0, datas, 3, data.length);
            request.setData(datas);
            send(request.toBytes());
            FrameParser response = receiveResponse(TIMEOUT, request.address);
            checkLength(response.length, 2);
            checkStatus(response.payload);
        } finally {
            release();
        }
    }

    public void lockTag(int passwd, byte mask, byte state) throws IvrJackException {
        acquire();

        try {
            ProtocolFrame request = new ProtocolFrame(ProtocolFrame.CMD_LOCK_TAG);
            // The password is sent big-endian, followed by mask and state; 0x12345678 is sent as
            // 12 34 56 78.
            request.setData(new byte[] { (byte)(passwd >> 24 & 0xff), (byte)(passwd >> 16 & 0xff),
                    (byte)(passwd >> 8 & 0xff), (byte)(passwd & 0xff), mask, state });
            send(request.toBytes());
            FrameParser response = receiveResponse(TIMEOUT, request.address);
            checkLength(response.length, 2);
            checkStatus(response.payload);
        } finally {
            release();
        }
    }

    public void killTag(int password) throws IvrJackException {
        acquire();
        try {
            ProtocolFrame request = new ProtocolFrame(ProtocolFrame.CMD_KILL_TAG);
            request.setData(new byte[] { (byte)(password >> 24 & 0xff), (byte)(password >> 16 & 0xff),
                    (byte)(password >> 8 & 0xff), (byte)(password & 0xff) });
            send(request.toBytes());
            FrameParser response = receiveResponse(TIMEOUT, request.address);
            checkLength(response.length, 2);
            checkStatus(response.payload);
        } finally {
            release();
        }
    }

    public void selectTag(int address, byte[] mask) throws IvrJackException {
        acquire();
        try {
            ProtocolFrame request = new ProtocolFrame(ProtocolFrame.CMD_SELECT_TAG);
            // The 32-bit address is sent big-endian ahead of the mask bytes.
            byte[] datas = new byte[4 + mask.length];
            datas[0] = (byte)(address >> 24 & 0xff);
            datas[1] = (byte)(address >> 16 & 0xff);
            datas[2] = (byte)(address >> 8  & 0xff);
            datas[3] = (byte)(address & 0xff);
            System.arraycopy(mask, 0, datas, 4, mask.length);
            request.setData(datas);
            send(request.toBytes());
            FrameParser response = receiveResponse(TIMEOUT, request.address);
            checkLength(response.length,2);
            checkStatus(response.payload);
        } finally {
            release();
        }
    }

    public byte[][] readEpcAndTid(int timeout) throws IvrJackException {
        acquire();

        try {
            ProtocolFrame request = new ProtocolFrame(ProtocolFrame.CMD_READ_EPC_TID);
            request.setData(new byte[]{});
            send(request.toBytes());

            FrameParser response = receiveResponse(TIMEOUT, request.address);
            // After the two status bytes come 8 TID bytes and then the EPC, so a reply of length
            // 22 gives a 12-byte EPC and a reply of length 10 gives an empty one. The result is
            // ordered epc, tid.
            checkMinLength(response.getLength(), 10);
            checkStatus(response.payload);

            byte[] tid = new byte[8];
            byte[] epc = new byte[response.getLength() - 10];
            System.arraycopy(response.payload, 2, tid, 0, 8);
            System.arraycopy(response.payload, 2+8, epc, 0, response.getLength() - 10);
            return new byte[][] { epc, tid };
        }
        finally {
            release();
        }
    }

    public void setBuzzerStatus(byte buzzer) throws IvrJackException {
        acquire();
        try {
            // Uses the same command code as getBatteryStatus plus one data byte, and the reply
            // must be 3 bytes long.
            ProtocolFrame request = new ProtocolFrame(ProtocolFrame.CMD_BATTERY_BUZZER);
            request.setData(new byte[] {buzzer});
            send(request.toBytes());

            FrameParser reply = receiveResponse(TIMEOUT, request.address);
            checkLength(reply.length, 3);
        }
        finally {
            release();
        }
    }

    public void setQueryMode(byte arg) throws IvrJackException {
        acquire();
        try {
            ProtocolFrame request = new ProtocolFrame(ProtocolFrame.CMD_QUERY_MODE);
            request.setData(new byte[] { arg });
            send(request.toBytes());
            FrameParser response = receiveResponse(TIMEOUT, request.address);
            checkLength(response.length, 2);
            checkStatus(response.payload);
        } finally {
            release();
        }
    }

    public void setPower(int power) throws IvrJackException {
        acquire();
        try {
            ProtocolFrame request = new ProtocolFrame(ProtocolFrame.CMD_SET_POWER);
            byte[] datas = new byte[4];
            for (int i = 0; i < 4; i++) {
                // The shifts are 24, 16, 8 and 0, so power is sent big-endian; the reply is parsed
                // and not examined further.
                int shift = (32 - (i + 1) * 8);
                datas[i] = (byte)(power >> shift);
            }
            request.setData(datas);
            send(request.toBytes());
            receiveResponse(TIMEOUT, request.address);
        } finally {
            release();
        }
    }

    public int recognizeTag() throws IvrJackException {
        acquire();
        // endProbe and release in finally run on success and on failure. confirmProbe runs only
        // after a 4-byte reply has been decoded.
        beginProbe(ProtocolFrame.CMD_RECOGNIZE);

        try {
            ProtocolFrame request = new ProtocolFrame(ProtocolFrame.CMD_RECOGNIZE);
            send(request.toBytes());
            FrameParser response = receiveResponse(TIMEOUT, request.address);
            if (response.length != 4)
                throw new IvrJackException(-302, "invalid len: " + response.length);
            int device_id = 0;
            // Payload bytes 0 to 3 form the id big-endian, each masked to stop sign extension.
            for (int i = 0; i < 4; i++)
                device_id |= (response.payload[i] & 0xff) << (24 - i * 8);
            confirmProbe();
            return device_id;
        } finally {
            endProbe();
            release();
        }
    }

    public byte[] getBatteryStatus() throws IvrJackException {
        acquire();
        try {
            ProtocolFrame request = new ProtocolFrame(ProtocolFrame.CMD_BATTERY_BUZZER);
            send(request.toBytes());
            FrameParser response = receiveResponse(TIMEOUT, request.address);
            // The level is 2 × (payload[0]·100 + payload[1] − 360), clamped to 0..100: bytes 3,60
            // give 0, bytes 4,0 give 80, and bytes 4,10 give 100. Index 1 is payload[2] unchanged.
            checkLength(response.length, 3);

            /*
             * 电压 3.6 对应 0，4.1 及以上对应 100。
             */
            return new byte[] {
                (byte)Math.max(Math.min(2 * (((response.payload[0] & 0xff) * 100
                        + (response.payload[1] & 0xff))-360), 100), 0),
                response.payload[2]
            };
        } finally {
            release();
        }
    }

    /**
     * Written on caller threads by setReadEpcStatus and stop, and polled by InventoryThread, which
     * is why it is volatile.
     */
    volatile boolean readingEpc;
    private Thread readThread;
    @Override
    public synchronized void stop() {
        // The flag is cleared before super.stop so InventoryThread leaves its loop after its
        // current pass; no stop frame is sent here.
        readingEpc = false;
        super.stop();
    }

    public void setReadEpcStatus(byte on) throws IvrJackException {
        // super.acquire skips this class's busy check, which would otherwise reject a stop request
        // while inventory runs.
        super.acquire();
        try {
            /* 1. 如果要关闭
             */
            if (on != 1) {
                // The flag is cleared first so InventoryThread's loop ends. Then up to five stop
                // attempts are made: the first zero-length reply returns, and after five failures
                // the last exception is rethrown.
                readingEpc = false;
                audioInput.clearBuffer();
                IvrJackException error = null;
                for (int i = 0; i < 5; i++) {
                    try {
                        ProtocolFrame request = new ProtocolFrame(ProtocolFrame.CMD_INVENTORY);
                        request.setData(new byte[]{on});
                        send(request.toBytes());
                        FrameParser response = receiveResponse(TIMEOUT, request.address);

                        checkLength(response.getLength(), 0);
                        return;
                    } catch (IvrJackException ex) {
                        logger.error("set read epc status error: " + ex.getMessage());
                        error = ex;
                    }
                }
                throw error;
            }

            /* 2. 如果要启动
             */
            if (readingEpc)
                throw new IvrJackException(-202, "device is busy reading epc.");
            // A start while already reading fails with -202 before anything is sent. The device
            // must answer with a zero-length reply.
            ProtocolFrame request = new ProtocolFrame(ProtocolFrame.CMD_INVENTORY);
            request.setData(new byte[] { on });
            send(request.toBytes());
            FrameParser reply = receiveResponse(TIMEOUT, request.address);
            checkLength(reply.length,0);

            /* 3. 如果成功启动。
             */
            readingEpc = true;
            // The flag is set before the thread starts because InventoryThread exits at once if it
            // reads false. A failed reply check throws before this point, so readingEpc stays
            // false.
            readThread = new InventoryThread(this);
            readThread.start();
        } finally {
            release();
        }
    }

    @Override
    protected synchronized void acquire() throws IvrJackException {
        // Every acquiring command fails with -202 during inventory.
        if (readingEpc)
            throw new IvrJackException(-202, "device is busy reading epc");
        super.acquire();
    }
}
