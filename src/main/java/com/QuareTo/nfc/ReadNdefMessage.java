/*
 * Turns an NFC intent into a JSON reply. An NfcV tag goes to NfcVReadParse, otherwise the first
 * NDEF record goes to UNknowParser. The parsed map's type then decides between success with the
 * value and one of two failure messages.
 */
package com.QuareTo.nfc;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.Parcelable;

import com.QuareTo.nfc.bean.Students;
import com.QuareTo.nfc.msgparse.NfcVReadParse;
import com.QuareTo.nfc.msgparse.ParsedNdefRecord;
import com.QuareTo.nfc.msgparse.UNknowParser;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ReadNdefMessage {

	/**
	 * Reads the tapped card. A student card gives {"success":true,"msg":its image in hex}, anything
	 * else {"success":false,"msg":why}.
	 */
	public static String parseMessge(Activity activity, Intent intent) {
		Map<String, Object> map = new HashMap<String, Object>();
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		Parcelable[] msgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		ParsedNdefRecord record = null;
		// An NfcV tag wins over any NDEF messages in the same intent; with neither, record stays
		// null.
		if (tag != null && Arrays.asList(tag.getTechList()).contains(NfcV.class.getName())) {
			record = NfcVReadParse.parse(tag, activity);
		} else if (msgs != null && msgs.length > 0) {
			record = UNknowParser.parse(((NdefMessage) msgs[0]).getRecords()[0]);
		}
		Map<String, Object> result = record == null ? null : record.getMap();
		// A null map or the type "wrong" counts as a failed read. A map without a type falls to
		// the last branch, since Arrays.equals with one null array is false.
		if (result == null || Arrays.equals((byte[]) result.get("type"), "wrong".getBytes())) {
			map.put("success", false);
			map.put("msg", "标签读取失败");
		} else if (Arrays.equals((byte[]) result.get("type"), Students.Msg_Type)) {
			map.put("success", true);
			map.put("msg", result.get("value").toString());
		} else {
			map.put("success", false);
			map.put("msg", "该卡不是学生优惠卡");
		}
		return new Gson().toJson(map);
	}
}
