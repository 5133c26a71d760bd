/*
 * Runs the game as a full-screen activity that extends the in-app purchase library, points the
 * jccvt listeners at itself and at mRun, and shows mRun's GL view. The overridden entry points for
 * purchase, share, store feedback and purchase logging post their work to mHandler, so dialogs and
 * activities start on the UI thread. A purchase keeps its device and product data in iapData until
 * the library reports completion, when a purchase log is queued on ServerConnection, or until an
 * error or cancel clears it. Push opt-in state lives in the CONFIG_PUSH preferences under
 * "decided", and the rating prompt's state lives in CONFIG_FEEDBACK. The exit and feedback dialogs
 * are bracketed by dlgPause and dlgResume so the game stays paused while they are shown.
 */
package com.fenreren.soulsaver2l;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.fenreren.network.ENSRequest;
import com.fenreren.network.ENSRequestPurchaseLog;
import com.fenreren.network.ENSRequestRegisterToken;
import com.fenreren.network.ServerConnection;
import com.fenreren.utils.UIThread;
import com.fenreren.utils.Utilities;
import com.feelingk.lguiab.LguIAPLib;
import com.feelingk.lguiab.vo.IAPLibSetting;
import com.feelingk.lguiab.vo.ProductItemInfo;
import com.feelingk.lguiab.vo.UseItemInfo;
import com.jc.jccvt;
import com.jc.jcrun;

import dalvik.system.VMRuntime;

import java.util.List;

/**
 * Both purchase-library client and jccvt listener; results flow back to the game through jccvt
 * static calls.
 */
public class Soul2L extends LguIAPLib implements jccvt.Event1Listener, jccvt.Event3Listener {
	/**
	 * Sent as appId with both the purchase log and the push token registration.
	 */
	public static final int FENREREN_APP_ID = 4;
	/**
	 * Key "decided" holds 0 while the push question is still open, 1 once registered, and 2 once
	 * declined or deregistered.
	 */
	public static final String CONFIG_PUSH = "PUSHNOTI_L_v0";
	/**
	 * Key "index" keeps the last index passed to openStoreFeedback; key "feedback" becomes true
	 * once the store page was opened.
	 */
	public static final String CONFIG_FEEDBACK = "FEEDBACK_L_v0";
	/**
	 * Request codes for startActivityForResult; onActivityResult resumes the game for store and
	 * share results and retries push registration for the account result.
	 */
	public static final int ACTIVITY_CODE_KAKAOLINK = 100;
	public static final int ACTIVITY_CODE_STORE = 101;
	public static final int ACTIVITY_CODE_GOOGLE_ACCOUNT = 102;
	
    /**
     * Set to null in onDestroy, so no code may touch it after destruction.
     */
    public jcrun mRun = new jcrun();

    /**
     * True while a dialog holds the game paused; onResume reads it to pause mRun again at once.
     */
    private boolean mDialog = false;
    
	/**
	 * Built in onCreate and handed to LguIAPLibInit and again to every purchase dialog.
	 */
	private IAPLibSetting setting = null;// have to configure
	//먹통들, 임시 bp서버
	private String mTestBpIP = null;
	private String mTestBpPort = "0";
	private String mTestBpUri = null;
	private String mTestBpData = null;
	
	//true : 테스트 서버, false: 상용
	private boolean serverType = true;
	//앱아이디(고객이 부여한다.)
	private static final String APPID = "APP_ID_PLACEHOLDER";
	/**
	 * Created with the activity on the main thread; every posted Runnable in this class therefore
	 * runs on the UI thread.
	 */
	private Handler mHandler = new Handler();
	

