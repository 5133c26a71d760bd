/*
 * Posts to /registerToken with the token appended as the fifth form field, after the four common
 * ones.
 */
package com.fenreren.network;

public class ENSRequestRegisterToken extends ENSRequest {
	public ENSRequestRegisterToken(String udid, String mdn, int appId, String version, String token, Delegate delegate) {
		super("/registerToken", udid, mdn, appId, version, delegate);
		fields.put("token", token);
	}
}
