/*
 * Parses a reply frame laid out as status byte, length byte, command byte, payload and checksum,
 * and keeps the last accepted frame in public fields. parse does the byte-level checks and returns
 * 0 or a negative code. parseWithFallback retries parse on altered copies of the input.
 * parseChecked adds a match on the command byte. Callers read status, command and payload, or
 * isOk, isInvalid and getLength, after a call returns 0.
 */
package com.talnolix.ivrjack.ru01.protocol;

import com.talnolix.ivrjack.algorithm.Checksum;
import com.talnolix.ivrjack.protocol.FrameProtocol;

/**
 * Each parse call overwrites the fields in place, so one instance holds the result of whichever
 * call ran last.
 */
public class FrameParser implements FrameProtocol
{
    /**
     * Set by parse to 0x01 for a normal frame or 0xFE for a frame starting with 0xFE.
     */
    public byte status;    
    /**
     * Raw signed byte; read it through getLength to get 0–255.
     */
    public byte length;    // 长度域, 即数据域的长度
    public byte command; // 命令域
    /**
     * A new array on each accepted normal frame, empty when the length byte is 0.
     */
    public byte[] payload;
    public byte checksum;  // 数据校验域, 检验范围包括长度域, 命令域和内容域

    // test
    public static void runDemo(String[] args)
    {    	  	
        FrameParser fp = new FrameParser();
        
        byte[] bytes1 = new byte[] {};
        
        int ret = fp.parseChecked(bytes1, (byte)0x01);    
               
        System.out.println("bytes1: " + ret);
        
    	ret = fp.parseChecked(bytes1, (byte)0x01);    
        
        System.out.println("bytes2: " + ret);
        
    	ret = fp.parseChecked(bytes1, (byte)0x01);    
        
        System.out.println("bytes3: " + ret);
        
    	ret = fp.parseChecked(bytes1, (byte)0x01);    
        
        System.out.println("bytes4: " + ret);
    }
    
    /**
     *  实际解析
     *  @return
     *  0: 成功
     *  -1: 消息长度不足3个字节
     *  -2: 状态码错误（参考协议）
     *  -3: 消息总长度受限
     *  -4: 检验码错误
     *  
     */
    private int parse(byte[] bytes)
    {
        int ret = 0;
        
        // The status, length and command bytes must all be present, even for a frame with no
        // payload.
        if(bytes.length < 3)
        {
            ret = -1;
        }
        else if(bytes[0] == (byte)0xfe)
        {
            this.status = bytes[0];                      
        }
        else if(bytes[0] != 0x01)
        {
            ret = -2;                    
        }
        else
        {
            // A zero length byte skips both checks: the frame is just the three header bytes and
            // no checksum byte is read.
            if(bytes[1] != 0)
            {
                int len = bytes[1] & 0xFF;
                
                // A frame needs len + 4 bytes: status, length, command, len payload bytes and the
                // checksum. For length byte 0x02 that is 6 bytes, with the checksum at index 5;
                // extra trailing bytes are ignored.
                if(bytes.length < len + 3 + 1)
                {
                    ret = -3;
                }
                else if(bytes[len + 3] != Checksum.calculate(bytes, 1, (len + 2)))
                {
                    ret = -4;
                }
                
            }
        
            // Fields are written only after every check passes, so a rejected attempt leaves the
            // previous frame in place.
            if(ret == 0)
            {
                this.status = bytes[0];
                this.length = bytes[1];
                this.command = bytes[2];
                
                if(this.getLength() > 0)
                {
                    this.payload = new byte[this.getLength()];
                    System.arraycopy(bytes, 3, this.payload, 0, this.getLength());
                    this.checksum = bytes[3 + this.getLength()];
                }
                else
                {
                    this.payload = new byte[0];
                    this.checksum = 0;
                }
            }
        }

        return ret;
    }
    
    /**
     * Tries up to three inputs and keeps the first that parses: the raw bytes, then a copy with
     * byte 0 forced to 0x01, then the bytes shifted right with 0x01 in front. If all three fail,
     * the raw attempt's code is returned; {0x00, 0x00, 0x05} fails with -2, but the copy {0x01,
     * 0x00, 0x05} is accepted.
     */
    @Override
    public int parseWithFallback(byte[] bytes)
    {
        // 1. 直接解析原数据
        int ret = this.parse(bytes);
        
        if(ret != 0 && bytes.length > 0)
        {
            // 2. 修改第一个字: 先赋为0x01重新解析一次，看是否解析结果正常
            byte[] newBytes = new byte[bytes.length];

            // Works on a copy so the caller's array is left unchanged.
            System.arraycopy(bytes, 0, newBytes, 0, bytes.length);
            
            newBytes[0] = 0x01;
            
            int ret2 = this.parse(newBytes);
            
            if(ret2 == 0)
            {
                ret = ret2;
            }
        }
        
        // Also reached for an empty array, since step 2 is skipped; {0x01} alone still fails with
        // -1.
        if(ret != 0)
        {
            // 3. 数据前加入0x01重新解析, 看是否解析结果正常
            byte[] newBytes = new byte[bytes.length + 1];
            
            newBytes[0] = 0x01;
            System.arraycopy(bytes, 0, newBytes, 1, bytes.length);
            
            int ret3 = this.parse(newBytes);
            
            if(ret3 == 0)
            {
                ret = ret3;
            }
        }
        
        return ret;
    }
    
    /**
     * 基于parseWithFallback()的实现. 以增加命令的校验
     */
    public int parseChecked(byte[] bytes, byte command)
    {
        int ret = this.parseWithFallback(bytes);
        
        if(ret == 0)
        {
            // A 0xFE frame does not update command, so the comparison uses whatever the previous
            // accepted frame left there.
            if(this.command != command)
            {
                // -5 adds to parse's codes: the frame parsed but carried a different command.
                ret = -5; 
            }
        }
        
        return ret;
    }

    /**
     * 状态码是否为0x01
     */
    public boolean isOk()
    {
        return this.status == (byte)0x01;
    }
    
    /**
     * 判断是否收到了命令错误提示
     */
    public boolean isInvalid()
    {
        return this.status == (byte)0xFE;
    }
    
    public int getLength()
    {
        // Masks the signed byte, so 0xC8 gives 200 rather than -56.
        return this.length & 0xFF;
    }
}
