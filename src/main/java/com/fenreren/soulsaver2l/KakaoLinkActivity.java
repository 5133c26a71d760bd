package com.fenreren.soulsaver2l;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Hands the message and link that Soul2L puts in its extras to KakaoTalk as a KakaoLink URL link,
 * then finishes so that Soul2L resumes.
 */
public class KakaoLinkActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent extras = getIntent();
		// Extras are renamed: link goes out as url, appId as appid and version as appver, while
		// type and apiver are fixed.
		Uri link = new Uri.Builder().scheme("kakaolink").authority("sendurl")
				.appendQueryParameter("msg", extras.getStringExtra("msg"))
				.appendQueryParameter("url", extras.getStringExtra("link"))
				.appendQueryParameter("appid", extras.getStringExtra("appId"))
				.appendQueryParameter("appver", extras.getStringExtra("version"))
				.appendQueryParameter("type", "link")
				.appendQueryParameter("appname", extras.getStringExtra("appName"))
				.appendQueryParameter("apiver", "2.0")
				.build();
		try {
			startActivity(new Intent(Intent.ACTION_SEND, link));
		} catch (ActivityNotFoundException e) {
			// The toast says KakaoTalk is not installed.
			Toast.makeText(this, "카카오톡이 설치되어 있지 않습니다.", Toast.LENGTH_SHORT).show();
		}
		finish();
	}
}
