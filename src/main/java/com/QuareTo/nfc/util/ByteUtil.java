/*
 * Static byte helpers for a framed protocol and for card data: slicing and padding arrays, cutting
 * frames checked by XOR, BCD and hex conversion, length-limited GB2312 encoding, and a reversible
 * SFID packing that folds the century into the month byte. The methods share no state, and several
 * hand hex conversion to HexToString. The slice getters other than getByteString throw on
 * out-of-range offsets instead of checking them.
 */
package com.QuareTo.nfc.util;

import android.annotation.SuppressLint;

import com.vallara.client.util.HexToString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.apache.mina.proxy.utils.ByteUtilities;

@SuppressLint("NewApi")
public class ByteUtil {
    /**
     * Cuts one frame from the start of _rdataBuf: the length read at offset ilength by
     * makeIntFromByte2, plus ilength, plus 3 bytes, so ilength 2 and a length of 5 give a 10-byte
     * frame. Throws if the buffer is shorter, and Exception("-1") if the last byte fails the XOR
     * check.
     */
    public static byte[] getValidBytes(byte[] _rdataBuf, final int ilength)
            throws Exception {
        int dLength = 0;

        dLength = ByteUtilities.makeIntFromByte2(_rdataBuf, ilength);
        byte[] rData = new byte[dLength + ilength + 3];

        System.arraycopy(_rdataBuf, 0, rData, 0, rData.length);

        if (!validateAck(rData)) {
            throw new Exception("-1");
        }

        return rData;
    }

    /**
     * 异或校验位
     *
     * @param data
     * @return
     */
    public static boolean validateAck(byte[] data) {
        // The XOR of every byte but the last must equal the last; {0x01, 0x02, 0x03} passes since
        // 0x01^0x02 is 0x03. An empty array throws on the final index.
        byte temp = 0;
        for (int i = 0; i < data.length - 1; ++i) {
            temp ^= data[i];
        }

        return temp == data[data.length - 1];
    }

    /**
     * Copies num bytes from start, turning positions past the end into zeros, then keeps the first
     * num minus the count of zero bytes wherever they sit; {0x41, 0x42, 0, 0} gives "AB", so this
     * matches the text only when zeros are trailing padding.
     */
    public static String getByteString(byte[] resultb, int start, int num,
                                       String charname) {
        int countzero = 0;
        byte[] b = new byte[num];
        for (int i = 0; i < num; i++) {
            try {
                if (resultb[start + i] == 0) {
                    countzero++;
                }
                b[i] = resultb[start + i];
            } catch (Exception e) {
                countzero++;
                b[i] = 0x00;
            }

        }
        byte[] b2 = new byte[b.length - countzero];
        for (int i = 0; i < b2.length; i++) {
            b2[i] = b[i];
        }
        return new String(b2, Charset.forName(charname));
    }

    /**
     * Returns only the first copied byte, sign-extended, so 0xFF yields -1; num only sets how many
     * bytes from start must exist before an index exception.
     */
    public static int getByteInt(byte[] resultb, int start, int num)
            throws Exception {
        byte[] b = new byte[num];
        for (int i = 0; i < num; i++) {
            b[i] = resultb[start + i];

        }
        return b[0];
    }

    public static String getByteHex(byte[] resultb, int start, int num)
            throws Exception {
        byte[] b = new byte[num];
        for (int i = 0; i < num; i++) {
            b[i] = resultb[start + i];

        }

        return HexToString.Bytes2HexString(b);
    }

    /**
     * Slices num bytes and decodes them with byteToSfid, the inverse of sfidToByte for its 8-byte
     * output.
     */
    public static String getByteHexSFID(byte[] resultb, int start, int num)
            throws Exception {
        byte[] b = new byte[num];
        for (int i = 0; i < num; i++) {
            b[i] = resultb[start + i];

        }
        return ByteUtil.byteToSfid(b);
    }

    /**
     * Writes each byte as two characters, high nibble first, with nibbles above 9 as A to F;
     * {0x12, 0x3F} gives "123F".
     */
    public static String getbcd2Str(byte[] resultb, int start, int num)
            throws Exception {
        String str = "";
        byte[] bytes = new byte[num];
        for (int i = 0; i < num; i++) {
            bytes[i] = resultb[start + i];

        }
        char[] temp = new char[bytes.length * 2];
        char val;

        for (int i = 0; i < bytes.length; i++) {
            val = (char) (((bytes[i] & 0xf0) >> 4) & 0x0f);
            temp[i * 2] = (char) (val > 9 ? val + 'A' - 10 : val + '0');

            val = (char) (bytes[i] & 0x0f);
            temp[i * 2 + 1] = (char) (val > 9 ? val + 'A' - 10 : val + '0');
        }
        str = new String(temp);
        return str;
    }

