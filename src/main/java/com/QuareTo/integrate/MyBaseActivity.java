/*
 * Base activity that ties NFC foreground dispatch to a request/reply exchange over a TCP client.
 * onCreate loads the DES key and builds the pending intent, filters and tech lists; onResume
 * registers them and onPause removes them, and subclasses receive tag intents through
 * resolveIntent. readTag, wirteTag and buyTag hex-decode a payload, encrypt it, frame it and write
 * it through client, which startClient creates on a background thread. Replies arrive in
 * clientReceiveMsg, which verifies the frame check byte, decrypts the payload and acts on the
 * command byte. The static readcard flag stops new tag reads while a parse request is pending, and
 * a reply or an error turns reading back on.
 */
package com.QuareTo.integrate;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.QuareTo.integrate.util.CommonHelper;
import com.google.gson.Gson;
import com.vallara.client.TcpClient;
import com.vallara.client.command.ClientCommand;
import com.vallara.client.interfaces.IMsgCallback;
import com.vallara.client.util.ByteUtil;
import com.vallara.jiami.DES;
import com.vallara.service.MainActivityService;
import com.dramerel.audio.Plugin;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public abstract class MyBaseActivity extends Activity implements IMsgCallback {

	/**
	 * Bound to the looper of the thread that first loads this class, so network callbacks post
	 * their UI work through it.
	 */
	public static Handler handler = new Handler();
	/**
	 * Static and shared by every instance; null on devices without NFC, in which case onResume and
	 * onPause skip dispatch.
	 */
	protected static NfcAdapter nfcAdapter;
	protected static PendingIntent mPendingIntent;
	protected static IntentFilter[] mFilters;
	protected static String[][] mTechLists;
	protected static Activity activity;
	/**
	 * Set false when a parse request is sent and true when reading is reopened after a failed
	 * parse.
	 */
	static boolean isread = false;
	/**
	 * Gates resolveIntent in subclasses; enableNFC and disableNFC are the only writers in this
	 * class.
	 */
	static boolean readcard = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// keyc, the byte form of this hex key, is used by every encrypt and decrypt call below.
		key = DES.getKeyDef();
		
		keyc = DES.hex2byte(key);
		
		// Holds the most recently created instance; onResume and onPause pass it to the adapter
		// instead of this.
		activity = this;
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		if (nfcAdapter == null) {
			Toast.makeText(activity, "该手机不能使用NFC相关功能", Toast.LENGTH_SHORT)
					.show();
		} else {
			Intent intent = getIntent();
			// 判定事件再次触发
			flag = false;
			setIntent(intent);
			// 创建PendingIntent对象，然后Android系统会对它进行初始化
			mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
					getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
			IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
			// 创建一个intentFilter对象，作为传递给这个特别请求代码的值,添加MimeType类型
			try {
				ndef.addDataType("*/*");
			} catch (IntentFilter.MalformedMimeTypeException e) {
				throw new RuntimeException("fail", e);
			}
			mFilters = new IntentFilter[] { ndef  };
			// Each inner array is a set of techs that must all be present, so three one-entry
			// arrays match a tag supporting any one of Ndef, NfcV or NdefFormatable.
			mTechLists = new String[][] { new String[] {Ndef.class.getName() },
					new String[] { NfcV.class.getName() },
					new String[] { NdefFormatable.class.getName() }
					};
		}
	}
	
	/**
	 * Reset to false in onCreate and set true by onNewIntent, so subclasses can tell a redelivered
	 * intent from the launch intent.
	 */
	protected boolean flag = false;
	@Override
	protected void onNewIntent(Intent intent) {
		flag = true;
		resolveIntent(intent);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (nfcAdapter != null) {
			// Foreground dispatch is only allowed while resumed, which is why it is paired with
			// the disable call in onPause.
			nfcAdapter.enableForegroundDispatch(activity, mPendingIntent,
					mFilters, mTechLists);
		}

	}
	
	@Override
	protected void onDestroy(){
		try{
			// Any exception while closing, including a null client, is swallowed so teardown still
			// reaches super.onDestroy.
			client.colse();
		}catch (Exception e) {
		}
		MainActivityService.setActivity(null);
		super.onDestroy();
	}
	
	/**
	 * 解析原始的NFC标签数据
	 * 
	 * @param intent
	 */
	protected abstract void resolveIntent(Intent intent);
	
	@Override
	public void onPause() {
		super.onPause();
		if (nfcAdapter != null)
			nfcAdapter.disableForegroundDispatch(activity);
	}
	
	
	protected TcpClient client = null;
	
	public static void enableNFC(){
		readcard = true;
	}
	
	public static void disableNFC(){
		readcard = false;
	}
	
	
	String key = "";
	byte[] keyc = null;
	
	public void linkSever(){
		byte[]  data = new byte[]{};
		
		// The link command carries an empty payload, so only the frame wrapper is sent.
		byte[] senddata = ClientCommand.getSendData(ClientCommand.CMD_LINK, data);
		ByteUtil.sys(senddata);
		client.writeData(senddata);
	}

	public void readTag(String data) {
		// Spaces are stripped before hex decoding, so "0A 1B" becomes the two bytes 0x0A, 0x1B.
		byte[] sourcec = DES.hex2byte(data.replaceAll(" ", ""));

		byte[] encryptc = DES.encrypt(sourcec,keyc);
		byte[] senddata = ClientCommand.getSendData(ClientCommand.CMD_TAGPARSE, encryptc);
		ByteUtil.sys(senddata);

		if(client!=null){
			// Reading is turned off before the request goes out, so another tag cannot start a
			// second request until the reply or errorMsg turns it back on.
			isread = false;
			disableNFC();
			client.writeData(senddata);
		}else{
			errorMsg("网络错误,请重试！");
		}
	}
	
	
	/**
	 * Same decode, encrypt and frame steps as readTag, but with the setup command; the reply is
	 * shown by the TAGSETUP branch of clientReceiveMsg.
	 */
	public void wirteTag(String data) {
		byte[] sourcec = DES.hex2byte(data.replaceAll(" ", ""));
		byte[] encryptc = DES.encrypt(sourcec,keyc);
		byte[] senddata = ClientCommand.getSendData(ClientCommand.CMD_TAGSETUP, encryptc);
		ByteUtil.sys(senddata);
		client.writeData(senddata);
	}
	
	
	/**
	 * Uses the recharge command; its decrypted reply is shown by the RECHARGE branch of
	 * clientReceiveMsg.
	 */
	public void buyTag(String data) {
		byte[] sourcec = DES.hex2byte(data.replaceAll(" ", ""));
		byte[] encryptc = DES.encrypt(sourcec,keyc);
		
		byte[] senddata = ClientCommand.getSendData(ClientCommand.CMD_RECHARGE, encryptc);
		ByteUtil.sys(senddata);
		client.writeData(senddata);
	}
	
	@Override
	public void clientReceiveMsg(byte[] msg) {
		System.out.println("========clientReceiveMsg==========");
		ByteUtil.sys(msg);
		// The progress dialog is closed for every reply before parsing starts, whatever the
		// outcome.
		handler.post(new Runnable() {
			@Override
			public void run() {
				CommonHelper.closeProgress();
			}
		});
		
		// A frame shorter than its declared length throws an index exception here, which the final
		// catch only prints.
		try{
			ByteUtil.sys(msg);
			
			byte[] head = new byte[] {msg[0]};
			byte[] order = new byte[] {msg[1]};
			byte[] success = new byte[] {msg[2]};
			byte[] len = new byte[] {msg[3],msg[4]};
			if(ByteUtil.memcmp(head, ClientCommand.HEAD_BACK)&&
					ByteUtil.memcmp(success,ClientCommand.SUCCESS)){
				System.out.println("+++++++");
				int length = ByteUtil.getInt(len);
				byte[] crc = new byte[]{msg[ 5 + length]};
				
				byte[] bb = new byte[5+length];
				for(int i=0;i<5+length;i++){
					bb[i] = msg[i];
				}
				
				// The check byte is recomputed by ClientCommand.orcByte over header plus payload;
				// on a mismatch the frame is dropped without a message.
				byte[] crcD = new byte[]{ClientCommand.orcByte(bb)};
				
				if(ByteUtil.memcmp(crc, crcD)){
					
					byte[] serb = new byte[length];
					for(int i=0;i<length;i++){
						serb[i] = bb[i + 5];
					}
					
					if(ByteUtil.memcmp(order,ClientCommand.CMD_LINK)){
						byte[] serbnew = DES.decrypt(serb,keyc);
						
						// The first 7 decrypted bytes are read as BCD into 14 digits in
						// yyyyMMddHHmmss form, then reformatted to slash form.
						String str1 = ByteUtil.getbcd2Str(serbnew, 0, 7);
						SimpleDateFormat sdf= new SimpleDateFormat("yyyyMMddHHmmss");
						SimpleDateFormat sdf2= new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
						
						try {
							Date date = sdf.parse(str1);
							str1 = sdf2.format(date);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else if(ByteUtil.memcmp(order,ClientCommand.CMD_TAGPARSE)){
						// A payload of one byte or less counts as a failed parse, so reading is
						// reopened for another tag.
						if(serb.length <=1){
							showMSG("标签信息解析返回数据错误");
							isread = true;
							enableNFC();
						}else{
							Map<String, Object> map = new HashMap<String, Object>(); 
							

							byte[] serbnew = DES.decrypt(serb,keyc);
							
							ByteUtil.sys(serbnew);
							// The decrypted record has a fixed layout: an 8-byte BCD serial, GBK
							// text fields at the offsets and widths shown, and one-byte counters
							// at 138 to 141, so it must hold at least 142 bytes.
							String xlh = ByteUtil.getbcd2Str(serbnew, 0, 8);
							map.put("xlh", xlh);//卡序列号
							
							String schoolname = ByteUtil.getByteString(serbnew,8,48,"GBK");
							map.put("schoolname", schoolname);//学校名称
							
							String fxdate = ByteUtil.getByteString(serbnew,56,8,"GBK");
							map.put("fxdate", fxdate);//发行日期 yyyyMMdd
							
							String schooladr = ByteUtil.getByteString(serbnew,64,16,"GBK");
							map.put("schooladr", schooladr);//学校地址
							
							String stuname = ByteUtil.getByteString(serbnew,80,16,"GBK");
							map.put("stuname", stuname);//学生姓名 
							
							String shid = ByteUtil.getByteString(serbnew,96,18,"GBK");
							map.put("shid", shid);//学生身份证号 
							
							String stuadr = ByteUtil.getByteString(serbnew,114,16,"GBK");
							map.put("stuadr", stuadr);//家庭地址
							
							String rxdate = ByteUtil.getByteString(serbnew,130,8,"GBK");
							map.put("rxdate", rxdate);//入学日期 yyyyMMdd
							
							int jtzzxgcs = ByteUtil.getByteInt(serbnew,138,1);
							map.put("jtzzxgcs", jtzzxgcs);//家庭住址修改次数
							
							int ygpcs = ByteUtil.getByteInt(serbnew,139,1);
							map.put("ygpcs", ygpcs);//员工票次数
							
							int ytpcs = ByteUtil.getByteInt(serbnew,140,1);
							map.put("ytpcs", ytpcs);//月票次数
							
							int kgpcs = ByteUtil.getByteInt(serbnew,141,1);
							map.put("kgpcs", kgpcs);//卡工票次数
							
							map.put("success",true);
							
							
							
							Gson gson = new Gson();
							String data = gson.toJson(map); 
							// The map is serialized to JSON and handed to the web page through
							// Plugin.readNfcBack.
							Plugin.readNfcBack(data);
						}
					}else if(ByteUtil.memcmp(order,ClientCommand.CMD_TAGSETUP)){
						if(serb.length >1){
							String s = ByteUtil.sys(DES.decrypt(serb,keyc));
							showMSG("写卡信息设置返回数据(已解密):\n"+s);
						}
					}else if(ByteUtil.memcmp(order,ClientCommand.CMD_RECHARGE)){
						if(serb.length >1){
							String s = ByteUtil.sys(DES.decrypt(serb,keyc));
							showMSG("优惠卡充值设置返回数据(已解密):\n"+s);
						}
					}
				}
			}
			//错误代码段
			else if(ByteUtil.memcmp(head, ClientCommand.HEAD_BACK)){
				// The status byte is not SUCCESS; the frame is checked the same way, then an error
				// message is chosen by command.
				int length = ByteUtil.getInt(len);
				byte[] crc = new byte[]{msg[length + 5]};
				
				byte[] bb = new byte[length+5];
				for(int i=0;i<length+5;i++){
					bb[i] = msg[i];
				}
				
				byte[] crcD = new byte[]{ClientCommand.orcByte(bb)};
				
				if(ByteUtil.memcmp(crc, crcD)){
					
					byte[] serb = new byte[length];
					for(int i=0;i<length;i++){
						serb[i] = bb[i + 5];
					}
					if(ByteUtil.memcmp(order,ClientCommand.CMD_LINK)){
						showMSG("通讯联机返回错误");
					}else if(ByteUtil.memcmp(order,ClientCommand.CMD_TAGPARSE)){
						showMSG("标签信息解析返回错误");
						// After a parse error, reading is reopened so the user can present the
						// card again.
						isread = true;
						enableNFC();
					}else if(ByteUtil.memcmp(order,ClientCommand.CMD_TAGSETUP)){
						showMSG("写卡信息设置返回错误");
					}else if(ByteUtil.memcmp(order,ClientCommand.CMD_RECHARGE)){
						showMSG("优惠卡充值设置返回错误");
					}
				}
			}
			
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void serverReceiveMsg(String msg) {
		
	}
	
	boolean serverFlag = true;
	@Override
	public void errorMsg(final String msg) {
		// Marks the connection as failed; startClient sets it back to true.
		serverFlag = false;
		enableNFC();
		handler.post(new Runnable() {
			@Override
			public void run() {
				CommonHelper.closeProgress();
				toast(msg);
			}
		});
	}
	

	public void toast(final String msg) {
		serverFlag = false;
		// Posted through handler, so callers on the network thread can still show a toast.
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(MyBaseActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void sessionClose() {
		 
	}
	
	public void startClient()
	{
		serverFlag = true;
		// TcpClient is built off the main thread, so client stays null until this thread assigns
		// it.
		new Thread() {
			public void run() {
				client = new TcpClient(MyBaseActivity.this);
			}
		}.start();
	}
	
	public void showMSG(String text){
		System.out.println(text);
		
		toast(text);
	}
}
