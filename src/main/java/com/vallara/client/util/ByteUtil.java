/*
 * Byte helpers for the frame protocol: checking the XOR byte, turning byte ranges into hex text,
 * strings or ints, comparing arrays, and printing bytes as hex.
 */
package com.vallara.client.util;

import android.annotation.SuppressLint;

import java.nio.charset.Charset;

@SuppressLint("NewApi")
public class ByteUtil {
	//检查校验码是否合法
	public static boolean validateAck(byte[] callback) {
		// Starting from 0 gives the same result as orcByte over all but the last byte; an empty
		// array throws ArrayIndexOutOfBoundsException.
		byte temp = 0x00;
        for (int i = 0; i < callback.length-1; i++)  {  
            // 每位异或运算     
        	temp = (byte) (callback[i] ^ temp);  
        }
        return temp == callback[callback.length-1];
	}
	public static String getbcd2Str(byte[] resultb, int start, int num) throws Exception {
		byte[] bytes = new byte[num];
		for (int i = 0; i < num; i++) {
			bytes[i] = resultb[start + i];
		}
		char[] temp = new char[bytes.length * 2];
		char val;
		for (int i = 0; i < bytes.length; i++) {
			// Each byte becomes two uppercase hex digits, high nibble first, so 0x9C gives "9C".
			val = (char) (((bytes[i] & 0xf0) >> 4) & 0x0f);
			temp[i * 2] = (char) (val > 9 ? val + 'A' - 10 : val + '0');
	
			val = (char) (bytes[i] & 0x0f);
			temp[i * 2 + 1] = (char) (val > 9 ? val + 'A' - 10 : val + '0');
		}
		return new String(temp);
	}
	public static int getByteInt(byte[] resultb, int start, int num) {
		byte[] b = new byte[num];
		for (int i = 0; i < num; i++) {
			b[i] = resultb[start + i];
		}
		// Only the first byte of the range is returned, sign-extended, so 0xFF gives -1.
		return b[0];
	}
	public static String getByteString(byte[] resultb, int start, int num,
			String charname) {
		int countzero = 0;
		int zerostart = -1;
		byte[] b = new byte[num];
		for (int i = 0; i < num; i++) {
			try {
				System.out.println(resultb[start + i]);
				if (resultb[start + i] == 0x00) {
					countzero += 1;
					if (zerostart == -1) {
						zerostart = i;
					}
				}
				b[i] = resultb[start + i];
			} catch (Exception e) {
				countzero += 1;
				b[i] = 0x00;
			}
	
		}
		// The text stops at the first zero byte, so 41 42 00 43 gives "AB"; positions past the
		// array count as zeros but never set zerostart, so they are only trimmed from the end.
		int len;
		// 去掉结束位
		if (zerostart != -1) {
			len = zerostart;
		} else {
			len = b.length - countzero;
		}
		byte[] b2 = new byte[len];
		for (int i = 0; i < b2.length; i++) {
			b2[i] = b[i];
		}
		return new String(b2, Charset.forName(charname));
	}
	public static boolean memcmp(byte[] msg1, byte[] msg2) {
		boolean result = true;

		if (msg1 == null && msg2 == null) {
			result = true;
		} else if (msg1 == null || msg2 == null) {
			result = false;
		} else if (msg1 == msg2) {
			result = true;
		} else if (((msg1 == null) || (msg2 == null))
				|| (msg1.length != msg2.length)) {
			result = false;
		} else {
			String target = HexToString.Bytes2HexString(msg1);
			String target1 = HexToString.Bytes2HexString(msg2);
			// Arrays of equal length are compared through their hex text.
			result = target.equals(target1);
		}
		return result;
	}
	public static String sys(byte[] senddata)
	{
		String s2 = "";
		for (int i = 0; i < senddata.length; i++) {
			byte[] bb2 = new byte[] { senddata[i] };
			s2 = s2 + "  " + HexToString.Bytes2HexString(bb2);
		}
		System.out.println(s2);
		return s2;
	}
	public final static int getInt(byte[] bb) {
		 return Integer.parseInt(HexToString.Bytes2HexString(bb),16);
			
	 }
}