    /**
     * Counts characters fitting in the first n bytes: a negative byte opens a two-byte character
     * that is counted on its second byte. For {0x41, 0xC4, 0xE3} and n 3 the result is 2, and with
     * n 2 it is 1, since a lone lead byte is not counted.
     */
    public static int trimGBK(byte[] buf, int n) {
        int num = 0;
        boolean bChineseFirstHalf = false;
        if (n > buf.length) {
            n = buf.length;
        }
        for (int i = 0; i < n; i++) {

            if (buf[i] < 0 && !bChineseFirstHalf) {
                bChineseFirstHalf = true;
            } else {
                num++;
                bChineseFirstHalf = false;
            }
        }
        return num;
    }

    /**
     * Encodes in GB2312, lets trimGBK count the characters that fit in len bytes, and re-encodes
     * that prefix, so a two-byte character is never cut in half and the result may be shorter than
     * len.
     */
    public static byte[] stringToByte(String str, int len) {

        byte[] s = str.getBytes(Charset.forName("GB2312"));
        int num = trimGBK(s, len);
        return str.substring(0, num).getBytes(Charset.forName("GB2312"));

    }

    public static byte[] hexToByte(String str) {
        byte[] bb = HexToString.HexString2Bytes(str);
        return bb;
    }

    public static byte[] intToByte(String str) {
        byte[] bb = new byte[1];
        // Keeps only the low 8 bits, so "300" becomes 44; non-numeric text throws
        // NumberFormatException.
        bb[0] = (byte) Integer.parseInt(str);
        return bb;
    }

    /**
     * Packs each pair of characters into one byte, first in the high nibble; odd input gets a
     * leading '0', so "123" gives {0x01, 0x23}. Letters map to the letter minus 'a' or 'A' plus
     * 10, and an empty string gives an empty array.
     */
    public static byte[] stringToBCD(String src) {
        int len = src.length();
        if (len % 2 != 0) {
            src = "0" + src;
            len = src.length();
        }
        byte[] bb = new byte[len];
        int j = 0;
        if (bb.length >= 2) {
            j = bb.length / 2;
        }
        byte[] bbt = new byte[j];
        byte[] abt = src.getBytes();
        int b, c;
        for (int p = 0; p < src.length() / 2; p++) {
            if ((abt[2 * p] >= '0') && (abt[2 * p] <= '9')) {
                b = (abt[2 * p] - '0');
            } else if ((abt[2 * p] >= 'a') && (abt[2 * p] <= 'z')) {
                b = (abt[2 * p] - 'a' + 10);
            } else {
                b = (abt[2 * p] - 'A' + 10);
            }
            // 第2字半字节
            if ((abt[2 * p + 1] >= '0') && (abt[2 * p + 1] <= '9')) {
                c = (abt[2 * p + 1] - '0');
            } else if ((abt[2 * p + 1] >= 'a') && (abt[2 * p + 1] <= 'z')) {
                c = (abt[2 * p + 1] - 'a' + 10);
            } else {
                c = (abt[2 * p + 1] - 'A' + 10);
            }

            // 高四位
            b = (b << 4) + c;
            bbt[p] = (byte) b;
        }

        return bbt;

    }

    public static byte[] intToHexByte(int str) {
        String datalength = Integer.toHexString(str);

        // Pads a 1- or 3-digit hex string to even length, so 419 goes from "1a3" to "01a3"; zero
        // stays "0".
        if (str != 0
                && (datalength.length() == 1 || datalength.length() == 3)) {
            datalength = "0" + datalength;
        }
        return HexToString.HexString2Bytes(datalength);
    }

    public static byte qufan(byte datazip) {
        // Bitwise complement, so 0x0F becomes 0xF0.
        return (byte) (~datazip);
    }

