/*
 * Runs the app end to end once. It starts TagServer on a free port and points TcpClient at it over
 * loopback, then makes NFC present and enabled. It starts SDK_WebApp and waits for its client,
 * then calls the plugin's checkNFC and readNFC. Finally it taps a built student card and idles the
 * main looper until the readNFC callback arrives.
 */
package com.QuareTo.integrate;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;

import com.QuareTo.nfc.card.Iso15693Card;
import com.dramerel.audio.Plugin;
import com.vallara.client.TcpClient;
import com.vallara.server.TagServer;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;

/**
 * The app's start under Robolectric, doing the host's part: the tag server stand-in on a free
 * loopback port, a phone with NFC on, the web app's calls, and a student card tapped.
 * Run with: mvn test -Dtest=AppExample
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
	@Test
	public void run() throws Exception {
		// Port 0 lets the system pick a free port; getLocalPort then hands it to the client.
		ServerSocket server = TagServer.start(0);
		TcpClient.ADDRESS = InetAddress.getLoopbackAddress().getHostAddress();
		TcpClient.PORT = server.getLocalPort();
		ShadowNfcAdapter.setNfcHardwareExists(true);
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_NFC, true);

		ActivityController<SDK_WebApp> app = Robolectric.buildActivity(SDK_WebApp.class).setup();
		Shadows.shadowOf(NfcAdapter.getDefaultAdapter(app.get())).setEnabled(true);
		// Polled, without a timeout, until the activity has set its client.
		while (app.get().client == null) {
			Thread.sleep(20);
		}

		// Counted down only by the readNFC callback; checkNFC's reply is printed but not waited
		// for.
		final CountDownLatch read = new CountDownLatch(1);
		IWebview webview = new IWebview() {
			@Override
			public void onCallback(String callBackID, String message, int status) {
				System.out.println("web app <- " + callBackID + ": " + message);
				if (callBackID.equals("readNFC")) {
					read.countDown();
				}
			}
		};
		Plugin plugin = new Plugin();
		plugin.checkNFC(webview, new JSONArray().put("checkNFC"));
		plugin.readNFC(webview, new JSONArray().put("readNFC"));

		byte[] card = Iso15693Card.studentImage("2015000012345678", "第一中学", "20150901", "人民路1号", "张三",
				"110101200001011234", "长安街2号", "20150901", 1, 2, 3, 4);
		// The tag carries an 8-byte UID and the card image. The trailing 0 is the value the tests
		// use for a readable card, while 1 makes the read fail.
		app.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG,
				Iso15693Card.tag(new byte[] { 1, 2, 3, 4, 5, 6, 7, (byte) 0xE0 }, card, (byte) 0)));
		while (read.getCount() > 0) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		server.close();
	}
}