    /**
     * Purchase-ending callbacks clear iapData, so a finished or failed purchase can never produce
     * a later log.
     */
    private OnClientListener mClientListener = new OnClientListener() {

		@Override
		public boolean lguIABonItemQueryComplete() {
			Log.d("jc_purchase", "onItemQueryComplete");
			// A finished item query reports (2, 0) to the game and returns true.
			jccvt.jcOnPurchase(2, 0);
			return true;
		} 
		
		
		@Override
		public void lguIABonItemPurchaseComplete() {
			Log.d("jc_purchase", "onItemPurchaseComplete");
	    	// Reports (1, 1), then logs the purchase captured by userPurchase; clearing iapData
	    	// afterwards keeps a repeated completion from logging twice.
	    	jccvt.jcOnPurchase(1, 1);
	    	if(iapData!=null) {
		    	sendPurchaseLog(iapData.udid, iapData.mdn, iapData.appId, iapData.pcode);
		    	iapData = null;
	    	}
		}

		@Override
		public void lguIABonError(int callBackFuncId, int onErrorCode) {
			// Errors and a dialog click both report (1, 2); a cancel and an offline purchase
			// attempt report (1, 3).
			Log.v("jc", "j:lguIABonError:" + callBackFuncId + "," + onErrorCode);
			iapData = null;
			jccvt.jcOnPurchase(1, 2);
		}

		@Override
		public void lguIABonWholeQuery(List<ProductItemInfo> productList) {
			Log.v("jc", "j:lguIABonWholeQuery:" + productList);
	        String strOut = "value : ";
	        
	        // Appends one "pid : name" line per product; an empty list leaves only "value : " in
	        // the toast.
	        for(ProductItemInfo productItem : productList) {
	        	strOut += productItem.getPid() + " : " + productItem.getProductName() + "\n";
	        }
	        
	        Toast toast = Toast.makeText(Soul2L.this, strOut, Toast.LENGTH_SHORT);
	        toast.show();
		}

		@Override
		public void lguIABonItemUseQuery(UseItemInfo useItem) {
			Log.v("jc", "j:lguIABonItemUseQuery:" + useItem);
			String strOut = "value : ";
			strOut += "ID :" +useItem.getPid() +"\n"+"NAME: "+useItem.getProductName()+"\n"+"COUNT: "+ useItem.getCnt();
			
	        Toast toast = Toast.makeText(Soul2L.this, strOut, Toast.LENGTH_SHORT);
	        toast.show();
		}

		@Override
		public void lguIABonItemAuthInfo(ProductItemInfo productItem) {
			Log.v("jc", "j:lguIABonItemAuthInfo:" + productItem);
			
			String strOut = "[endDate]\n";
			// Needs an end date of at least 8 characters: characters 0–4 become the year, 4–6 the
			// month and 6–8 the day; a shorter string throws StringIndexOutOfBoundsException.
			strOut += "year : " + productItem.getEndDate().substring(0, 4) +"\n"+ "month : "+productItem.getEndDate().substring(4, 6) +"\n"+"day : "+productItem.getEndDate().substring(6, 8);
			
			Toast toast = Toast.makeText(Soul2L.this, strOut, Toast.LENGTH_SHORT);
			toast.show();
		}

		@Override
		public void lguIABonDlgPurchaseCancel() {
			Log.v("jc", "j:lguIABonDlgPurchaseCancel");
			iapData = null;
			jccvt.jcOnPurchase(1, 3);
		}

		@Override
		public void lguIABonDlgClick() {
			Log.v("jc", "j:lguIABonDlgClick");
			iapData = null;
			jccvt.jcOnPurchase(1, 2);
		}
    	
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Log.d("jc", "J:onCreate1");
        VMRuntime.getRuntime().setTargetHeapUtilization(0.7f);
        
        // Must run before setContentView further down, or Android throws when the window feature
        // is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // 이 앱에서는 화면이 켜져 있어야 한다.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // 소프트 키보드가 뜨면 입력창이 보이도록 화면을 이동시킨다.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        
	    
  		// UIThread receives the same handler, so other code can post to the UI thread as well.
  		UIThread.initializeHandler(mHandler);

	    // 화면 사이즈 얻기 (jcrun객체 생성후 화면사이즈를 저장합니다)
        jccvt.nDeviceWidth = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        jccvt.nDeviceHeight = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getHeight();

        // setting is kept in a field because lguIABpopPurchaseDlg needs it again for each
        // purchase.
        setting = new IAPLibSetting(this, APPID, mTestBpIP, mTestBpPort, serverType, mClientListener);// have to configure
        LguIAPLibInit(setting);
        
        // Listeners are wired before mRun gets its context and its view goes on screen.
        jccvt.setListener1(this);
        jccvt.setListener2(mRun);
        jccvt.setListener3(this);

        mRun.setContext(this);
        setContentView(mRun.mGLView);
        
        mRun.knlGetSystemProperty("UNIQUEID");
        
        // The push question (dialog 100) appears only while "decided" is 0 and the network check
        // returns at least 2, so it repeats on each launch until the player accepts or declines.
        int decided = getSharedPreferences(CONFIG_PUSH, MODE_PRIVATE).getInt("decided", 0);
		if(decided==0) {
			//푸시 질문 다이얼로그
			//GCM 등록
			//팝업 계속띄우기
			if(Utilities.checkNetworkAccessibility(false, this)>=2)
				showDialog(100);
		}

    }
    
