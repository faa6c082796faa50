/*
 * Connects web-page calls to a native NFC helper. Each public method takes a callback ID from
 * element 0 of the argument array. login and stopNFC reply at once with an empty string. readNFC
 * and checkNFC instead store the webview and ID in static fields, and a later static *Back call
 * replies through them. Both requests share those two fields, so a second request made before the
 * first reply replaces the first reply target.
 */
package com.dramerel.audio;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.QuareTo.integrate.SDK_WebApp;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import org.json.JSONArray;

public class Plugin extends StandardFeature
{

	/**
	 * Written by readNFC and checkNFC and read by readNfcBack and checkNFCBack; it stays null
	 * until one of the request methods has run.
	 */
	public static IWebview mIWebview = null;
	public static String mCallBackID = "";
	
	
	public Context context;
	
	@Override
	public void onStart(Context pContext, Bundle pSavedInstanceState,
			String[] pRuntimeArgs) {
		super.onStart(pContext, pSavedInstanceState, pRuntimeArgs);
		context = pContext;
	}
   
	public void login(IWebview pWebview, JSONArray array)
	{
		String CallBackID = array.optString(0);
		
		array.optString(1);
	
		String send = "";
		
		JSUtil.execCallback(pWebview, CallBackID,send, JSUtil.OK, false);
	}
	
	public void readNFC(IWebview pWebview, JSONArray array)
	{
		String CallBackID = array.optString(0);
		
		// Stored before SDK_WebApp.readNFC is started so readNfcBack has a target when the result
		// arrives.
		mCallBackID = CallBackID;
		mIWebview = pWebview;
		
		System.out.println("readdddd");
		
		SDK_WebApp.readNFC();
	}

	/**
	 * Sends the read result to whichever webview and callback ID the most recent readNFC or
	 * checkNFC stored.
	 */
	public static final void readNfcBack(String send) 
	{
		System.out.println("readNfcBack::"+send);
		
		JSUtil.execCallback(mIWebview, mCallBackID,send, JSUtil.OK, false);
	}
	
	public void stopNFC(IWebview pWebview, JSONArray array)
	{
		String CallBackID = array.optString(0);
		
		SDK_WebApp.stopNFC();
		
		String send = "";
		
		JSUtil.execCallback(pWebview, CallBackID,send, JSUtil.OK, false);
	}
	
	public void checkNFC(IWebview pWebview, JSONArray array) 
	{
		String CallBackID = array.optString(0);
		mCallBackID = CallBackID;
		mIWebview = pWebview;
		
		SDK_WebApp.getNFCEnable();
	}

	public static final void checkNFCBack(String send)
	{
		JSUtil.execCallback(mIWebview, mCallBackID,send, JSUtil.OK, false);
	}

	/**
	 * Posts to SDK_WebApp.handler so the Toast is built and shown on that handler's thread rather
	 * than the caller's.
	 */
	private static void toast(final String msg)
	{
		SDK_WebApp.handler.post(new Runnable() {
			
			@Override
			public void run() 
			{
				Toast.makeText(SDK_WebApp.context, msg, Toast.LENGTH_LONG).show();
			}
		});
		
	}
}