    /**
     * 将16进制SFID编码转换为Byte数组
     *
     * @param sfids
     * @return
     */
    public static byte[] sfidToByte(String sfids) {
        String sfid = sfids;
        sfid = sfid.replaceAll("X", "A");
        String start = sfid.substring(6, 8);
        // With "20" at characters 6 and 7, the month at 10 and 11 is stored plus 80, so "05"
        // becomes "85" and byteToSfid can later rebuild the century.
        if (start.equals("20")) {
            String month = sfid.substring(10, 12);
            int temp = Integer.parseInt(month);
            temp += 80;
            sfid = sfid.substring(0, 10) + temp
                    + sfid.substring(12, sfid.length());

        }
        byte[] bs = HexToString.HexString2Bytes(sfid);
        System.out.println(Arrays.toString(bs));
        byte[] cache = new byte[8];
        // The fourth decoded byte is skipped, bytes 0 to 2 and 4 to 8 form the 8-byte result, so
        // the input must decode to at least 9 bytes.
        System.arraycopy(bs, 0, cache, 0, 3);
        System.arraycopy(bs, 4, cache, 3, 5);
        return cache;
    }

    /**
     * 将byte数组转换为SFID
     *
     * @param data
     * @return
     */
    public static String byteToSfid(byte[] data) {
        // Undoes sfidToByte: a month field above 80 means a "20" century, so 80 is subtracted
        // ("85" back to "05") and "20" is inserted at character 6. A month from 1 to 80 gets "19"
        // inserted, and a zero month leaves the string as is.
        String sfid = HexToString.Bytes2HexString(data);

        sfid = sfid.replaceAll("A", "X");
        String month = sfid.substring(8, 10);
        int monthin = Integer.parseInt(month);
        if (monthin > 80) {
            monthin = monthin - 80;
            if (monthin < 10) {
                month = "0" + monthin;
            } else {
                month = monthin + "";
            }
            sfid = sfid.substring(0, 6) + "20" + sfid.substring(6, 8)
                    + month + sfid.substring(10, sfid.length());
        } else if (monthin > 0) {

            sfid = sfid.substring(0, 6) + "19"
                    + sfid.substring(6, sfid.length());
        }
        return sfid;
    }

    /**
     * Reformats yyyyMMdd text as yyyyMM, dropping the day; unparseable input is logged and yields
     * an empty string.
     */
    public static String getStringData(String dates) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMM");
        String s = "";
        try {
            Date date = sdf.parse(dates);
            s = sdf2.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Copies up to length bytes from start; positions past the source end stay zero, and a start
     * at or past the end yields an all-zero array.
     */
    public static byte[] getByte(int length, int start, byte[] bb) {
        byte[] b = new byte[length];
        if (bb.length > start) {
            for (int i = 0; i < bb.length - start && i < length; i++) {
                b[i] = bb[i + start];
            }
            return b;
        } else {
            return b;
        }
    }

    /**
     * Left-aligns bb in a new array of the given length, padding with zeros or truncating; {1, 2}
     * with length 4 gives {1, 2, 0, 0}.
     */
    public static byte[] getByte(int length, byte[] bb) {
        byte[] b = new byte[length];

        for (int i = 0; i < length; i++) {
            if (bb.length > i) {
                b[i] = bb[i];
            } else {
                b[i] = 0x00;
            }
        }
        return b;
    }

    /**
     * Tests equality, not order: two nulls or the same array are equal, one null or differing
     * lengths are not, and otherwise the hex renderings are compared.
     */
    public static boolean memcmp(byte[] data1, byte[] data2) {
        boolean flag = true;
        if (data1 == null && data2 == null) {
            flag = true;
        } else if (data1 == null || data2 == null) {
            flag = false;
        } else if (data1 == data2) {
            flag = true;
        } else if (data1.length != data2.length) {
            flag = false;
        } else {
            String d1 = HexToString.Bytes2HexString(data1);
            String d2 = HexToString.Bytes2HexString(data2);
            flag = d1.equals(d2);
        }

        return flag;
    }

    /**
     * Java-serializes obj, which must be Serializable or writeObject throws; flushing before
     * toByteArray puts the stream's buffered bytes in the result.
     */
    public static byte[] getBytes(Object obj) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bout);
        out.writeObject(obj);
        out.flush();
        byte[] bytes = bout.toByteArray();
        bout.close();
        out.close();
        return bytes;
    }

    public static void sys(byte[] senddata) {
        String s2 = "";
        for (int i = 0; i < senddata.length; i++) {
            byte[] bb2 = new byte[1];
            bb2[0] = senddata[i];
            s2 = s2 + " " + HexToString.Bytes2HexString(bb2);
        }
    }
}
