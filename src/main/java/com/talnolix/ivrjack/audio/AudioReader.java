/*
 * Runs request-reply exchanges over the headset jack. start opens an AudioTrack and the AudioInput
 * recording thread. send modulates a frame, clears the buffer, switches recording on and plays the
 * frame. receive then polls the growing buffer until it ends in silence and the pipeline's
 * scanner, bit decoder and frame protocol accept a frame, or until it times out. Each exchange is
 * logged as a TestOperation in the session that sendTestReport passes to MailReporter. acquire and
 * release guard a busy flag against overlapping exchanges.
 */
package com.talnolix.ivrjack.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Build;

import com.talnolix.ivrjack.algorithm.BitDecoder;
import com.talnolix.ivrjack.algorithm.SegmentScanner;
import com.talnolix.ivrjack.log.Logger;
import com.talnolix.ivrjack.protocol.FrameProtocol;
import com.talnolix.ivrjack.test.MailReporter;
import com.talnolix.ivrjack.test.TestOperation;
import com.talnolix.ivrjack.test.TestSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Talks to a device through the headset jack: frames are played with AudioTrack and replies are
 * recorded with AudioRecord (44,100 Hz, mono, 16 bit) and decoded by the pipeline.
 */
public class AudioReader {
    public static final Logger logger = Logger.getLogger("ivrjack");

    protected static final int TIMEOUT = 1000;
    private static final int SAMPLE_RATE = 44100;
    private static final int BIT_SAMPLES = 20;
    /**
     * Samples above this size in the last 100 samples mean sound is still arriving. A 1 bit's
     * amplitude of 5000 exceeds it, so only silence passes.
     */
    private static final int QUIET = 3000;

    /**
     * A FrameProtocol, a BitDecoder and a SegmentScanner.
     */
    protected final List<Object> pipeline = new ArrayList<Object>();
    protected final AudioInput audioInput = new AudioInput();

    private final Context context;
    private final int audioService;
    private final TestSession session;
    private AudioTrack audioTrack;
    /**
     * Set by acquire and cleared by release, under the object's lock.
     */
    private boolean busy;
    /**
     * Set by send, then taken and cleared by the next receive.
     */
    private TestOperation operation;
    /**
     * Non-null between beginProbe and endProbe; send then reuses it instead of making a new
     * TestOperation.
     */
    private TestOperation probe;

    public AudioReader(Context context, int audioService, String protocol, String protocolDown) {
        this.context = context;
        this.audioService = audioService;
        session = new TestSession(Build.MODEL, protocol, protocolDown, context);
    }

    /**
     * Records into a buffer while active.
     */
    public class AudioInput implements Runnable {
        private AudioRecord record;
        /**
         * The recording loop runs while this still names its own thread; stop clears it to end the
         * loop.
         */
        private volatile Thread thread;
        /**
         * While false, recorded chunks are dropped. send and receive switch it on, and receive's
         * finally switches it off.
         */
        private boolean active;
        private short[] buffer = new short[0];

        public synchronized void setActive(boolean active) {
            this.active = active;
        }

        public synchronized void clearBuffer() {
            buffer = new short[0];
        }

        synchronized short[] samples() {
            return buffer;
        }

        /**
         * Replaces the buffer with a longer copy instead of writing into it. An array returned by
         * samples() therefore never changes, and receive can spot new sound by identity.
         */
        private synchronized void append(short[] chunk, int count) {
            if (active) {
                short[] grown = Arrays.copyOf(buffer, buffer.length + count);
                System.arraycopy(chunk, 0, grown, buffer.length, count);
                buffer = grown;
            }
        }

        @Override
        public void run() {
            short[] chunk = new short[SAMPLE_RATE / 20];
            while (thread == Thread.currentThread()) {
                int count = record.read(chunk, 0, chunk.length);
                if (count > 0)
                    append(chunk, count);
            }
        }

        void start() {
            record = new AudioRecord(audioService, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, AudioRecord.getMinBufferSize(SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
            record.startRecording();
            thread = new Thread(this);
            thread.start();
        }

        void stop() {
            // Clearing the field first lets the loop exit after its current read, and join waits
            // for that before the recorder is stopped and released.
            Thread running = thread;
            thread = null;
            try {
                running.join();
            } catch (InterruptedException ex) {
                logger.error("stop recording: " + ex.getMessage());
            }
            record.stop();
            record.release();
        }
    }

    public synchronized void start() {
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, AudioTrack.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
        audioTrack.play();
        audioInput.start();
    }

    public synchronized void stop() {
        if (audioTrack == null)
            return;
        audioInput.stop();
        audioTrack.stop();
        audioTrack.release();
        audioTrack = null;
    }

    public boolean isPlugged() {
        return ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).isWiredHeadsetOn();
    }

    /**
     * A frame as sound: silence, then for each byte a start bit 0, eight data bits least
     * significant first, even parity and a stop bit 1, then silence. A bit is one sine cycle,
     * strong for 0 and weak for 1.
     */
    public static short[] modulate(byte[] frame) {
        // Ten bit times of silence lead and ten trail: a 2-byte frame gives (22 + 20) * 20 = 840
        // samples, written from sample 200.
        short[] samples = new short[(frame.length * 11 + 20) * BIT_SAMPLES];
        int pos = 10 * BIT_SAMPLES;
        for (byte b : frame) {
            // Bit 0 is the start 0, bits 1 to 8 the data, bit 9 the count of ones mod 2 so the
            // total is even, and bit 10 the stop 1. For example, 0x07 gives 0x60E.
            int bits = (b & 0xff) << 1 | Integer.bitCount(b & 0xff) % 2 << 9 | 1 << 10;
            for (int i = 0; i < 11; i++, pos += BIT_SAMPLES) {
                int amplitude = (bits >> i & 1) == 0 ? 30000 : 5000;
                // Twenty samples per bit make one cycle at 2205 Hz.
                for (int n = 0; n < BIT_SAMPLES; n++)
                    samples[pos + n] = (short) (amplitude * Math.sin(2 * Math.PI * n / BIT_SAMPLES));
            }
        }
        return samples;
    }

