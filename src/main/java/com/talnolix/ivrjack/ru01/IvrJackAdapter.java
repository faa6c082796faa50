package com.talnolix.ivrjack.ru01;

public interface IvrJackAdapter {
    /**
     * 设备状态改变事件。
     * @param status  当前状态。
     */
    void onStatusChange(IvrJackStatus status);

    /**
     * 盘点到 Epc。
     * @param epc   盘点到的 epc 数据。
     */
    void onInventory(byte[] epc);

    /**
     * 设备连接事件，仅在 Recognized 时触发，此时可以操作标签。
     */
    void onConnect(String s);

    /**
     * 设备断开事件。
     */
    void onDisconnect();
}
