/*
 * Contract for decoded tag records: a result map for callers, plus a view hook that
 * implementations may answer with null or a marker.
 */
package com.QuareTo.nfc.msgparse;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.Map;

/**
 * 用来将读取到的NDEF记录解析为自定义的格式
 */
public interface ParsedNdefRecord {

    public Object getView(Activity activity, LayoutInflater inflater, ViewGroup parent, int offset);
    public Map<String, Object> getMap();
    
}
