/*
 * Hosts a DCloud web app inside the NFC base activity and passes NFC state and tag data to page
 * script through Plugin callbacks. onCreate creates EntryProxy, registers with MainActivityService
 * and starts the TCP client; lifecycle, key and activity-result events are then passed to the
 * proxy. While readcard is on, resolveIntent reads the tag on a worker thread with ReadNdefMessage
 * and sends the data to readTag for parsing on the server. getNFCEnable reports whether NFC exists
 * and is on; if it is off, it offers the system settings and onResume reports the result when the
 * user returns.
 */
package com.QuareTo.integrate;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.widget.FrameLayout;

import com.QuareTo.integrate.util.CommonHelper;
import com.QuareTo.integrate.util.DialogUtil;
import com.QuareTo.nfc.ReadNdefMessage;
import com.google.gson.Gson;
import com.vallara.service.MainActivityService;
import com.dramerel.audio.Plugin;

import io.dcloud.EntryProxy;
import io.dcloud.common.DHInterface.ISysEventListener;
import io.dcloud.feature.internal.sdk.SDK;

import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

public class SDK_WebApp extends MyBaseActivity {
	/**
	 * Static reference to the latest instance, used by the static getNFCEnable and by the worker
	 * thread in resolveIntent.
	 */
	public static Context context;
	private static final String MSG_NO_NFC = "非常抱歉，您的手机没有NFC功能，无法查询优惠卡。";
	private static final String MSG_TURN_ON_NFC = "您的手机尚未开启NFC功能\n如需使用,请开启NFC";
	private static final String MSG_NFC_OFF = "非常抱歉，您的手机NFC功能未开启，无法查询优惠卡。";
	private static final String MSG_NFC_ON = "欢迎使用NFC查询功能。";

	/**
	 * Set when the user is sent to NFC settings; onResume reads it once and clears it.
	 */
	static boolean openNFC = false;

	static Gson gson = new Gson(); 
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		context = this;
		
		if (mEntryProxy == null) {
			FrameLayout f = new FrameLayout(this);
			WebappModeListener wm = new WebappModeListener(this, f);
			mEntryProxy = EntryProxy.init(this, wm);
			mEntryProxy.onCreate(this, savedInstanceState,
					SDK.IntegratedMode.WEBAPP, null);
			setContentView(f);
		}
		
		MainActivityService.setActivity(this);
    	
