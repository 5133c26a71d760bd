/*
 * Stand-in for the Java bridge of the native game engine, which is not here. It keeps the
 * listeners the engine calls (a test calls them in its place) and logs what the engine is told.
 */
package com.jc;

import android.util.Log;

public class jccvt {
	public static int nDeviceWidth;
	public static int nDeviceHeight;

	public static Event1Listener listener1;
	public static jcrun listener2;
	public static Event3Listener listener3;

	public interface Event1Listener {
		void userPurchase(String pid, int amount);
		void sendPurchaseLog(String udid, String mdn, int appId, String pcode);
	}

	public interface Event3Listener {
		void openKakaolink();
		void openStoreFeedback(int index);
	}

	public static void setListener1(Event1Listener listener) {
		listener1 = listener;
	}

	public static void setListener2(jcrun listener) {
		listener2 = listener;
	}

	public static void setListener3(Event3Listener listener) {
		listener3 = listener;
	}

	public static void jcOnPurchase(int type, int result) {
		Log.d("jccvt", "jcOnPurchase:" + type + "," + result);
	}

	public static void jcOnFeedback(int result) {
		Log.d("jccvt", "jcOnFeedback:" + result);
	}
}