    /**
     * Plays the frame as 16-bit little-endian PCM and records what follows.
     */
    public void send(byte[] frame) {
        // frame[0] labels the operation, so an empty frame throws here.
        operation = probe != null ? probe : new TestOperation(frame[0]);
        short[] samples = modulate(frame);
        byte[] pcm = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            pcm[2 * i] = (byte) samples[i];
            pcm[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        // Clearing before switching on and playing keeps older sound out of the reply that receive
        // decodes.
        audioInput.clearBuffer();
        audioInput.setActive(true);
        audioTrack.write(pcm, 0, pcm.length);
    }

    /**
     * Decodes what is recorded, once it ends in silence, until the FrameProtocol accepts a frame.
     */
    protected byte[] receive(int timeout) throws IvrJackException {
        // Taking and clearing operation means each send's record is written once, even if receive
        // is called again.
        TestOperation op = operation;
        operation = null;
        long end = System.currentTimeMillis() + timeout;
        short[] samples = null;
        // Switched on again in case nothing called send, and switched off in finally so nothing
        // piles up between exchanges.
        audioInput.setActive(true);
        try {
            while (System.currentTimeMillis() < end) {
                short[] recorded = audioInput.samples();
                // A buffer already tried is not decoded again, and nothing is decoded until the
                // last 100 samples are quiet.
                if (recorded != samples && endsQuiet(recorded)) {
                    samples = recorded;
                    byte[] frame = decode(samples);
                    if (frame != null) {
                        // The buffer is cleared so a later receive does not find this reply again.
                        audioInput.clearBuffer();
                        record(op, samples, true);
                        return frame;
                    }
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException ex) {
                    // An interrupt ends the wait early and is reported as the same -301 timeout.
                    break;
                }
            }
            // samples is null here when no quiet buffer was ever seen.
            record(op, samples, false);
            throw new IvrJackException(-301, "no reply in " + timeout + " ms");
        } finally {
            audioInput.setActive(false);
        }
    }

    private static boolean endsQuiet(short[] samples) {
        if (samples.length < BIT_SAMPLES * 5)
            return false;
        for (int i = samples.length - BIT_SAMPLES * 5; i < samples.length; i++)
            if (Math.abs(samples[i]) > QUIET)
                return false;
        return true;
    }

    private byte[] decode(short[] samples) {
        // Returns the first segment whose bytes the FrameProtocol accepts with 0. stage gives null
        // for a missing stage, and the call on it then throws NullPointerException.
        synchronized (pipeline) {
            for (Object segment : stage(SegmentScanner.class).scan(samples)) {
                byte[] frame = stage(BitDecoder.class).decode((List) segment);
                if (stage(FrameProtocol.class).parseWithFallback(frame) == 0)
                    return frame;
            }
        }
        return null;
    }

    /**
     * Returns the first pipeline entry of the type, so the order of entries decides between two
     * entries of one type.
     */
    private <T> T stage(Class<T> type) {
        for (Object stage : pipeline)
            if (type.isInstance(stage))
                return type.cast(stage);
        return null;
    }

    private void record(TestOperation op, short[] samples, boolean success) {
        // No operation, as when receive runs again after the one for a send, means nothing is
        // logged.
        if (op == null)
            return;
        if (samples != null)
            op.audioDatas.add(samples);
        // A probe's recordings pile up here, but its success and session entry wait for
        // confirmProbe and endProbe.
        if (op != probe) {
            op.success = success;
            session.addOperate(op);
        }
    }

    protected synchronized void acquire() throws IvrJackException {
        if (busy)
            throw new IvrJackException(-201, "reader busy");
        busy = true;
    }

    protected synchronized void release() {
        busy = false;
    }

    protected void checkLength(int length, int expected) throws IvrJackException {
        if (length != expected)
            throw new IvrJackException(-302, "invalid len: " + length);
    }

    protected void checkMinLength(int length, int min) throws IvrJackException {
        if (length < min)
            throw new IvrJackException(-302, "invalid len: " + length);
    }

    /**
     * A tag operation's payload starts with a two-byte status, 0 for success.
     */
    protected void checkStatus(byte[] payload) throws IvrJackException {
        // Read big-endian: {0x00,0x10} gives 16 and throws -304. The payload must hold at least
        // two bytes.
        int status = (payload[0] & 0xff) << 8 | payload[1] & 0xff;
        if (status != 0)
            throw new IvrJackException(-304, "tag status: " + status);
    }

    protected void beginProbe(byte cmd) {
        probe = new TestOperation(cmd);
    }

    protected void confirmProbe() {
        probe.success = true;
    }

    protected void endProbe() {
        session.addOperate(probe);
        probe = null;
    }

    public boolean sendTestReport() {
        // Any failure while sending the session becomes false and a log line.
        try {
            new MailReporter().sendReport(session);
            return true;
        } catch (Exception ex) {
            logger.error("send test report failed: " + ex.getMessage());
            return false;
        }
    }
}
