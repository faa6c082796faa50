/*
 * Tests SDK_WebApp and the plugin against a real TagServer on loopback, with one server shared by
 * all tests. Each test starts the activity and waits for its client. It then calls plugin methods
 * or taps built tags, and waits, by idling the main looper, for webview callbacks, toasts or
 * printed frames. Replies reach the test as "callBackID message" strings in received, so
 * assertions read them by position.
 */
package com.QuareTo.integrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.QuareTo.nfc.bean.Students;
import com.QuareTo.nfc.card.Iso15693Card;
import com.dramerel.audio.Plugin;
import com.vallara.client.TcpClient;
import com.vallara.client.command.ClientCommand;
import com.vallara.server.TagServer;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONArray;
import org.json.JSONObject;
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

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SDK_WebAppTest {
	/**
	 * The exact JSON that checkNFC returns when NFC is off and the user cancels the settings
	 * dialog.
	 */
	static final String OFF = "{\"msg\":\"非常抱歉，您的手机NFC功能未开启，无法查询优惠卡。\",\"success\":false}";
	static final byte[] UID = { 1, 2, 3, 4, 5, 6, 7, (byte) 0xE0 };
	/**
	 * A student card image; the last number, 4, comes back as kgpcs after a read.
	 */
	static final byte[] CARD = Iso15693Card.studentImage("2015000012345678", "第一中学", "20150901",
			"人民路1号", "张三", "110101200001011234", "长安街2号", "20150901", 1, 2, 3, 4);
	/**
	 * Static so the server starts once on a free port and serves every test; nothing here closes
	 * it.
	 */
	static ServerSocket server;

	/**
	 * A Vector because callbacks may come from threads other than the test's.
	 */
	final List<String> received = new Vector<String>();
	final IWebview webview = (callBackID, message, status) -> received.add(callBackID + " " + message);
	ActivityController<SDK_WebApp> controller;

	@Before
	public void setUp() throws Exception {
		// Before each test the client is pointed at the shared server again and NFC hardware is
		// turned back on. This undoes what reconnectsAClosedSessionAndReportsNoSession and
		// checksNfcOnOffAndAbsent change.
		if (server == null) {
			server = TagServer.start(0);
		}
		TcpClient.ADDRESS = InetAddress.getLoopbackAddress().getHostAddress();
		TcpClient.PORT = server.getLocalPort();
		ShadowNfcAdapter.setNfcHardwareExists(true);
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_NFC, true);
	}

	SDK_WebApp start() {
		controller = Robolectric.buildActivity(SDK_WebApp.class).setup();
		final SDK_WebApp activity = controller.get();
		// Waits, up to 10 s like every await, for the activity to set its client.
		await(() -> activity.client != null);
		return activity;
	}

	void await(BooleanSupplier done) {
		// Gives up quietly after 10 s, so callers check the result themselves. The last idle runs
		// tasks posted just before done became true.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	void awaitCallbacks(final int count) {
		await(() -> received.size() >= count);
	}

	void awaitToast(final String prefix) {
		// The assert after the wait reports the latest toast when the expected one never came.
		await(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(prefix));
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(prefix));
	}

	void tap(Tag tag, NdefMessage... messages) {
		// Delivered as a tech-discovered intent to the running activity, carrying both the tag and
		// the messages.
		controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)
				.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, messages));
	}

	/** Runs the action and gives what it printed until the app printed the reply's first bytes. */
	String printedReply(Runnable action, final String reply) {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		// Auto-flushing, so printed text is visible to the wait at once; finally restores
		// System.out even if the action throws.
		System.setOut(new PrintStream(out, true));
		try {
			action.run();
			await(() -> out.toString().contains(reply));
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	@Test
	public void startsWithTheWebAppAndPassesEventsToTheRuntime() {
		SDK_WebApp activity = start();
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(((ViewGroup) content.getChildAt(0)).getChildAt(0) instanceof WebView);
		// NFC dispatch must be enabled for this activity.
		assertSame(activity, Shadows.shadowOf(NfcAdapter.getDefaultAdapter(activity)).getEnabledActivity());

		// Cleared so only the events driven below are compared, in order.
		activity.mEntryProxy.events.clear();
		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.pause().resume().configurationChange(landscape);
		KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
		activity.onKeyDown(KeyEvent.KEYCODE_MENU, key);
		activity.onKeyUp(KeyEvent.KEYCODE_MENU, key);
		activity.onKeyLongPress(KeyEvent.KEYCODE_MENU, key);
		activity.onActivityResult(1, 0, null);
		assertEquals(Arrays.asList("onPause", "onResume", "onConfigurationChanged", "onKeyDown", "onKeyUp",
				"onKeyLongPress", "onActivityResult"), activity.mEntryProxy.events);
	}

	@Test
	public void checksNfcOnOffAndAbsent() {
		SDK_WebApp activity = start();
		ShadowNfcAdapter nfc = Shadows.shadowOf(NfcAdapter.getDefaultAdapter(activity));
		nfc.setEnabled(true);
		new Plugin().checkNFC(webview, new JSONArray().put("on"));
		assertEquals("on {\"msg\":\"欢迎使用NFC查询功能。\",\"success\":true}", received.get(0));

		nfc.setEnabled(false);
		new Plugin().checkNFC(webview, new JSONArray().put("cancel"));
		// With NFC off, checkNFC shows a dialog; the negative button makes it answer with OFF.
		clickDialog(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("cancel " + OFF, received.get(1));

		new Plugin().checkNFC(webview, new JSONArray().put("settings"));
		// The positive button opens NFC settings and sends no reply yet; the reply comes on the
		// next resume, once NFC is on.
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_NFC_SETTINGS, Shadows.shadowOf(activity).getNextStartedActivity().getAction());
		nfc.setEnabled(true);
		controller.pause().resume();
		assertEquals("settings {\"msg\":\"欢迎使用NFC查询功能。\",\"success\":true}", received.get(2));

		ShadowNfcAdapter.setNfcHardwareExists(false);
		// A new activity without NFC hardware shows its toast at setup, and checkNFC then reports
		// the missing feature.
		Robolectric.buildActivity(SDK_WebApp.class).setup();
		assertEquals("该手机不能使用NFC相关功能", ShadowToast.getTextOfLatestToast());
		new Plugin().checkNFC(webview, new JSONArray().put("absent"));
		assertEquals("absent {\"msg\":\"非常抱歉，您的手机没有NFC功能，无法查询优惠卡。\",\"success\":false}", received.get(3));
	}

	void clickDialog(int button) {
		// Idling first lets the dialog posted through runOnUiThread appear; idling afterwards runs
		// the click's effects.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void readsAStudentCardThroughTheServer() throws Exception {
		start();
		// readNFC registers the callback ID that the tap's result is sent to.
		new Plugin().readNFC(webview, new JSONArray().put("read"));
		tap(Iso15693Card.tag(UID, CARD, (byte) 0));
		awaitCallbacks(1);
		JSONObject record = new JSONObject(received.get(0).substring("read ".length()));
		assertEquals("2015000012345678", record.getString("xlh"));
		assertEquals("第一中学", record.getString("schoolname"));
		assertEquals("张三", record.getString("stuname"));
		assertEquals("110101200001011234", record.getString("shid"));
		assertEquals("长安街2号", record.getString("stuadr"));
		assertEquals(4, record.getInt("kgpcs"));
		assertTrue(record.getBoolean("success"));
		// A successful read turns readcard off.
		assertFalse(MyBaseActivity.readcard);
	}

	@Test
	public void cardsThatAreNotStudentCardsOrUnreadableMakeNoRequest() {
		start();
		new Plugin().readNFC(webview, new JSONArray().put("read"));
		byte[] other = CARD.clone();
		// Three taps follow: a first byte other than the student type, a tag built with 1, and an
		// NDEF text record. Each ends with a toast, reading stays on and no callback is sent.
		other[0] = 1;
		tap(Iso15693Card.tag(UID, other, (byte) 0));
		awaitToast("该卡不是学生优惠卡");
		tap(Iso15693Card.tag(UID, CARD, (byte) 1));
		awaitToast("标签读取失败");
		tap(null, new NdefMessage(NdefRecord.createTextRecord("en", "text")));
		awaitToast("该卡不是学生优惠卡");
		assertTrue(MyBaseActivity.readcard);
		assertTrue(received.isEmpty());
	}

	@Test
	public void aServerFailureToastsAndReadsAgain() {
		start();
		new Plugin().readNFC(webview, new JSONArray().put("read"));
		// The image cut to 100 bytes ends in the same toast as a failed tag parse reply, and
		// reading stays on.
		tap(Iso15693Card.tag(UID, Arrays.copyOf(CARD, 100), (byte) 0));
		awaitToast("标签信息解析返回错误");
		assertTrue(MyBaseActivity.readcard);
		assertTrue(received.isEmpty());
	}

	@Test
	public void stopsReadingAndLogsIn() {
		start();
		new Plugin().readNFC(webview, new JSONArray().put("read"));
		new Plugin().stopNFC(webview, new JSONArray().put("stop"));
		new Plugin().login(webview, new JSONArray().put("login").put("user"));
		// Both reply with an empty message, and stopNFC turns reading off.
		assertEquals(Arrays.asList("stop ", "login "), received);
		assertFalse(MyBaseActivity.readcard);
	}

	@Test
	public void linksWithTheServer() {
		final SDK_WebApp activity = start();
		// Waits for the frame's first three bytes, then checks two more.
		String printed = printedReply(() -> activity.linkSever(), "  55  A0  01");
		assertTrue(printed, printed.contains("  55  A0  01  00  08"));
	}

	@Test
	public void setsUpAndRechargesACard() {
		SDK_WebApp activity = start();
		// Bytes 1 to 142 of the image, the record without its type byte, as spaced hex.
		String record = Students.bytetoString(Arrays.copyOfRange(CARD, 1, 143));
		activity.wirteTag(record);
		// The toasts print decrypted bytes with two spaces before each.
		awaitToast("写卡信息设置返回数据(已解密):\n  07  20  15");
		activity.buyTag(record + "01 01 01 01");
		awaitToast("优惠卡充值设置返回数据(已解密):\n  20  15");
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("  02  03  04  05"));
	}

	@Test
	public void eachFailureStatusHasItsToast() {
		SDK_WebApp activity = start();
		String[] toasts = { "通讯联机返回错误", "标签信息解析返回错误", "写卡信息设置返回错误", "优惠卡充值设置返回错误" };
		byte[][] cmds = { ClientCommand.CMD_LINK, ClientCommand.CMD_TAGPARSE, ClientCommand.CMD_TAGSETUP,
				ClientCommand.CMD_RECHARGE };
		for (int i = 0; i < 4; i++) {
			// A 6-byte reply: 0x55, the command's first byte, four zero bytes and the orcByte
			// check over the first five.
			byte[] frame = { 0x55, cmds[i][0], 0, 0, 0, 0 };
			frame[5] = ClientCommand.orcByte(Arrays.copyOf(frame, 5));
			activity.clientReceiveMsg(frame);
			awaitToast(toasts[i]);
		}
	}

	@Test
	public void reconnectsAClosedSessionAndReportsNoSession() throws Exception {
		// Its own server, so closing it leaves the shared one running for the other tests.
		ServerSocket own = TagServer.start(0);
		TcpClient.PORT = own.getLocalPort();
		final SDK_WebApp activity = start();
		final TcpClient first = activity.client;
		first.colse();
		// After colse the activity replaces its client, and the new one links as before.
		await(() -> activity.client != first);
		String printed = printedReply(() -> activity.linkSever(), "  55  A0  01");
		assertTrue(printed, printed.contains("  55  A0  01"));

		own.close();
		final TcpClient second = activity.client;
		// With the server gone, the client is replaced again, and a link attempt ends in the
		// network-error toast.
		second.colse();
		await(() -> activity.client != second);
		assertNotSame(second, activity.client);
		activity.linkSever();
		awaitToast("网络错误,请重试！");
	}
}
