/*
 * Reads one NfcV tag by sending two raw commands built around the tag's UID, decodes the reply
 * payload with Student.parse, and wraps the outcome in an instance whose getMap exposes a type tag
 * and a value. parse handles the whole connect, transceive and close cycle itself. An exception or
 * a non-zero first reply byte gives type "wrong" with an error string, and a payload Student.parse
 * rejects gives type "unknow" with the raw bytes. The static isSoldiers flag is shared by all
 * instances and reset by each parse call.
 */
package com.QuareTo.nfc.msgparse;

import android.app.Activity;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.QuareTo.nfc.bean.Student;
import com.QuareTo.nfc.bean.Students;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class NfcVReadParse implements ParsedNdefRecord {
	public final static byte TYPECARD = 1;
	public final static byte TYPECUSTOM = 2;
	public final static byte TYPEELEVATOR = 3;// 电梯
	public final static byte TYPEORGCODE = 4;// 组织结构码
	public final static byte TYPEWEBPAGE = 5;
	public final static byte TYPESOLDIERS = 6;
	public final static byte TYPESTUDENTS = 7;
	Object object;
	byte[] type;

	static boolean isSoldiers = false;

	Map<String, Object> map = new HashMap<String, Object>();

	public NfcVReadParse(byte[] type, Object object) {
		this.type = type;
		this.object = object;
	}

	public static NfcVReadParse parse(Tag tag, Activity activity) {

		byte[] res = null;
		byte mytype[];

		NfcV nfcv = NfcV.get(tag);

		Object value;
		try {
			nfcv.connect();
			isSoldiers = false;
			// 检查卡型
			byte uid_readc[] = new byte[11];
			byte uid_check[] = tag.getId();
			Log.i("标签类型:UIDCheak", Students.bytetoString(uid_check));
			// First request frame: two fixed leading bytes, the UID copied in at offset 2, and a
			// zero at offset 10; an 8-byte UID fills offsets 2 to 9, and a longer one makes
			// arraycopy throw into the catch.
			uid_readc[0] = (byte) 0x22;
			uid_readc[1] = (byte) 0x20;
			System.arraycopy(uid_check, 0, uid_readc, 2, uid_check.length);
			uid_readc[10] = (byte) 0x00;
			byte supportCode = uid_check[6];// 预留支持码
			// This reply is only logged; the second command's reply below decides the result.
			byte[] sys = nfcv.transceive(uid_readc);
			Log.i("标签类型", Students.bytetoString(sys));
			// Same layout as the first frame with one more byte at offset 11.
			byte bb[] = new byte[12];
			byte[] uid = tag.getId();
			Log.i("标签类型:UID", Students.bytetoString(uid));
			bb[0] = (byte) 0x22;
			bb[1] = (byte) 0x23;
			System.arraycopy(uid, 0, bb, 2, uid.length);
			bb[10] = (byte) 0x00;
			bb[11] = (byte) 0x75;

			res = nfcv.transceive(bb);
			Log.i("conn", "read:" + Students.bytetoString(res));
			// A zero first byte counts as success and the rest is the payload, so a 5-byte reply
			// gives a 4-byte _res; an empty reply throws here and lands in the catch.
			if (res[0] == 0) {
				int len = res.length - 1;
				System.out.println(len);
				byte[] _res = new byte[len];
				for (int i = 0; i < len; i++) {
					_res[i] = res[i + 1];
				}
				System.out.println(Students.bytetoString(_res));
				new String(_res, Charset.forName("GBK"));

				 mytype = Students.Msg_Type;

				value = Student.parse(_res);
				if (value == null) {
					System.out.println("null");
					mytype = "unknow".getBytes();
					value = _res;
				} else {
					System.out.println(((Student) value).toString());

				}
			} else {
				mytype = "wrong".getBytes();
				value = "标签读取失败";
			}
		} catch (Exception e) {
			e.printStackTrace();
			mytype = "wrong".getBytes();
			value = "标签读取失败";
		} finally {
			// Close failures are only printed, so the result built above is still returned.
			if (nfcv.isConnected()) {
				try {
					nfcv.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return new NfcVReadParse(mytype, value);

	}

	@Override
	public Object getView(Activity activity, LayoutInflater inflater,
			ViewGroup parent, int offset) {
		return null;
	}

	@Override
	public Map<String, Object> getMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		// success is true whatever the outcome; callers tell failures apart by the type bytes
		// "wrong" or "unknow".
		map.put("success", true);
		map.put("type", type);
		map.put("value", object);
		map.put("isSoldiers", isSoldiers);
		return map;
	}
}