    	// Started after registering with MainActivityService; replies reach clientReceiveMsg in
    	// the base class.
    	startClient();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return mEntryProxy.onActivityExecute(this,
				ISysEventListener.SysEventType.onCreateOptionMenu, menu);
	}

	@Override
	public void onPause() {
		super.onPause();
		mEntryProxy.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		mEntryProxy.onResume(this);
		// 从NFC设置界面返回后，把NFC是否已启用回调给页面
		if(openNFC){
			openNFC  = false;
			Map<String, Object> map = new HashMap<String, Object>();    
			// nfcAdapter is non-null here, because openNFC is only set in the getNFCEnable branch
			// where an adapter exists.
			if(nfcAdapter.isEnabled()){
				map.put("success", true);
				map.put("msg", MSG_NFC_ON);
			}else{
				map.put("success", false);
				map.put("msg", MSG_NFC_OFF);
			}
			Plugin.checkNFCBack(gson.toJson(map));
		}		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the whole process once base teardown has closed the client.
		System.exit(0);
	}

	@Override
	public void onNewIntent(Intent intent) { 
		super.onNewIntent(intent);
	}
	
	
	/**
	 * Static switches for page script: stopNFC blocks tag reads and readNFC allows them.
	 */
	public static void stopNFC(){
		isread = true;
		disableNFC();
	}

	public static void readNFC(){
		isread = false;
		enableNFC();
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The proxy sees each key event first; Activity's default handling runs only if the proxy
		// did not consume it.
		boolean ret = mEntryProxy.onActivityExecute(this,
				ISysEventListener.SysEventType.onKeyDown, new Object[] {
						keyCode, event });
		if (!ret) {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean ret = mEntryProxy.onActivityExecute(this,
				ISysEventListener.SysEventType.onKeyUp, new Object[] { keyCode,
						event });
		if (!ret) {
			ret = super.onKeyUp(keyCode, event);
		}
		return ret;
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		boolean ret = mEntryProxy.onActivityExecute(this,
				ISysEventListener.SysEventType.onKeyLongPress, new Object[] {
						keyCode, event });
		if (!ret) {
			ret = super.onKeyLongPress(keyCode, event);
		}
		return ret;
	}

	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			if (mEntryProxy != null) {
				mEntryProxy.onConfigurationChanged(this, getResources().getConfiguration().orientation);
			}
			super.onConfigurationChanged(newConfig);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results go only to the proxy; super.onActivityResult is not called.
		mEntryProxy.onActivityExecute(this,
				ISysEventListener.SysEventType.onActivityResult, new Object[] {
						requestCode, resultCode, data });
	}

	EntryProxy mEntryProxy = null;

	boolean doHardAcc = true;

	@Override
	protected void resolveIntent(final Intent intent) {
		// Tag intents are ignored unless reading was enabled.
		if(!readcard)
			return;
		
		System.out.println("=======================");
		
		try {
			String s = intent.getAction();
			if (s == null || "".equals(s)) {
				return;
			}
			// The launch intent carries no tag, so it is ignored.
			if (s.equals("android.intent.action.MAIN")) {
				return;
			}

		} catch (Exception e) {
			return;
		}
		
		// Makes getIntent return the tag intent from now on.
		setIntent(intent);
		
		CommonHelper.showProgress(context, "正在读取数据请勿移动优惠卡");
		CommonHelper.setProgressCancelable(false);
		
    	// Tag I/O runs off the UI thread, and the progress dialog cannot be cancelled until the
    	// read finishes.
    	new Thread() {
			public void run() {
				final String str = ReadNdefMessage
						.parseMessge((Activity) context, intent);

				CommonHelper.closeProgress();
				CommonHelper.setProgressCancelable(true);
				
				// The result JSON has success and msg; on success msg is the hex string that
				// readTag decodes, and the call is posted back to handler.
				JSONObject jsonObject = JSONObject.fromString(str);
				
				if(jsonObject.getBoolean("success")){
					final String msg = jsonObject.getString("msg");
					handler.post(new Runnable() {
						@Override
						public void run() {
							CommonHelper.showProgress(context, "正在解析数据...");
							readTag(msg);
						}
					});
				}else{
					// readcard is left on, so presenting the tag again retries the read.
					toast(jsonObject.getString("msg"));
				}
			}
		}.start();
	}
	
	public static void getNFCEnable(){
		Map<String, Object> map = new HashMap<String, Object>();    
		// No adapter means the device has no NFC, so failure is reported at once.
		if (nfcAdapter == null) { //没有NFC功能
			map.put("success", false);
			map.put("msg", MSG_NO_NFC);
			Plugin.checkNFCBack(gson.toJson(map));
		} else {
			if (!nfcAdapter.isEnabled()) {
				// The first button opens NFC settings and sets openNFC so onResume reports the
				// result; the second reports NFC as off and closes the dialog.
				DialogUtil.alertInfoSystem((Activity) context, MSG_TURN_ON_NFC, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//跳转到设置
						Intent setnfc = new Intent(Settings.ACTION_NFC_SETTINGS);
						context.startActivity(setnfc);
						openNFC = true;
					}
				}, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Map<String, Object> map = new HashMap<String, Object>();    
						map.put("success", false);
						map.put("msg", MSG_NFC_OFF);
						
						Plugin.checkNFCBack(gson.toJson(map));
						
						dialog.dismiss();
					}
				});
			} else {//NFC功能已开启
				map.put("success", true);
				map.put("msg", MSG_NFC_ON);
				Plugin.checkNFCBack(gson.toJson(map));
			}
		}
	}
}
