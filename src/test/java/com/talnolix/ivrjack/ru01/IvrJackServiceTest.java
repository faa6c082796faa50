/*
 * Drives IvrJackService end to end under Robolectric against Ru01Device, which decodes what the
 * service plays and answers through the recorded audio. Each test starts with a fresh device and
 * an opened service whose adapter callbacks append statuses, EPC strings and connect or disconnect
 * markers to one shared event list. A test plugs the headset with a broadcast and then idles the
 * main looper until the event it expects appears. Service calls return 0 on success and negative
 * codes otherwise, and the tests pin several of those codes to the device state that causes them.
 */
package com.talnolix.ivrjack.ru01;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.talnolix.ivrjack.audio.IvrJackException;
import com.talnolix.ivrjack.ru01.audio.IvrJackReader;
import com.talnolix.ivrjack.stub.Ru01Device;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class IvrJackServiceTest {
    /**
     * A copy-on-write list lets the test thread call contains and iterate while callbacks append.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();
    private Ru01Device device;
    private IvrJackService service;

    @Before
    public void setUp() {
        // The device is created first, so its ShadowAudioTrack listener and ShadowAudioRecord
        // source are in place before the service opens.
        device = new Ru01Device();
        service = new IvrJackService(context, new IvrJackAdapter() {
            public void onStatusChange(IvrJackStatus status) { events.add(status); }
            public void onInventory(byte[] epc) { events.add(Arrays.toString(epc)); }
            public void onConnect(String s) { events.add("connect"); }
            public void onDisconnect() { events.add("disconnect"); }
        });
        service.open();
    }

    @After
    public void tearDown() {
        service.close();
    }

    /**
     * Sets the wired-headset flag and sends ACTION_HEADSET_PLUG with state 1 or 0, so a query of
     * AudioManager and a broadcast receiver see the same state.
     */
    private void plug(boolean on) {
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(on);
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", on ? 1 : 0));
    }

    /** Runs the main looper until the event comes, for at most ms. */
    private void await(Object event, int ms) throws InterruptedException {
        // Polls every 20 ms, and each pass idles the main looper so that posted callbacks run. The
        // loop ends early once the event is listed, and after the deadline the assertion fails and
        // shows the whole list.
        for (long end = System.currentTimeMillis() + ms; !events.contains(event) && System.currentTimeMillis() < end; Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idle();
        assertTrue(event + " in " + events, events.contains(event));
    }

    private void connect() throws InterruptedException {
        plug(true);
        await("connect", 5000);
    }

    private static String epc(Ru01Device.Tag tag) {
        // Formats the EPC bank the way onInventory records an EPC, so the result can be awaited as
        // an event.
        return Arrays.toString(tag.banks[1]);
    }

    @Test
    public void openRecognizesThePluggedDeviceAndUnplugDisconnects() throws Exception {
        connect();
        // Plugging in must give detecting, recognized and connect in that order, with nothing
        // else.
        assertEquals(Arrays.asList(IvrJackStatus.ijsDetecting, IvrJackStatus.ijsRecognized, "connect"), events);
        plug(false);
        await("disconnect", 2000);
        // Index 3 is the first event after the three that connecting produced.
        assertEquals(IvrJackStatus.ijsPlugout, events.get(3));
    }

    @Test
    public void batteryAndBuzzer() throws Exception {
        connect();
        IvrJackService.BatteryBuzzerStatus status = new IvrJackService.BatteryBuzzerStatus();
        assertEquals(0, service.getBatteryBuzzerStatus(status));
        // The device reports 3 volts and 95 hundredths, and the service must turn 3.95 V into the
        // battery level 70.
        assertEquals(70, status.battery);   // 3.95 V
        assertEquals(0, service.setBuzzerStatus((byte) 1));
        assertEquals(1, device.buzzer);
        service.getBatteryBuzzerStatus(status);
        assertEquals(1, status.buzzer);
    }

    @Test
    public void selectWriteAndReadBack() throws Exception {
        connect();
        byte[] data = { 0x12, 0x34, 0x56, 0x78 };
        // The mask 30 08 at byte address 0 matches only the second tag's EPC, so that tag becomes
        // the selected one.
        assertEquals(0, service.selectTag(0, new byte[] { 0x30, 0x08 }));
        // Bank 3 (user), word address 1, two words: the device writes bytes 2 to 5 of the bank.
        assertEquals(0, service.writeTag((byte) 3, (byte) 1, (byte) 2, data));
        assertArrayEquals(data, Arrays.copyOfRange(device.tags.get(1).banks[3], 2, 6));
        IvrJackService.TagBlock block = new IvrJackService.TagBlock();
        assertEquals(0, service.readTag((byte) 3, (byte) 1, (byte) 2, block));
        assertArrayEquals(data, block.data);
        device.tags.get(1).banks[3] = new byte[128];
        device.tags.get(1).banks[3][127] = 0x5a;
        // 64 words from address 0 cover the whole 128-byte bank, so the reply payload runs past
        // 127 bytes, and the marker in the last byte shows that nothing was cut off.
        assertEquals(0, service.readTag((byte) 3, (byte) 0, (byte) 64, block));
        assertArrayEquals(device.tags.get(1).banks[3], block.data);
    }

    @Test
    public void lockAndKill() throws Exception {
        connect();
        Ru01Device.Tag first = device.tags.get(0);
        // The reserved bank gets kill password 11223344 and access password 55667788, and lock and
        // kill must quote the right one.
        System.arraycopy(new byte[] { 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88 }, 0, first.banks[0], 0, 8);
        // The device stores the two bytes after the access password as the tag's lock.
        assertEquals(0, service.lockTag(0x55667788, (byte) 0x0c, (byte) 0x08));
        assertArrayEquals(new byte[] { 0x0c, 0x08 }, first.lock);
        assertEquals(0, service.killTag(0x11223344));
        assertFalse(device.tags.contains(first));
    }

    @Test
    public void readEpcAndTid() throws Exception {
        connect();
        IvrJackService.TagEpcAndTid tag = new IvrJackService.TagEpcAndTid();
        // The device answers for its selected tag, which is the first tag when none was selected,
        // so tag 0's EPC and TID must come back.
        assertEquals(0, service.readEpcAndTid(0, tag));
        assertArrayEquals(device.tags.get(0).banks[1], tag.epc);
        assertArrayEquals(device.tags.get(0).banks[2], tag.tid);
    }

    @Test
    public void inventoryReportsEpcsUntilTurnedOffAndOtherCallsGetBusy() throws Exception {
        connect();
        assertEquals(0, service.setReadEpcStatus((byte) 1));
        // The device sends an inventory reply after each quarter second of recorded audio, with
        // both EPCs, and the adapter reports them one by one.
        await(epc(device.tags.get(0)), 3000);
        await(epc(device.tags.get(1)), 3000);
        // While inventory runs, other calls must return -202.
        assertEquals(-202, service.getBatteryBuzzerStatus(new IvrJackService.BatteryBuzzerStatus()));
        assertEquals(0, service.setReadEpcStatus((byte) 0));
        shadowOf(Looper.getMainLooper()).idle();
        // Pending callbacks are run and cleared first. Then 600 ms, more than two inventory gaps,
        // must pass with no new event.
        events.clear();
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(), events);
    }

    @Test
    public void testReportIsBuiltAndStopsAtTheEmptyAddress() throws Exception {
        connect();
        service.getBatteryBuzzerStatus(new IvrJackService.BatteryBuzzerStatus());
        // The report must fail, and the last line logged under the ivrjack tag must start with the
        // failure text and mention an address.
        assertFalse(service.sendTestReport());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ivrjack");
        String logged = logs.get(logs.size() - 1).msg;
        assertTrue(logged, logged.startsWith("send test report failed") && logged.contains("address"));
    }

    @Test
    public void readerSetsPowerAndQueryMode() throws IvrJackException {
        // Uses the reader directly, without the service or a plug event, and start and stop
        // bracket the calls.
        IvrJackReader reader = new IvrJackReader(context);
        reader.start();
        try {
            reader.setPower(2700);
            reader.setQueryMode((byte) 1);
        } finally {
            reader.stop();
        }
        // The device reads the power as a big-endian int from the request payload.
        assertEquals(2700, device.power);
        assertEquals(1, device.queryMode);
    }

    @Test
    public void noAnsweringDeviceIsUnrecognizedAfterThreeTriesAndCallsTimeOutOrFindTheReaderBusy() throws Exception {
        // With the device's track listener removed, requests go unheard and only silence is
        // recorded.
        ShadowAudioTrack.removeAudioDataListener(device);
        plug(true);
        // Recognition is expected to give up after three tries, hence the six-second wait.
        await(IvrJackStatus.ijsUnRecognized, 6000);
        int[] result = new int[1];
        Thread call = new Thread(() -> result[0] = service.setBuzzerStatus((byte) 1));
        call.start();
        // After 300 ms the buzzer call is still waiting for an answer, so a second call must find
        // the reader busy (-201), and the first must then time out with -301.
        Thread.sleep(300);
        assertEquals(-201, service.getBatteryBuzzerStatus(new IvrJackService.BatteryBuzzerStatus()));
        call.join();
        assertEquals(-301, result[0]);
    }

    @Test
    public void tagStatusAndBadLength() throws Exception {
        connect();
        // Word address 7 plus two words passes the end of the 16-byte user bank, which the device
        // answers with status 3, and the service must report -304.
        assertEquals(-304, service.readTag((byte) 3, (byte) 7, (byte) 2, new IvrJackService.TagBlock()));
        device.tags.clear();
        // With no tags left, the device answers status 1, which must come back as -302.
        assertEquals(-302, service.readEpcAndTid(0, new IvrJackService.TagEpcAndTid()));
    }

    @Test
    public void nullHoldersAreRejected() {
        // These calls run without connect(), so the null holder alone decides the -101 result.
        assertEquals(-101, service.getBatteryBuzzerStatus(null));
        assertEquals(-101, service.readTag((byte) 3, (byte) 0, (byte) 1, null));
        assertEquals(-101, service.readEpcAndTid(0, null));
    }
}
