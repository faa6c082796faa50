/*
 * Builds an outgoing frame and serialises it as address, length, header check, data and a data
 * checksum. The constructor sets only the address. setData derives the length, header check and
 * checksum from the data, and toBytes lays them out. Before setData, toBytes gives only the three
 * header bytes.
 */
package com.talnolix.ivrjack.ru01.protocol;

import com.talnolix.ivrjack.algorithm.Checksum;

/**
 * 协议的每一帧数据
 */
public class ProtocolFrame  
{
    /**
     * Command codes for this protocol; CMD_SET_POWER is written in decimal, 17 being 0x11.
     */
    public static final byte CMD_RECOGNIZE = (byte)0x01;
    public static final byte CMD_BATTERY_BUZZER = (byte)0x02;
    public static final byte CMD_INVENTORY = (byte)0x03;
    public static final byte CMD_WRITE_TAG = (byte)0x05;
    public static final byte CMD_READ_TAG = (byte)0x07;
    public static final byte CMD_LOCK_TAG = (byte)0x09;
    public static final byte CMD_SET_POWER = 17;
    public static final byte CMD_KILL_TAG = (byte)0x13;
    public static final byte CMD_SELECT_TAG = (byte)0x15;
    public static final byte CMD_READ_EPC_TID = (byte)0x17;
    public static final byte CMD_QUERY_MODE = (byte)0x19;
    
    public byte length;    // 长度域, 数据域长度加1
    public byte checksum;  // 数据校验域, 检验范围为数据域
    public byte address;   // 当前帧地址
    public byte headerCheck; // 头校验域
    public byte[] data;
    
    public ProtocolFrame(byte address)
    {
        this.address = address;
        // With length still 0, the header check is address + 0.
        this.headerCheck = this.address;
    }
    
    public void setData(byte[] data)
    {
        this.data = data;
        // Length counts the data plus one byte for the checksum, so 2 data bytes give length 3.
        this.length = (byte)(data.length + 1);
        // Byte addition wraps modulo 256: address 0xF0 with length 0x20 gives 0x10.
        this.headerCheck = (byte)(this.address + this.length);
        this.checksum = Checksum.calculate(data, 0, data.length);  
    }
    
    public byte[] toBytes()
    {
        byte[] bs;
        
        // Only the state before setData; empty data passed to setData still gives length 1 and a
        // 4-byte frame.
        if(this.length == 0)
        {
            bs = new byte[] {this.address, this.length, this.headerCheck};
        }
        else
        {
            // Total size is length + 3, i.e. data.length + 4; 2 data bytes give {address, 3,
            // headerCheck, d0, d1, checksum}.
            bs = new byte[(this.length & 0xFF) + 3];
            bs[0] = this.address;
            bs[1] = this.length;
            bs[2] = this.headerCheck;
            System.arraycopy(this.data, 0, bs, 3, this.data.length);
            bs[bs.length - 1] = this.checksum;
        }
        
        return bs;
    }
}
