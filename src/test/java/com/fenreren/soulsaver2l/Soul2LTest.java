/*
 * Robolectric tests that drive the Soul2L activity end to end. They launch it, play the engine by
 * calling jccvt's listeners and the billing listener directly, and answer C2DM with REGISTRATION
 * broadcasts. Results are read from log tags, toasts, dialogs, started intents and shared
 * preferences. Network calls reach a real EnsServer process started once on a free port, whose
 * printed output shows what it stored. await waits for answers posted from the worker thread.
 */
package com.fenreren.soulsaver2l;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.fenreren.network.ENSRequest;
import com.fenreren.network.ENSRequestPurchaseLog;
import com.fenreren.network.ServerConnection;
import com.feelingk.lguiab.LguIAPLib.OnClientListener;
import com.feelingk.lguiab.vo.ProductItemInfo;
import com.feelingk.lguiab.vo.UseItemInfo;
import com.jc.jccvt;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Soul2LTest {
	/**
	 * Static so the one server process and its log file outlive each test instance.
	 */
	private static Process ens;
	private static Path ensOut;
	private static String ensUrl;
	private Application app;

	/** The ENS server stand-in, started once as its own program. */
	@Before
	public void setUp() throws Exception {
		// Only the first test starts the server; @AfterClass stops it after the last.
		if(ens == null) {
			int port = freePort();
			ensOut = Files.createTempFile("ens", ".log");
			// Runs EnsServer as a single-file source program on the current JVM; the relative path
			// means tests must run from the directory that holds stubs.
			ens = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/EnsServer.java", "" + port)
					.redirectErrorStream(true).redirectOutput(ensOut.toFile()).start();
			ensUrl = "http://localhost:" + port;
			// EnsServer prints its listening line only after starting, so requests sent after this
			// wait find the port open.
			await(() -> ensLog().contains("listening"));
		}
		// Reset every time, as some tests point it at a port nobody listens on.
		System.setProperty("ens.server", ensUrl);
		app = RuntimeEnvironment.getApplication();
		// device-1 is the udid the ENS output checks below expect.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("01012345678");
	}

	@AfterClass
	public static void stopEns() throws IOException {
		ens.destroy();
		Files.delete(ensOut);
	}

	/**
	 * Setup must make the window full screen and kept on, and put the engine view first in the
	 * content. It must also copy the display size into jccvt and register the activity and runner
	 * as the three engine listeners.
	 */
	@Test
	public void startShowsTheEngineFullScreenAndRegistersTheListeners() {
		Soul2L activity = launch();
		int flags = activity.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertSame(activity.mRun.mGLView, ((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0));
		assertEquals(activity.getWindowManager().getDefaultDisplay().getWidth(), jccvt.nDeviceWidth);
		assertEquals(activity.getWindowManager().getDefaultDisplay().getHeight(), jccvt.nDeviceHeight);
		assertSame(activity, jccvt.listener1);
		assertSame(activity.mRun, jccvt.listener2);
		assertSame(activity, jccvt.listener3);
		// A finished item query must answer the engine with jcOnPurchase(2, 0).
		activity.librarySetting.listener.lguIABonItemQueryComplete();
		assertEquals("jcOnPurchase:2,0", last("jccvt"));
	}

	@Test
	public void pauseAndResumeReachTheEngine() {
		// setup runs create through resume; pause and resume are then forwarded to the runner, as
		// seen in the jcrun tag.
		ActivityController<Soul2L> controller = Robolectric.buildActivity(Soul2L.class).setup();
		controller.pause();
		assertEquals("onPause", last("jcrun"));
		controller.resume();
		assertEquals("onResume", last("jcrun"));
	}

	@Test
	public void backKeyPausesAndShowsTheExitList() {
		Soul2L activity = launch();
		// Menu is not consumed. Back is, and it pauses the engine and shows a two-item list whose
		// first item, No, resumes it.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_MENU, null));
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, null));
		assertEquals("onPause", last("jcrun"));
		ShadowAlertDialog exit = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(Arrays.asList("아니오.", "예,종료합니다."), Arrays.asList(exit.getItems()));
		exit.clickOnItem(0);
		assertEquals("onResume", last("jcrun"));
	}

	@Test
	public void pushQuestionRegistersTheTokenWithEns() throws Exception {
		Soul2L activity = launch();
		// Accepting the push question shows a progress dialog and starts the REGISTER service at
		// the gsf package with SENDER_ID.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		Intent request = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
		assertEquals("com.google.android.gsf", request.getPackage());
		assertEquals(C2DMManager.SENDER_ID, request.getStringExtra("sender"));

		// Once the progress closes, ENS output must already show the token kept under device-1/4,
		// and decided must be 1.
		registration("registration_id", "token-1");
		await(() -> !progress.isShowing());
		assertTrue(ensLog().contains("/registerToken 200 token device-1/4 = token-1"));
		assertEquals(1, decided(activity));
	}

	@Test
	public void pushQuestionReturnsAfterEnsFailsAndNotAfterDecline() throws Exception {
		ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network, the push question is never shown.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		launch();
		assertEquals(0, ShadowDialog.getShownDialogs().size());
		shadowOf(connectivity).setActiveNetworkInfo(network);

		// An unused port makes the token request fail with a connection error. The progress still
		// closes and decided stays 0, so the question comes back.
		System.setProperty("ens.server", "http://localhost:" + freePort());
		Soul2L activity = launch();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		Dialog progress = ShadowDialog.getLatestDialog();
		registration("registration_id", "token-2");
		await(() -> !progress.isShowing());
		assertEquals(0, decided(activity));

		launch();
		// Declining stores 2, and the next launch then shows no dialog at all.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, decided(activity));
		int shown = ShadowDialog.getShownDialogs().size();
		launch();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void pushErrorsOfferLoginRetryAndStoreTheState() {
		Soul2L activity = launch();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// Takes the first REGISTER intent so that the retry's intent is next at the check below.
		shadowOf(app).getNextStartedService();
		Dialog progress = ShadowDialog.getLatestDialog();
		// ACCOUNT_MISSING closes the progress and offers a login dialog naming a Google account;
		// accepting it opens sync settings for result, and any result, even a cancel, registers
		// again.
		registration("error", "ACCOUNT_MISSING");
		assertFalse(progress.isShowing());
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(login).getMessage().toString().contains("구글 계정"));
		click(login, DialogInterface.BUTTON_POSITIVE);
		Intent sync = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_SYNC_SETTINGS, sync.getAction());
		shadowOf(activity).receiveResult(sync, Soul2L.RESULT_CANCELED, null);
		assertEquals("com.google.android.c2dm.intent.REGISTER", shadowOf(app).getNextStartedService().getAction());

		Dialog retry = ShadowDialog.getLatestDialog();
		// Any other error closes the retry's progress and stores 0; a later unregistered answer
		// stores 2.
		registration("error", "SERVICE_NOT_AVAILABLE");
		assertFalse(retry.isShowing());
		assertEquals(0, decided(activity));
		registration("unregistered", "com.fenreren.soulsaver2l");
		assertEquals(2, decided(activity));
	}

	@Test
	public void purchaseAnswersTheEngineAndLogsAPaidOneOnce() throws Exception {
		Soul2L activity = launch();
		// Per these assertions, jcOnPurchase type 1 answers a purchase with result 2 when unpaid,
		// 1 when paid and 3 when there is no network.
		jccvt.listener1.userPurchase("heart100", 1000);
		idle();
		assertEquals("jcOnPurchase:1,2", last("jccvt"));

		activity.setPaid(true);
		jccvt.listener1.userPurchase("heart300", 3000);
		idle();
		assertEquals("jcOnPurchase:1,1", last("jccvt"));
		// Completion is reported here on top of the paid purchase, yet the ENS tag must show
		// pcode:heart300 only once.
		activity.librarySetting.listener.lguIABonItemPurchaseComplete();
		// Advances the main looper clock by a second, so work delayed by up to that long runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		await(() -> "Success".equals(last("PurchaseLog")));
		String log = ensLog();
		assertTrue(log.contains("pcode=heart300"));
		assertTrue(log.contains("udid=device-1") && log.contains("appId=4") && log.contains("version=1.0.0"));
		assertEquals(1, ShadowLog.getLogsForTag("ENS").stream().filter(item -> item.msg.equals("pcode:heart300")).count());

		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		jccvt.listener1.userPurchase("heart500", 5000);
		idle();
		assertEquals("jcOnPurchase:1,3", last("jccvt"));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("네트워크"));
	}

	@Test
	public void purchaseLogFailsWithNoServerAndRefusalReachesTheDelegate() throws Exception {
		launch();
		// sendPurchaseLog now meets an unused port, so the PurchaseLog tag must end with Fail.
		System.setProperty("ens.server", "http://localhost:" + freePort());
		jccvt.listener1.sendPurchaseLog("device-1", "mdn", 4, "heart100");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		await(() -> "Fail".equals(last("PurchaseLog")));

		System.setProperty("ens.server", ensUrl);
		// A one-slot array, since the anonymous delegate can only write through a final reference.
		final byte[][] refused = new byte[1][];
		// An empty pcode makes EnsServer answer 400, and its body must arrive through the
		// body-carrying requestFailed.
		ServerConnection.getInstance().enqueueRequest(new ENSRequestPurchaseLog("device-1", "mdn", 4, "1.0.0", "", new ENSRequest.Delegate() {
			public void requestCompleted(ENSRequest req) {}
			public void requestFailed(ENSRequest req, Throwable throwable) {}
			public void requestFailed(ENSRequest req, Throwable throwable, byte[] result) {
				refused[0] = result;
			}
		}));
		await(() -> refused[0] != null);
		assertEquals("missing field: pcode", new String(refused[0]));
	}

	@Test
	public void billingResultsReachTheEngineOrShowTheirToast() {
		OnClientListener listener = launch().librarySetting.listener;
		// The whole query toasts "value : " plus one "pid : name" line per product, so an empty
		// list gives the prefix alone.
		listener.lguIABonWholeQuery(Collections.<ProductItemInfo>emptyList());
		assertEquals("value : ", ShadowToast.getTextOfLatestToast());
		List<ProductItemInfo> products = Arrays.asList(new ProductItemInfo("p1", "Heart", "20121231"), new ProductItemInfo("p2", "Soul", "20130101"));
		listener.lguIABonWholeQuery(products);
		assertEquals("value : p1 : Heart\np2 : Soul\n", ShadowToast.getTextOfLatestToast());
		listener.lguIABonItemUseQuery(new UseItemInfo("p1", "Heart", 3));
		assertEquals("value : ID :p1\nNAME: Heart\nCOUNT: 3", ShadowToast.getTextOfLatestToast());
		// The end date is read as yyyyMMdd: 20121231 gives year 2012, month 12, day 31.
		listener.lguIABonItemAuthInfo(products.get(0));
		assertEquals("[endDate]\nyear : 2012\nmonth : 12\nday : 31", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void kakaolinkHandsTheMessageToKakaoTalkAndResumes() {
		Soul2L activity = launch();
		// openKakaolink must start an activity for result; its intent is fed to KakaoLinkActivity
		// to check the URI built from the extras.
		jccvt.listener3.openKakaolink();
		idle();
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		KakaoLinkActivity kakao = Robolectric.buildActivity(KakaoLinkActivity.class, intent).create().get();
		Uri link = shadowOf(kakao).getNextStartedActivity().getData();
		assertEquals("kakaolink", link.getScheme());
		assertTrue(link.getQueryParameter("msg").contains("소울세이버2"));
		assertEquals("http://store.example/game/game_store.php", link.getQueryParameter("url"));
		assertEquals("com.fenreren.soulsaver2l", link.getQueryParameter("appid"));
		assertEquals("1.0.0", link.getQueryParameter("appver"));
		assertEquals("Soul2L", link.getQueryParameter("appname"));
		assertTrue(kakao.isFinishing());

		// Clears the onResume logged at launch, so the next check sees only the one caused by the
		// returned result.
		ShadowLog.clear();
		shadowOf(activity).receiveResult(intent, Soul2L.RESULT_CANCELED, null);
		assertEquals("onResume", last("jcrun"));
	}

	@Test
	public void storeFeedbackAsksOnAHigherIndexUntilGiven() {
		Soul2L activity = launch();
		// With 2 stored, index 3 asks. After the decline, asking again at 3 shows nothing, so the
		// count stays at shown + 1.
		activity.getSharedPreferences(Soul2L.CONFIG_FEEDBACK, Context.MODE_PRIVATE).edit().putInt("index", 2).commit();
		int shown = ShadowDialog.getShownDialogs().size();
		jccvt.listener3.openStoreFeedback(3);
		idle();
		assertEquals("onPause", last("jcrun"));
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals("onResume", last("jcrun"));
		jccvt.listener3.openStoreFeedback(3);
		idle();
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());

		jccvt.listener3.openStoreFeedback(4);
		idle();
		// Accepting at 4 without the U+ Store installed gives a not-found alert and leaves
		// feedback false.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		AlertDialog missing = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("U+스토어를 찾지 못했습니다.", shadowOf(missing).getMessage().toString());
		click(missing, DialogInterface.BUTTON_POSITIVE);
		assertFalse(feedback(activity));

		// Installs android.lgt.appstore. Accepting at 5 then starts its Store activity with
		// COLLAB_ACTION, reports jcOnFeedback(1) and stores feedback true.
		PackageInfo store = new PackageInfo();
		store.packageName = "android.lgt.appstore";
		store.applicationInfo = new ApplicationInfo();
		store.applicationInfo.packageName = store.packageName;
		shadowOf(app.getPackageManager()).installPackage(store);
		jccvt.listener3.openStoreFeedback(5);
		idle();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		Intent page = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("android.lgt.appstore.Store", page.getComponent().getClassName());
		assertEquals("COLLAB_ACTION", page.getAction());
		assertEquals("PID=APP_ID_PLACEHOLDER", page.getStringExtra("payload"));
		assertEquals("jcOnFeedback:1", last("jccvt"));
		assertTrue(feedback(activity));
	}

	private Soul2L launch() {
		return Robolectric.buildActivity(Soul2L.class).setup().get();
	}

	/**
	 * Robolectric delivers the broadcast on the main looper, so idle makes the receivers run
	 * before this returns.
	 */
	private void registration(String name, String value) {
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra(name, value));
		idle();
	}

	private static int decided(Context context) {
		// -1 when nothing is stored; the tests expect 1 after a registered token, 0 after a
		// failure, and 2 after a decline or deregistration.
		return context.getSharedPreferences(Soul2L.CONFIG_PUSH, Context.MODE_PRIVATE).getInt("decided", -1);
	}

	private static boolean feedback(Context context) {
		return context.getSharedPreferences(Soul2L.CONFIG_FEEDBACK, Context.MODE_PRIVATE).getBoolean("feedback", false);
	}

	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String last(String tag) {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
		return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
	}

	private static String ensLog() {
		try {
			return Files.readString(ensOut);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	private static int freePort() throws IOException {
		// Binding port 0 lets the system pick a free port, which is released when the socket
		// closes; tests also use it as a port nobody listens on.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Runs the main looper until the condition holds, for answers that come from another thread. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// Up to 500 rounds of 20 ms, about 10 s, each idling the main looper so that answers
		// posted from the worker thread run.
		for(int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}
}
