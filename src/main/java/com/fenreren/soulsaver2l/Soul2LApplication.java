/*
 * Keeps the running Application in a static field from onCreate on; sharedApplication returns null
 * before that.
 */
package com.fenreren.soulsaver2l;

import android.app.Application;

public class Soul2LApplication extends Application {
	private static Soul2LApplication sApplication;

	public static Soul2LApplication sharedApplication() {
		return sApplication;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sApplication = this;
	}
}
