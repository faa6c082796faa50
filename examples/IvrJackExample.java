/*
 * Drives IvrJackService through a whole session under Robolectric. It opens the service, fakes a
 * headset plug, and polls until the adapter's onConnect fires. It then calls each reader command
 * once and prints the result, and finally unplugs and closes. The callbacks only print, except
 * onConnect, which sets the flag the wait loop polls. pause keeps the main looper running so
 * queued callbacks are delivered while the test thread waits.
 */
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.talnolix.ivrjack.ru01.IvrJackAdapter;
import com.talnolix.ivrjack.ru01.IvrJackService;
import com.talnolix.ivrjack.ru01.IvrJackStatus;
import com.talnolix.ivrjack.stub.Ru01Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import static org.robolectric.Shadows.shadowOf;

/**
 * The RU01 library as an app uses it, against the stand-in device.
 * Run: mvn test -Dtest=IvrJackExample
 */
@RunWith(RobolectricTestRunner.class)
public class IvrJackExample {
    /**
     * Volatile because it is written inside the adapter callback and read by the polling loop in
     * run, which may be on different threads.
     */
    private volatile boolean connected;

    @Test
    public void run() throws Exception {
        new Ru01Device();
        Context context = RuntimeEnvironment.getApplication();
        IvrJackService service = new IvrJackService(context, new IvrJackAdapter() {
            public void onStatusChange(IvrJackStatus status) { System.out.println("status: " + status); }
            public void onInventory(byte[] epc) { System.out.println("inventory: " + hex(epc)); }
            public void onConnect(String s) { connected = true; System.out.println("connected"); }
            public void onDisconnect() { System.out.println("disconnected"); }
        });
        service.open();
        // Nothing connects until the headset is plugged. The loop below has no timeout, so the
        // test hangs if onConnect never fires.
        plug(context, true);
        while (!connected) pause(100);

        IvrJackService.BatteryBuzzerStatus battery = new IvrJackService.BatteryBuzzerStatus();
        System.out.println("getBatteryBuzzerStatus: " + service.getBatteryBuzzerStatus(battery)
                + ", battery " + battery.battery + " %, buzzer " + battery.buzzer);
        System.out.println("setBuzzerStatus(1): " + service.setBuzzerStatus((byte) 1));
        System.out.println("selectTag: " + service.selectTag(0, new byte[] { 0x30, 0x08 }));
        byte[] data = { 0x12, 0x34, 0x56, 0x78 };
        // Four bytes fill the two 16-bit words asked for; the printed label calls bank 3 user
        // memory.
        System.out.println("writeTag(user, 0, 2 words, " + hex(data) + "): " + service.writeTag((byte) 3, (byte) 0, (byte) 2, data));
        IvrJackService.TagBlock block = new IvrJackService.TagBlock();
        System.out.println("readTag(user, 0, 2 words): " + service.readTag((byte) 3, (byte) 0, (byte) 2, block) + ", " + hex(block.data));
        System.out.println("lockTag: " + service.lockTag(0, (byte) 0, (byte) 0));
        System.out.println("killTag: " + service.killTag(0));
        IvrJackService.TagEpcAndTid tag = new IvrJackService.TagEpcAndTid();
        System.out.println("readEpcAndTid: " + service.readEpcAndTid(0, tag) + ", EPC " + hex(tag.epc) + ", TID " + hex(tag.tid));
        // Inventory is switched on for one second so onInventory can print any EPCs, then switched
        // off.
        System.out.println("setReadEpcStatus(1): " + service.setReadEpcStatus((byte) 1));
        pause(1000);
        System.out.println("setReadEpcStatus(0): " + service.setReadEpcStatus((byte) 0));
        System.out.println("sendTestReport: " + service.sendTestReport());
        // Pausing 300 ms after the unplug gives any disconnect callback time on the main looper
        // before close.
        plug(context, false);
        pause(300);
        service.close();
        System.out.println("closed");
    }

    private static void plug(Context context, boolean on) {
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(on);
        // Both the AudioManager flag and the ACTION_HEADSET_PLUG broadcast with state 1 or 0 are
        // set, so code reading either one sees the same plug state.
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", on ? 1 : 0));
    }

    /** Lets the main thread run the adapter's callbacks while time passes. */
    private static void pause(int ms) throws InterruptedException {
        // Idles the main looper, then sleeps 20 ms, until ms have passed; pause(100) runs about
        // five rounds.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Upper-case hex, two digits a byte, no separators: {0x12,0x34} gives "1234".
     */
    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) s.append(String.format("%02X", b));
        return s.toString();
    }
}
