/*
 * Holds a request's path, ordered form fields and delegate; subclasses append one field, and
 * ServerConnection reads all three through package access.
 */
package com.fenreren.network;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request to ENS: the server path, the form fields that ServerConnection posts, and the
 * delegate that hears the answer. Every request carries the device and app fields.
 */
public class ENSRequest {
	/**
	 * ServerConnection calls exactly one of these per sent request, on the UI thread:
	 * requestCompleted on status 200, the body-carrying failure on any other status, and the
	 * two-argument failure on I/O errors.
	 */
	public interface Delegate {
		void requestCompleted(ENSRequest req);
		void requestFailed(ENSRequest req, Throwable throwable);
		void requestFailed(ENSRequest req, Throwable throwable, byte[] result);
	}

	final String path;
	final Map<String, String> fields = new LinkedHashMap<String, String>();
	final Delegate delegate;

	protected ENSRequest(String path, String udid, String mdn, int appId, String version, Delegate delegate) {
		this.path = path;
		this.delegate = delegate;
		fields.put("udid", udid);
		fields.put("mdn", mdn);
		fields.put("appId", String.valueOf(appId));
		fields.put("version", version);
	}
}