    protected void onStart() {
        super.onStart();
        Log.d("jc", "J:onStart");
    }
    
    protected void onRestart() {
        super.onRestart();
        Log.d("jc", "J:onRestart");
    }   
    
    protected void onResume() {
    	// mRun resumes before super.onResume; if a dialog is still open (mDialog true), onPause
    	// follows straight away so the game stays paused under it.
    	mRun.onResume();
        super.onResume();
        Log.d("jc", "J:onResume");
        
        // dialog가 start한 경우에만 onPause 발생
        if(mDialog == true)
        	onPause();
    }
  
    protected void onPause() {
        super.onPause();
        Log.d("jc", "J:onPause");
    	
    	// mRun pauses after the framework pause, then the UI thread blocks for 100 ms.
    	mRun.onPause();

    	try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    }

    protected void onDestroy() {
        super.onDestroy();
        Log.d("jc", "J:onDestroy");

        // mRun is destroyed and dropped, then finish and System.exit(0) end the process, so the
        // next launch starts in a fresh process.
        mRun.onDestroy();
        mRun = null;
        try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        
        finish();
        System.gc();
        System.exit(0);
    }
    
	/**
	 * Setting the flag before pausing keeps any resume during the dialog from letting the game
	 * run.
	 */
	private void dlgPause() {
		mDialog = true;
		onPause();
	}
	
	/**
	 * Clearing the flag first keeps onResume from pausing mRun again.
	 */
	private void dlgResume() {
		mDialog = false;
		onResume();
	}

	/**
	 * Exit path from the back-key dialog: pauses mRun, then runs onDestroy, which ends the
	 * process.
	 */
	private void dlgExit() {
		onPause();
		onDestroy();
	}
	
