/*
 * Runs a command-line round-trip test of the DES helper. With runidx fixed at 0 it runs two
 * blocks: a string encrypted and decrypted with the size-checked default key, then a fixed hex
 * byte payload done the same way. Each block prints key, input, ciphertext and result with their
 * lengths. It then prints a True check to stdout or a False check to stderr by comparing the
 * round-trip output with the input.
 */
package com.vallara.jiami;

public class DESTool {
	
	public static void main(String[] args){
		
		// 1 runs only the string block, 2 only the byte block, and 0 runs both.
		int runidx = 0;
		
		if ( runidx==0 || runidx==1 )
		{
			String aCiphKeyi = DES.checkKeySize(DES.getKeyDef());		// 密匙
			// Fixed Chinese text concatenated twice, used as the string plaintext.
			String aPlanTxti = "中国航空工业总公司625研究所（北京航空制造A-r工程研究所）" + "中国航空工业总公司625研究所（北京航空制造A-r工程研究所）";		// 原文

			System.out.println("密匙：[" + aCiphKeyi.length() + "][" + aCiphKeyi + "]");
			System.out.println("原文：[" + aPlanTxti.length() + "][" + aPlanTxti + "]");
			String aCiphSrci0 = DES.encrypt(aPlanTxti, aCiphKeyi);
			System.out.println("密文：[" + aCiphSrci0.length() + "][" + aCiphSrci0 + "]");
			String aPlanTxti0 = DES.decrypt(aCiphSrci0, aCiphKeyi);
			System.out.println("明文：[" + aPlanTxti0.length() + "][" + aPlanTxti0 + "]");
			//
			boolean blCheck = aPlanTxti0.equals(aPlanTxti) ? true : false;
			if ( blCheck ) {
				System.out.println("效验：[DesCheck]=[True]\n");
			}
			else {
				System.err.println("效验：[DesCheck]=[False]\n");
			}
		}
	
		if ( runidx==0 || runidx==2 )
		{
			// DES
			byte[] aCiphKey = DES.hex2byte(DES.getKeyDef());
			byte[] aPlanTxt = DES.hex2byte("5028095E182002E023232323CF35A6B49F0B38D3241F779F98FFAAAD0000000000000000000000003DA164E05868018FA7DFBE1D67BD25CD9925F54E52080C10CBE8C99CE69D65996F65C22A8E67BD41BB98087D645E11BE0932FE44CEB7301F0932FE44CEB7301F160617DE01FE231C511381810613451F58433B9DBA71D6425F58FEAA17FC843A33961CF200000000000000000000000000000000201510DF2A81F8EE51918A32203EC0A386610888000000000000000000000000000000000000000004000156080002AC0000000000000000");
			String aCiphKeyi = DES.byte2hex(aCiphKey);		// 密匙
			System.out.println("密匙：[" + aCiphKeyi.length() + "][" + aCiphKeyi + "]");
			String aPlanTxti = DES.byte2hex(aPlanTxt);
			System.out.println("原文：[" + aPlanTxti.length() + "][" + aPlanTxti + "]");
			byte[] aCiphSrc0 = DES.encrypt(aPlanTxt, aCiphKey);
			String aCiphSrci0 = DES.byte2hex(aCiphSrc0);
			System.out.println("密文：[" + aCiphSrci0.length() + "][" + aCiphSrci0 + "]");
			// Both sides are compared as hex strings, so the check tests byte contents rather than
			// array identity.
			String aPlanTxti0 = DES.byte2hex(DES.decrypt(aCiphSrc0, aCiphKey));
			System.out.println("明文：[" + aPlanTxti0.length() + "][" + aPlanTxti0 + "]");
			//
			boolean blCheck = aPlanTxti0.equals(aPlanTxti) ? true : false;
			if ( blCheck ) {
				System.out.println("效验：[DesCheck]=[True]\n");
			}
			else {
				System.err.println("效验：[DesCheck]=[False]\n");
			}
		}
	}
}
