/*
 * Wraps the raw payload of an NDEF record that no other parser handles; its map reports success
 * false, type "unknow" and the payload bytes as value.
 */
package com.QuareTo.nfc.msgparse;

import android.app.Activity;
import android.nfc.NdefRecord;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

/*
专门用来解析未知type的ndef记录。
 */
public class UNknowParser implements ParsedNdefRecord {

    private byte[] unknowByte;

    private UNknowParser(byte[] unknowByte) {
        this.unknowByte = unknowByte;
    }

    public static UNknowParser parse(NdefRecord record) {
        byte[] unknowByte = record.getPayload();
        return new UNknowParser(unknowByte);
    }

    @Override
    public Object getView(Activity activity, LayoutInflater inflater, ViewGroup parent, int offset) {
        // No view is built; this string is returned as a marker instead.
        return "wrong";
    }
    
    @Override
    public Map<String, Object> getMap(){
    	Map<String, Object> map = new HashMap<String,Object>();
    	map.put("success", false);
    	// Same "unknow" type bytes that NfcVReadParse gives undecodable payloads, so callers can
    	// treat both alike.
    	map.put("type", "unknow".getBytes());
    	map.put("value", unknowByte);
    	return map;
    }
}
