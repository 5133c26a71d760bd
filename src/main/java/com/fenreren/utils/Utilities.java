/*
 * Static device helpers that each read a system service or setting through the Context they are
 * given, keeping no state.
 */
package com.fenreren.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utilities {
	/**
	 * 0: no network, 1: not connected yet, 2: connected on mobile, 3: connected on Wi-Fi.
	 * With alert, the user is told when there is no connection.
	 */
	public static int checkNetworkAccessibility(boolean alert, Context context) {
		NetworkInfo info = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		int state = 0;
		if(info != null)
			state = !info.isConnected() ? 1 : info.getType() == ConnectivityManager.TYPE_WIFI ? 3 : 2;
		if(alert && state < 2)
			Toast.makeText(context, "네트워크에 연결되어 있지 않습니다.\n연결 후 다시 시도해 주세요.", Toast.LENGTH_SHORT).show();
		return state;
	}

	public static String getUDID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * The line number as a SHA-256 hex digest, "" when the device has none.
	 */
	public static String getEncryptedMDN(Context context) {
		String mdn = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
		if(mdn == null || mdn.length() == 0)
			return "";
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(mdn.getBytes());
			// BigInteger(1, …) reads the digest as unsigned, and %064x pads with zeros. A digest
			// starting with a zero byte therefore still gives 64 hex digits instead of 62.
			return String.format("%064x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			// The Java platform requires SHA-256 support, so this only turns a checked exception
			// into an unchecked one.
			throw new IllegalStateException(e);
		}
	}
}
