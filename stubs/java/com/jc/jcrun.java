/*
 * Stand-in for the runner of the native game engine, which is not here. Its view is a plain
 * solid-colour View in place of the engine's GL surface; the lifecycle calls are logged.
 */
package com.jc;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

import com.fenreren.utils.Utilities;

public class jcrun {
	public View mGLView;
	private Context mContext;

	public void setContext(Context context) {
		mContext = context;
		mGLView = new View(context);
		mGLView.setBackgroundColor(Color.rgb(20, 30, 60));
	}

	public void onResume() {
		Log.d("jcrun", "onResume");
	}

	public void onPause() {
		Log.d("jcrun", "onPause");
	}

	public void onDestroy() {
		Log.d("jcrun", "onDestroy");
	}

	public String knlGetSystemProperty(String name) {
		return "UNIQUEID".equals(name) ? Utilities.getUDID(mContext) : null;
	}
}
