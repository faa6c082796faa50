/*
 * Wraps IvrJackReader for an RU01 device on the headset jack and turns each reader exception into
 * an int result: 0 on success, -101 for a null output holder, otherwise the exception's code. open
 * registers a headset-plug receiver. Each plug event starts a thread that runs openService or
 * closeService, and those post status messages to MainHandler. MainHandler passes status and
 * inventory events to the IvrJackAdapter on the thread that built the service.
 */
package com.talnolix.ivrjack.ru01;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.talnolix.ivrjack.audio.IvrJackException;
import com.talnolix.ivrjack.ru01.audio.IvrJackReader;

/**
 * 适用于 RU01 外接设备的类。
 */
public class IvrJackService {
    /**
     * 获取电池电量和蜂鸣器状态。
     *
     *
     * @param battery 返回获取到的数据。
     * @return 如果成功返回 0，否则返回错误代码。
     */
    public int getBatteryBuzzerStatus(BatteryBuzzerStatus battery) {
        // The holder is checked before any device traffic, so a null argument returns -101 without
        // calling the reader.
        if (battery == null) {
            return -101;
        }
        try {
            // Index 0 holds the 0 to 100 level computed by the reader and index 1 holds the buzzer
            // byte; if the reader throws, the holder keeps its old values.
            byte[] bb = reader.getBatteryStatus();
            battery.battery = bb[0];
            battery.buzzer = bb[1];
        }
        catch (IvrJackException ex) {
            return ex.getErrorCode();
        }
        return 0;
    }

    /**
     * 设置蜂鸣器状态。
     *
     * @param buzzer 蜂鸣器状态。
     * @return 如果成功返回 0，否则返回错误代码。
     */
    public int setBuzzerStatus(byte buzzer) {
        try {
            reader.setBuzzerStatus(buzzer);
        }
        catch (IvrJackException ex) {
            return ex.getErrorCode();
        }
        return 0;
    }

    /**
     * 选择标签。
     *
     * @param address 掩码地址。
     * @param mask    掩码数据。
     * @return 如果成功返回 0，否则返回错误代码。
     */
    public int selectTag(int address, byte[] mask) {
        try {
            reader.selectTag(address, mask);
        }
        catch (IvrJackException ex) {
            return ex.getErrorCode();
        }
        return 0;
    }

    /**
     * 读取标签数据。
     *
     * @param bank     读取的数据窗口。
     * @param address  读取的地址。
     * @param length   读取的数据长度。
     * @param tag      读取到的数据。
     * @return 如果成功返回 0，否则返回错误代码。
     */
    public int readTag(byte bank, byte address, byte length, TagBlock tag) {
        if (tag == null) {
            return -101;
        }

        try {
            tag.data = reader.readTag(bank, address, length);
        }
        catch (IvrJackException ex) {
            return ex.getErrorCode();
        }
        return 0;
    }

    /**
     * 写入标签。
     *
     * @param bank     写入的数据窗口。
     * @param address  写入的地址。
     * @param length   写入的数据长度。
     * @param data     写入的数据。
     * @return 如果成功返回 0，否则返回错误代码。
     */
    public int writeTag(byte bank, byte address, byte length, byte[] data) {
        try {
            // length is forwarded as given and is not derived from data.length.
            reader.writeTag(bank, address, length, data);
        }
        catch (IvrJackException ex) {
            return ex.getErrorCode();
        }
        return 0;
    }

    /**
     * 锁定标签。
     *
     * @param passwd 锁定密码。
     * @param mask   锁定窗口。
     * @param state  锁定选项。
     * @return 如果成功返回 0，否则返回错误代码。
     */
    public int lockTag(int passwd, byte mask, byte state) {
        try {
            reader.lockTag(passwd, mask, state);
        }
        catch (IvrJackException ex) {
            return ex.getErrorCode();
        }
        return 0;
    }

    /**
     * 杀死（销毁）标签。
     *
     * @param password 销毁密码。
     * @return 如果成功返回 0，否则返回错误代码。
     */
    public int killTag(int password) {
        try {
            reader.killTag(password);
        }
        catch (IvrJackException ex) {
            return ex.getErrorCode();
        }
        return 0;
    }

    /**
     * 设置是否启动盘点循环。
     *
     * @param on 是否启动盘点循环。
     * @return 如果成功返回 0，否则返回错误代码。
     */
    public int setReadEpcStatus(byte on) {
        try {
            // Passing 1 starts the reader's inventory thread and any other value stops it. While
            // inventory runs, the other tag methods here return the reader's busy code -202.
            reader.setReadEpcStatus(on);
        }
        catch (IvrJackException ex) {
            return ex.getErrorCode();
        }
        return 0;
    }

    /**
     * 读取 Epc 和 Tid。
     *
     * @param EpcAndTid 读取到的 Epc 和 Tid。
     * @return 如果成功返回 0，否则返回错误代码。
     */
    public int readEpcAndTid(int timeout, TagEpcAndTid EpcAndTid) {
        if (EpcAndTid == null) {
            return -101;
        }

        try {
            // The reader puts the EPC at index 0 and an 8-byte TID at index 1.
            byte[][] epcAndTid = reader.readEpcAndTid(timeout);
            EpcAndTid.epc = epcAndTid[0];
            EpcAndTid.tid = epcAndTid[1];
        }
        catch (IvrJackException ex) {
            return ex.getErrorCode();
        }

        return 0;
    }

