/*
 * Builds outgoing frames as header 0xAA, command byte, two-byte length, body and an XOR check
 * byte, and defines the command and header bytes that frames use.
 */
package com.vallara.client.command;

import com.vallara.client.util.HexToString;

public class ClientCommand {
	public static final byte[] CMD_LINK = new byte[] { (byte) 0xA0 };//链路测试
	public static final byte[] CMD_TAGPARSE = new byte[] { (byte) 0xA1 };//解析电子标签
	public static final byte[] CMD_TAGSETUP = new byte[] { (byte) 0xA2 };//安放电子标签
	public static final byte[] CMD_RECHARGE = new byte[] { (byte) 0xA3 };//补充标签数量
	
	public static final byte[] HEAD_SEND = new byte[] { (byte) 0xAA };
	public static final byte[] HEAD_BACK = new byte[] { (byte) 0x55 };
	
	public static final byte[] SUCCESS = new byte[] { (byte)1 };//成功
	
	
	/**
	 * XORs every byte into one, so the array must not be empty; ByteUtil.validateAck on the
	 * receiving side recomputes the same value.
	 */
	public static byte orcByte(byte[] data) {        
    	byte temp = data[0];  
        for(int i=1;i<data.length;i++){  
            temp=(byte) (data[i] ^ temp);  
        }  
        return temp;
}      
	/**
	 * 进行byte串拼接  data为pack的byte格式数组
	 * @param cmd
	 * @param data
	 * @return
	 */
	public static byte[] getSendData(byte[] cmd,byte[] data) {
		byte[] head = HEAD_SEND;//header
		byte[] dataLengthByte = new byte[2];//data Length
		byte[] crc = new byte[1];//crc
		// Odd-length hex is padded to whole bytes: length 3 gives "03" and length 300 gives
		// "012c", stored as 00 03 and 01 2C.
		String datalength = Integer.toHexString(data.length);
		//pack类型长度为奇数时补0
		if(data.length!=0&&(datalength.length() == 1||datalength.length() == 3))datalength = "0"+datalength;
		byte[] datalengthbyte = HexToString.HexString2Bytes(datalength);
		//对data长度进行赋值，默认的2个字节长度，在这里进行长度为1的处理
		if(datalengthbyte.length == 2){
			dataLengthByte[0] = datalengthbyte[0];
			dataLengthByte[1] = datalengthbyte[1];
		}else if(datalengthbyte.length == 1){
			dataLengthByte[0] = 0x00;
			dataLengthByte[1] = datalengthbyte[0];
		}else{
			//dataLength的长度为0，似乎在这里没有处理，将数据长度置为00
			dataLengthByte[0] = 0x00;
			dataLengthByte[1] = 0x00;
		}
		byte[] bb = mergeArray(head,cmd,dataLengthByte,data);
		// For command A0 and body 01, the frame is AA A0 00 01 01 followed by check byte 0A, six
		// bytes in all.
		crc[0] = orcByte(bb);
		byte[] sendByte = mergeArray(bb,crc);
		return sendByte;
	}
	
	/**
	 * Concatenates the arrays in argument order; a null argument throws NullPointerException.
	 */
	public static byte[] mergeArray(byte[]... a){   
        int index = 0;
        // 合并完之后数组的总长度   
        int sum = 0;
        for(int i=0; i<a.length; i++){   
            sum += a[i].length;   
        }   
        byte[] result = new byte[sum];   
        for(int i=0; i<a.length; i++){   
            int lengthOne = a[i].length;   
            if(lengthOne == 0){   
                continue;   
            }   
            System.arraycopy(a[i], 0, result, index, lengthOne);   
            index += lengthOne;   
        }   
         return result;   
    }  
	
}
