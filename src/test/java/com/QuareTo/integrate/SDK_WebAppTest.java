package com.QuareTo.integrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dramerel.audio.Plugin;
import com.vallara.client.TcpClient;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SDK_WebAppTest {
	final List<String> received = new ArrayList<String>();
	final IWebview webview = new IWebview() {
		@Override
		public void onCallback(String callBackID, String message, int status) {
			received.add(callBackID + " " + message);
		}
	};

	static final String OFF = "{\"msg\":\"非常抱歉，您的手机NFC功能未开启，无法查询优惠卡。\",\"success\":false}";

	@Before
	public void setUp() {
		TcpClient.ADDRESS = "127.0.0.1";
		TcpClient.PORT = 1;
		ShadowNfcAdapter.setNfcHardwareExists(true);
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_NFC, true);
	}

	@Test
	public void startsWithTheWebAppAndChecksNfcOn() {
		SDK_WebApp activity = Robolectric.buildActivity(SDK_WebApp.class).setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(((ViewGroup) content.getChildAt(0)).getChildAt(0) instanceof WebView);
		ShadowNfcAdapter nfc = Shadows.shadowOf(NfcAdapter.getDefaultAdapter(activity));
		assertSame(activity, nfc.getEnabledActivity());

		nfc.setEnabled(true);
		new Plugin().checkNFC(webview, new JSONArray().put("cb1"));
		assertEquals("cb1 {\"msg\":\"欢迎使用NFC查询功能。\",\"success\":true}", received.get(0));
	}

	@Test
	public void checksNfcOffAndAbsent() {
		ActivityController<SDK_WebApp> controller = Robolectric.buildActivity(SDK_WebApp.class).setup();
		Shadows.shadowOf(NfcAdapter.getDefaultAdapter(controller.get())).setEnabled(false);
		new Plugin().checkNFC(webview, new JSONArray().put("cb2"));
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertEquals("cb2 " + OFF, received.get(0));

		new Plugin().checkNFC(webview, new JSONArray().put("cb3"));
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_NFC_SETTINGS,
				Shadows.shadowOf(controller.get()).getNextStartedActivity().getAction());
		controller.pause().resume();
		assertEquals("cb3 " + OFF, received.get(1));

		ShadowNfcAdapter.setNfcHardwareExists(false);
		Robolectric.buildActivity(SDK_WebApp.class).setup();
		assertEquals("该手机不能使用NFC相关功能", ShadowToast.getTextOfLatestToast());
		new Plugin().checkNFC(webview, new JSONArray().put("cb4"));
		assertEquals("cb4 {\"msg\":\"非常抱歉，您的手机没有NFC功能，无法查询优惠卡。\",\"success\":false}", received.get(2));
	}
}