    /**
     * 打开服务。
     * 注册耳机插拔广播，插入耳机时自动打开服务。
     */
    public void open() {
        // The reader is started later by openService, not here. ACTION_HEADSET_PLUG is a sticky
        // broadcast, so a headset that is already plugged in reaches the receiver right after
        // registration.
        context.registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    /**
     * 关闭服务。
     * 停止读写器并注销耳机插拔广播。
     */
    public void close() {
        reader.stop();
        // unregisterReceiver throws IllegalArgumentException if the receiver was never registered,
        // so close has to follow open.
        context.unregisterReceiver(headsetReceiver);
    }

    public boolean sendTestReport() {
        return reader.sendTestReport();
    }

    /**
     * 实例化一个 IvrJack 服务。
     *
     * @param context 调用程序的 Context。
     * @param adapter 回调适配器。
     */
    public IvrJackService(Context context, IvrJackAdapter adapter) {
        this(context, adapter, 0);
    }

    public IvrJackService(Context context, IvrJackAdapter adapter, int audioService) {
        reader = new IvrJackReader(context, audioService);
        // The listener runs on the reader's inventory thread. It reads handler only when an EPC
        // arrives, which is why handler can be assigned later in this constructor.
        reader.setInventoryListener(new IvrJackReader.InventoryListener() {
            @Override
            public void onInventory(byte[] epc) {
                handler.obtainMessage(MSG_ON_INVENTORY, epc).sendToTarget();
            }
        });

        this.context = context;
        // new Handler() binds to the Looper of the calling thread, so the constructor needs a
        // thread with a Looper, and every adapter callback runs on that thread.
        handler = new MainHandler(adapter);
        headsetReceiver = new HeadsetBroadcast(this);
    }

    private IvrJackReader reader;
    private Context context;
    /**
     * 用于触发回调函数。
     */
    Handler handler;
    private BroadcastReceiver headsetReceiver;

    public static class TagBlock {
        public byte[] data;
    }

    public static class TagEpcAndTid {
        public byte[] epc;
        public byte[] tid;
    }

    public static class BatteryBuzzerStatus {
        public byte battery;
        public byte buzzer;
    }

    private final static int MSG_ON_STATUS_CHANGED = 0;
    private final static int MSG_ON_INVENTORY = 1;

    private static class MainHandler extends Handler {
        IvrJackAdapter adapter;
        MainHandler(IvrJackAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case MSG_ON_STATUS_CHANGED: {
                    IvrJackStatus status = (IvrJackStatus)msg.obj;

                    /*
                     * 先调用 onStatusChange，再调用 onConnect。
                     */
                    adapter.onStatusChange(status);

                    // arg1 carries the device id that openService set for ijsRecognized.
                    // ijsDetecting and ijsUnRecognized reach only onStatusChange.
                    if (status == IvrJackStatus.ijsRecognized)
                        adapter.onConnect(String.format("", msg.arg1));
                    if (status == IvrJackStatus.ijsPlugout)
                        adapter.onDisconnect();
                }
                break;

                case MSG_ON_INVENTORY:
                    adapter.onInventory((byte[])msg.obj);
                    break;
            }
        }
    }

    /**
     * 耳机插入后在新线程中调用：启动读写器并识别设备。
     */
    final void openService() {
        // Runs on a worker thread started by HeadsetBroadcast, so the sleeps and device exchanges
        // do not block the broadcast thread.
        System.out.println("open service");

        reader.start();
        handler.obtainMessage(MSG_ON_STATUS_CHANGED, IvrJackStatus.ijsDetecting).sendToTarget();

        /* 等待设备稳定
         * 等待设备稳定的过程全程检测设备是否被插出
         */
        for (int i = 0; i < 10; i++) {
            // Up to ten 100 ms sleeps, about one second in total. An unplug during this wait
            // returns without posting anything more, which leaves ijsPlugout to closeService. An
            // interrupt ends the wait and starts recognition at once.
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                break;
            }

            if (!reader.isPlugged()) return;
        }

        int i;
        for (i = 0; i < 3; i++) {
            try {
                // Up to three attempts are made. Success posts ijsRecognized with the id in arg1
                // and breaks with i below 3; for example, if attempt 0 fails and attempt 1
                // succeeds, the loop exits with i = 1.
                int deviceId = reader.recognizeTag();
                handler.obtainMessage(MSG_ON_STATUS_CHANGED, deviceId, 0, IvrJackStatus.ijsRecognized).sendToTarget();
                break;
            } catch (IvrJackException ex) {
                Log.e("ivrjack", ex.getMessage());
            }

            // An unplug after a failed attempt also breaks with i below 3, so neither
            // ijsRecognized nor ijsUnRecognized is posted.
            if (!reader.isPlugged()) break;
        }

        /*
         * 如果经过3次都没探测到，认为探测错误。
         */
        if (i == 3)
            handler.obtainMessage(MSG_ON_STATUS_CHANGED, IvrJackStatus.ijsUnRecognized).sendToTarget();
    }

    /**
     * 耳机拔出后在新线程中调用：停止读写器并通知设备已插出。
     */
    final void closeService() {
        System.out.println("close service");

        // Stopping the reader clears its inventory flag, so a running inventory thread ends after
        // its current pass.
        reader.stop();
        handler.obtainMessage(MSG_ON_STATUS_CHANGED, IvrJackStatus.ijsPlugout).sendToTarget();
    }

    static class HeadsetBroadcast extends BroadcastReceiver {
        IvrJackService service;

        public HeadsetBroadcast(IvrJackService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // state is 1 when plugged and 0 when unplugged; a missing extra gives -1 and matches
            // neither branch. Every event gets a fresh thread, so the work for back-to-back events
            // can overlap.
            int state = intent.getIntExtra("state", -1);
            if (state > 0) {
                new Thread() {
                    @Override
                    public void run() {
                        service.openService();
                    }
                }.start();
            }
            if (state == 0) {
                new Thread() {
                    @Override
                    public void run() {
                        service.closeService();
                    }
                }.start();
            }
        }
    }
}
