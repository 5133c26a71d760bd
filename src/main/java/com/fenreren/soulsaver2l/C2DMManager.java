/*
 * Starts C2DM registration and turns the answering REGISTRATION broadcast into a single delegate
 * call. register keeps the delegate on the shared instance, so it must run before any answer
 * arrives, and a later register replaces it.
 */
package com.fenreren.soulsaver2l;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registers with the device's C2DM service and, as the receiver of its REGISTRATION answer,
 * hands that answer to the delegate kept by register.
 */
public class C2DMManager extends BroadcastReceiver {
	public static final String SENDER_ID = "SENDER_ID_PLACEHOLDER";
	public static final int ERROR_ACCOUNT_MISSING = -1;
	public static final int ERROR_OTHER = -2;
	private static final C2DMManager sInstance = new C2DMManager();
	private C2DMRegisterDelegate mDelegate;

	public interface C2DMRegisterDelegate {
		void onRegister(boolean success, String reg);
		void onDeregister(boolean success);
		void onError(int error);
	}

	public static C2DMManager sharedInstance() {
		return sInstance;
	}

	public void register(C2DMRegisterDelegate delegate, Context context) {
		mDelegate = delegate;
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
		intent.setPackage("com.google.android.gsf");
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		intent.putExtra("sender", SENDER_ID);
		context.startService(intent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Read from sInstance, not this, since the receiver instance the broadcast reaches need
		// not be the shared one.
		C2DMRegisterDelegate delegate = sInstance.mDelegate;
		String error = intent.getStringExtra("error");
		// An error extra wins: ACCOUNT_MISSING gives -1 and any other text gives -2. Otherwise an
		// unregistered extra means deregistration, and anything else is a registration, whose id
		// is null if the extra is absent.
		if(error != null)
			delegate.onError("ACCOUNT_MISSING".equals(error) ? ERROR_ACCOUNT_MISSING : ERROR_OTHER);
		else if(intent.getStringExtra("unregistered") != null)
			delegate.onDeregister(true);
		else
			delegate.onRegister(true, intent.getStringExtra("registration_id"));
	}
}
