/*
 * Posts to /purchaseLog with pcode appended as the fifth form field, after the four common ones.
 */
package com.fenreren.network;

public class ENSRequestPurchaseLog extends ENSRequest {
	public ENSRequestPurchaseLog(String udid, String mdn, int appId, String version, String pcode, Delegate delegate) {
		super("/purchaseLog", udid, mdn, appId, version, delegate);
		fields.put("pcode", pcode);
	}
}
