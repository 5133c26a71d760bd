/*
 * Shares one static Handler; post throws NullPointerException until initializeHandler stores one,
 * and a later call replaces it.
 */
package com.fenreren.utils;

import android.os.Handler;

/**
 * Runs work on the UI thread through the handler the activity made.
 */
public class UIThread {
	private static Handler sHandler;

	public static void initializeHandler(Handler handler) {
		sHandler = handler;
	}

	public static void post(Runnable runnable) {
		sHandler.post(runnable);
	}
}
