/*
 * Posts each ENSRequest's fields as a URL-encoded form and hands the outcome to its delegate.
 * enqueueRequest queues work on one background thread, and send builds the body, posts it and
 * reports through UIThread. UIThread.initializeHandler must therefore have run before the first
 * answer.
 */
package com.fenreren.network;

import com.fenreren.utils.UIThread;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one connection to ENS. Requests are posted one at a time off the UI thread, and each
 * answer reaches its delegate on the UI thread. The server is the system property "ens.server".
 */
public class ServerConnection {
	private static final ServerConnection sInstance = new ServerConnection();
	/**
	 * A single worker, so requests go out in enqueue order, one at a time.
	 */
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

	public static ServerConnection getInstance() {
		return sInstance;
	}

	public void enqueueRequest(final ENSRequest req) {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				send(req);
			}
		});
	}

	private void send(final ENSRequest req) {
		try {
			StringBuilder form = new StringBuilder();
			for(Map.Entry<String, String> field : req.fields.entrySet()) {
				if(form.length() > 0)
					form.append('&');
				// Only values are encoded, as UTF-8; each must be non-null, as URLEncoder throws
				// NullPointerException on null.
				form.append(field.getKey()).append('=').append(URLEncoder.encode(field.getValue(), "UTF-8"));
			}
			// The property is read at send time on the worker, so a change made after enqueueing
			// still applies.
			HttpURLConnection conn = (HttpURLConnection)new URL(System.getProperty("ens.server", "http://localhost:8080") + req.path).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			final int status = conn.getResponseCode();
			// Only 200 counts as success; a missing error stream gives the delegate an empty body.
			InputStream in = status == 200 ? conn.getInputStream() : conn.getErrorStream();
			final byte[] result = in == null ? new byte[0] : in.readAllBytes();
			UIThread.post(new Runnable() {
				@Override
				public void run() {
					if(status == 200)
						req.delegate.requestCompleted(req);
					else
						req.delegate.requestFailed(req, new IOException("ENS answered " + status), result);
				}
			});
		} catch (final IOException e) {
			UIThread.post(new Runnable() {
				@Override
				public void run() {
					req.delegate.requestFailed(req, e);
				}
			});
		}
	}
}
