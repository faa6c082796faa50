package com.talnolix.ivrjack.ru01;

/**
 * 通过 IvrJackAdapter 的 onStatusChange 传回的状态标识。
 * {@link IvrJackAdapter}
 */
public enum IvrJackStatus
{
    /**
     * 正在探测。
     */
    ijsDetecting,

    /**
     * 已经识别到设备。
     */
    ijsRecognized,

    /**
     * 已经插入设备，但未发现设备。
     */
    ijsUnRecognized,

    /**
     * 设备已被插出。
     */
    ijsPlugout,
}
