/*
 * Runs the SDK end to end in one Robolectric test and prints each result. It opens the app's card
 * through SectfAPI, creates a user and logs in, and loads a key file. It then runs symmetric
 * encryption, a hash, and ECC sign, verify and encrypt jobs, and copies a file through SecFile
 * before logging out and closing. The order matters: the key and crypto calls are refused unless a
 * user is logged in, so they sit between UsrLogin and UsrLogout.
 */
package com.vallebex;

import android.content.Context;

import java.math.BigInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What an app does with the SDK, each result printed. RobolectricTestRunner plays the app: it hands
 * over the Context. Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() {
		Context context = RuntimeEnvironment.getApplication();
		SectfAPI api = new SectfAPI();
		System.out.println("open: " + api.SFOpenDev(context, context.getPackageName()));
		System.out.println("card ID: " + api.SFGetDevID());
		System.out.println("card version: " + api.SFGetVersion());
		System.out.println("create user: " + api.AdminCreateUsr("123456".getBytes()));
		// Only the PIN given to AdminCreateUsr logs in, so this line should print false before the
		// real login below.
		System.out.println("login with a wrong PIN: " + api.UsrLogin("654321".getBytes()));
		System.out.println("login: " + api.UsrLogin("123456".getBytes()));
		System.out.println("user status (logged in): " + api.SFGetUserStatus());

		System.out.println("key file update: " + api.KeyUpdate("the app's key file".getBytes()));
		System.out.println("key file version: " + api.KeyFileVersion());
		byte[] text = "Hello, secure TF card".getBytes();
		byte[] ciphertext = api.SFCyptoEncData_single(1, 2, AlgTypeCode.ALG_TYPE_INF.getValue(), text);
		System.out.println("decrypted: " + new String(api.SFCyptoDecData(ciphertext)));
		// BigInteger with signum 1 reads the hash as a non-negative number, and the width of 64
		// keeps any leading zeros, so the 32-byte hash prints as exactly 64 hex digits.
		System.out.println("hash: " + String.format("%064x", new BigInteger(1, api.SFCyptoHash(text))));
		byte[] signature = api.SFCyptoECCSignData(text);
		System.out.println("verify: " + api.SFCyptoECCVerifyData(1, 2, text, signature));
		byte[] eccCiphertext = api.SFCyptoECCEncData(1, 2, text);
		System.out.println("ECC decrypted: " + new String(api.SFCyptoECCDecData(eccCiphertext)));

		SecFile secFile = new SecFile();
		System.out.println("write hello.txt: " + secFile.WriteFile("hello.txt", text));
		System.out.println("folder: " + secFile.ReadDir(""));
		System.out.println("read hello.txt: " + new String(secFile.ReadFile("hello.txt")));
		System.out.println("delete hello.txt: " + secFile.DeleteFile("hello.txt"));
		System.out.println("folder: " + secFile.ReadDir(""));
		secFile.Unmount();

		System.out.println("logout: " + api.UsrLogout());
		System.out.println("close: " + api.SFCloseDev());
	}
}