	@Override
	public void userPurchase(final String pid, final int amount) {
		
		mHandler.post(new Runnable()
		{
			public void run()
			{
				if(Utilities.checkNetworkAccessibility(true, Soul2L.this)>=2) {
					iapData= new IAPData(Utilities.getUDID(Soul2L.this), Utilities.getEncryptedMDN(Soul2L.this),Soul2L.FENREREN_APP_ID, pid);
					
					lguIABpopPurchaseDlg(Soul2L.this, APPID, pid, mTestBpUri, mTestBpData, setting);
				}else {
					iapData = null;
					jccvt.jcOnPurchase(1, 3);
				}
			}
		});
	        
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
    	AlertDialog.Builder mbuilder;
    	DialogInterface.OnClickListener oclistener;
    	
        switch(id) {
        case 100:
  	        mbuilder = new AlertDialog.Builder(this)
  	        .setTitle("알림")
  	        .setMessage("[소울세이버2]\n새소식에 대한 알림을 받으시겠습니까?")
  	        .setOnKeyListener(new DialogInterface.OnKeyListener() {
  				
  				// Consuming every key, together with setCancelable(false), means only the buttons
  				// can close the dialog.
  				@Override
  				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
  					return true;
  				}
  			})
  	        .setCancelable(false);
  	        oclistener = new DialogInterface.OnClickListener() {
  					
  					public void onClick(DialogInterface dialog, int which) {
						// "Yes" starts registration; "decided" is then written by the C2DM
						// delegate callbacks, not here.
						registerPushNotification();
  						dialog.dismiss();
  					}
  	        };
  	        mbuilder.setPositiveButton("예", oclistener);
  	        mbuilder.setNegativeButton("다시보지 않기", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Storing 2 makes the check in onCreate skip the question on later launches.
					SharedPreferences pref = getSharedPreferences(CONFIG_PUSH, MODE_PRIVATE);
					SharedPreferences.Editor edit = pref.edit();
					edit.putInt("decided", 2);
					edit.commit();
				}
			});
  	        
          return mbuilder.create();
        case 0:
  	        mbuilder = new AlertDialog.Builder(this)
  	        .setTitle("구매성공")
  	        .setMessage("구매해 주셔서 감사합니다")
  	        .setOnKeyListener(new DialogInterface.OnKeyListener() {
  				
  				@Override
  				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
  					return true;
  				}
  			})
  	        .setCancelable(false);
  	        oclistener = new DialogInterface.OnClickListener() {
  					
  					public void onClick(DialogInterface dialog, int which) {
  						
  						dialog.dismiss();
  					}
  	        };
  	        mbuilder.setPositiveButton("확인", oclistener);
 	        
  	        return mbuilder.create();
        default:
        	return null;
    	}

	}
	
	/**
	 * Back shows a non-cancelable exit list: item 0 dismisses and resumes the game, item 1 exits
	 * the process; returning true consumes the back key, while other keys return false.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode==KeyEvent.KEYCODE_BACK) {
		    
			dlgPause();
			
			
		        String[] items = { "아니오.", "예,종료합니다." };
		               
		        AlertDialog.Builder builder = new AlertDialog.Builder(this);
            
		        AlertDialog dlg = builder.setIcon(R.drawable.icon)
		                                 .setTitle("종료하시겠습니까?")
		                                 .setOnKeyListener(new DialogInterface.OnKeyListener() {
											
											@Override
											public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
												return true;
											}
										})
		                                 .setCancelable(false)
		                                 .setItems(items, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		               
		                	switch(which) {
		                	case 0:
		                		dialog.dismiss();
		                		dlgResume();
		                		break;
		                	case 1:
				    			dlgExit();
		                		break;
		                	}
		                }
		            })
		           .create();
		        
		        dlg.show();
		        
				return true;
		}
			

		return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Store and share results clear the dialog flag and resume mRun; the account result tries
		// push registration again.
		switch(requestCode) {
		case ACTIVITY_CODE_STORE:
			dlgResume();
			break;
		case ACTIVITY_CODE_KAKAOLINK:
			dlgResume();
			break;
		case ACTIVITY_CODE_GOOGLE_ACCOUNT:
			registerPushNotification();
			break;
		}
	}

	@Override
	public void openKakaolink() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				sOpenKakaolink(Soul2L.this);
			}
		});
	}

	/**
	 * Starts KakaoLinkActivity with the app name from resources, a fixed package id, message, link
	 * and versionName, falling back to "0.0.0" when the package lookup fails; the result returns
	 * as ACTIVITY_CODE_KAKAOLINK.
	 */
	public static void sOpenKakaolink(Soul2L activity) {

		String message = "2012년 RPG의 역사를 새로이 쓸 대작 감성 RPG 소울세이버2가 출시되었습니다.";
		String link = "http://store.example/game/game_store.php";
		String packageName = "com.fenreren.soulsaver2l";
		
		String version = "0.0.0";
		try {
			version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {}
		
		String appName = activity.getString(R.string.app_name);

		Intent intent = new Intent(activity, KakaoLinkActivity.class);
		intent.putExtra("appName", appName);
		intent.putExtra("appId", packageName);
		intent.putExtra("msg", message);
		intent.putExtra("link", link);
		intent.putExtra("version", version);
		
		activity.startActivityForResult(intent, ACTIVITY_CODE_KAKAOLINK);
	}

	@Override
	public void openStoreFeedback(final int index) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				SharedPreferences pref = getSharedPreferences(CONFIG_FEEDBACK, MODE_PRIVATE);

				// The new index is stored before the check, so each index prompts at most once:
				// stored 2 and index 3 prompts, a second call with 3 does not.
				int preIndex = pref.getInt("index", 0);
				boolean feedback = pref.getBoolean("feedback", false);
				
				SharedPreferences.Editor edit = pref.edit();
				edit.putInt("index", index);
				edit.commit();
				
				if(preIndex<index && !feedback) {
					dlgPause();
					AlertDialog.Builder builder = new AlertDialog.Builder(Soul2L.this);
					builder.setTitle(R.string.app_name).setIcon(R.drawable.icon)
						   .setMessage("소울세이버2를 평가해 주세요.\n평가해 주신 분들에게는 300하트를 선물로 드립니다.")
						   .setCancelable(false)
						   .setPositiveButton("확인", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									// Only an opened store page sets "feedback" and reports
									// jcOnFeedback(1); the game is resumed later when the store
									// result reaches onActivityResult.
									if(sOpenStoreFeedback(Soul2L.this, index)) {
										jccvt.jcOnFeedback(1);
										SharedPreferences pref = getSharedPreferences(Soul2L.CONFIG_FEEDBACK, MODE_PRIVATE);
										SharedPreferences.Editor edit = pref.edit();
										edit.putBoolean("feedback", true);
										edit.commit();
									}
								}
							})
							.setNegativeButton("취소", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Cancel leaves "feedback" false, so a later, higher index
									// prompts again.
									dlgResume();
									dialog.dismiss();
								}
							});
					builder.show();	
				}
			}
		});
	}

	/**
	 * Returns false after showing a notice whose button resumes the game when the store package is
	 * absent; otherwise opens the store page for APPID and returns true.
	 */
	public static boolean sOpenStoreFeedback(final Soul2L activity, final int index) {
		if(!Soul2L.doesExistStore()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.app_name).setIcon(R.drawable.icon)
				   .setMessage("U+스토어를 찾지 못했습니다.")
				   .setCancelable(false)
				   .setPositiveButton("확인", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							activity.dlgResume();
							dialog.dismiss();
						}
					});
			builder.show();	
			return false;
		}
		else
		{
			Soul2L.openStoreAppPage(Soul2L.APPID, activity);
			
			return true;
		}
	}
	/**
	 * Any installed package whose name contains "android.lgt.appstore" counts; the application
	 * singleton supplies the PackageManager, so no activity is needed.
	 */
	public static boolean doesExistStore() {
		
		PackageManager pm = Soul2LApplication.sharedApplication().getPackageManager();
		List<ApplicationInfo> appList = pm.getInstalledApplications(0);
		int nSize= appList.size();
		
		for(int i=0; i<nSize; i++) {
			ApplicationInfo app = appList.get(i);
			if(app.packageName.indexOf("android.lgt.appstore")!=-1)
				return true;
		}
		return false;
	}
	/**
	 * Targets the store component by explicit class name, with action COLLAB_ACTION and payload
	 * "PID=" plus pid; the result returns as ACTIVITY_CODE_STORE.
	 */
	public static void openStoreAppPage(String pid, Activity activity) {

        Intent intent = new Intent();

        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        intent.setClassName("android.lgt.appstore", "android.lgt.appstore.Store");

        intent.setAction("COLLAB_ACTION");

        intent.putExtra("payload", "PID=" + pid);

        activity.startActivityForResult(intent, Soul2L.ACTIVITY_CODE_STORE);

	}
	@Override
	public void sendPurchaseLog(final String udid, final String mdn, final int appId, final String pcode) {
		// Waits 1000 ms, reads versionName ("0.0.0" on lookup failure) and queues the log;
		// LogCallback only writes the outcome to Log.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Log.v("ENS", "udid:" + udid);
				Log.v("ENS", "mdn:" + mdn);
				Log.v("ENS", "appId:" + appId);
				Log.v("ENS", "pcode:" + pcode);
				String version = "0.0.0";
				try {
					version = Soul2L.this.getPackageManager().getPackageInfo(Soul2L.this.getPackageName(), 0).versionName;
				} catch (PackageManager.NameNotFoundException e) {}
		    	ServerConnection.getInstance().enqueueRequest(new ENSRequestPurchaseLog(udid, mdn, appId, version, pcode, new LogCallback()));
			}
		}, 1000);
	}
	private ProgressDialog c2dmProgress;
	/**
	 * Registration sets "decided" to 1 and sends the token to the server, leaving the progress
	 * dialog for SetTokenCallback to close; deregistration sets 2; an error resets 0 so the
	 * question returns on the next launch.
	 */
	private C2DMManager.C2DMRegisterDelegate c2dmRegisterDelegate = new C2DMManager.C2DMRegisterDelegate() {
		@Override
		public void onRegister(boolean success, String reg) {
			SharedPreferences pref = getSharedPreferences(CONFIG_PUSH, MODE_PRIVATE);
			SharedPreferences.Editor edit = pref.edit();
			edit.putInt("decided", 1);
			edit.commit();

			String version = "0.0.0";
			try {
				version = Soul2L.this.getPackageManager().getPackageInfo(Soul2L.this.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {}
			Log.v("C2DM" , "Register:" + reg);
			// The token request carries UDID, encrypted MDN, app id, version and the registration
			// id.
			ServerConnection.getInstance().enqueueRequest(new ENSRequestRegisterToken(Utilities.getUDID(Soul2L.this), Utilities.getEncryptedMDN(Soul2L.this), FENREREN_APP_ID, version, reg, new SetTokenCallback()));
		}
		
		@Override
		public void onDeregister(boolean success) {
			SharedPreferences pref = getSharedPreferences(CONFIG_PUSH, MODE_PRIVATE);
			SharedPreferences.Editor edit = pref.edit();
			edit.putInt("decided", 2);
			edit.commit();
			if(c2dmProgress!=null) {
				c2dmProgress.dismiss();
				c2dmProgress = null;
			}
		}
		@Override
		public void onError(int error) {
			SharedPreferences pref = getSharedPreferences(CONFIG_PUSH, MODE_PRIVATE);
			SharedPreferences.Editor edit = pref.edit();
			edit.putInt("decided", 0);
			edit.commit();

			Log.v("C2DM" , "Register error:" + error);
			if(c2dmProgress!=null) {
				c2dmProgress.dismiss();
				c2dmProgress = null;
			}
			// On ERROR_ACCOUNT_MISSING the user is sent to sync settings. The result comes back as
			// ACTIVITY_CODE_GOOGLE_ACCOUNT, and onActivityResult retries registration.
			if(error==C2DMManager.ERROR_ACCOUNT_MISSING) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Soul2L.this);
				builder.setTitle(R.string.app_name).setIcon(R.drawable.icon)
					   .setMessage("알림 메시지를 받기 위해서, 구글 계정 로그인이 필요합니다.\n지금 로그인 하시겠습니까?")
					   .setCancelable(false)
					   .setPositiveButton("확인", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								Intent intent = new Intent(android.provider.Settings.ACTION_SYNC_SETTINGS);
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								Soul2L.this.startActivityForResult(intent, ACTIVITY_CODE_GOOGLE_ACCOUNT);
							}
					   })
					   .setNegativeButton("취소", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
					   });
				builder.show();
			}
		}
	};
	/**
	 * Shows an indeterminate, non-cancelable progress dialog, which stays until a delegate or
	 * token callback dismisses it.
	 */
	public void registerPushNotification(){
		c2dmProgress = ProgressDialog.show(this, "등록", "서비스에 등록 중입니다. 잠시만 기다려 주세요.", true, false);
		C2DMManager.sharedInstance().register(c2dmRegisterDelegate, this);
	}
	/**
	 * Server answer for the token: success confirms "decided" as 1, failure resets it to 0 so the
	 * player is asked again; both close the progress dialog.
	 */
	private class SetTokenCallback implements ENSRequest.Delegate {
		@Override
		public void requestCompleted(ENSRequest req) {
			Log.v("SetToken" , "Success");
			SharedPreferences pref = getSharedPreferences(CONFIG_PUSH, MODE_PRIVATE);
			SharedPreferences.Editor edit = pref.edit();
			edit.putInt("decided", 1);
			edit.commit();
			if(c2dmProgress!=null) {
				c2dmProgress.dismiss();
				c2dmProgress = null;
			}
		}
		@Override
		public void requestFailed(ENSRequest req, Throwable throwable) {
			Log.v("SetToken" , "Fail");
			SharedPreferences pref = getSharedPreferences(CONFIG_PUSH, MODE_PRIVATE);
			SharedPreferences.Editor edit = pref.edit();
			edit.putInt("decided", 0);
			edit.commit();
			if(c2dmProgress!=null) {
				c2dmProgress.dismiss();
				c2dmProgress = null;
			}
		}

		@Override
		public void requestFailed(ENSRequest req, Throwable throwable, byte[] result) {
			// The byte-array variant ignores the response body and takes the plain failure path.
			requestFailed(req, throwable);
		}
	}
	private class LogCallback implements ENSRequest.Delegate {
		@Override
		public void requestCompleted(ENSRequest req) {
			Log.v("PurchaseLog" , "Success");
		}

		@Override
		public void requestFailed(ENSRequest req, Throwable throwable) {
			Log.v("PurchaseLog" , "Fail");
		}

		@Override
		public void requestFailed(ENSRequest req, Throwable throwable, byte[] result) {
			requestFailed(req, throwable);
		}
	}
	/**
	 * Snapshot of one pending purchase, kept until the library reports how it ended.
	 */
	private class IAPData {
		String udid;
		String mdn;
		int appId;
		String pcode;
		IAPData(String udid, String mdn, int appId, String pcode) {
			this.udid = udid;
			this.mdn = mdn;
			this.appId = appId;
			this.pcode = pcode;
		}
	}
	/**
	 * One pending purchase at a time: a new userPurchase replaces any earlier data before the
	 * library reports.
	 */
	private IAPData iapData = null;
}
