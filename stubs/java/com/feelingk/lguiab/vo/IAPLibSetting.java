/* Stand-in for the billing library's setting (LG U+ in-app purchase, not here): it keeps the listener. */
package com.feelingk.lguiab.vo;

import android.content.Context;

import com.feelingk.lguiab.LguIAPLib.OnClientListener;

public class IAPLibSetting {
	public final OnClientListener listener;

	public IAPLibSetting(Context context, String appId, String bpIP, String bpPort, boolean serverType, OnClientListener listener) {
		this.listener = listener;
	}
}
