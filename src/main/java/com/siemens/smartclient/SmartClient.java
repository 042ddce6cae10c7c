/*
 * Shows the stored, encrypted connection profiles in a list and runs the app's startup sequence.
 * That sequence is a splash screen, then a rooted-device warning, the terms of use, setting or
 * entering the app password, and finally a startup alert. It launches the editor, settings, info
 * and viewer activities, and on each returned result reloads mConnections from the database under
 * the current key. The key lives in mEncryptionKey and is copied into the static
 * EncryptedConnectionBean.ENCRYPTION_KEY before every reload. AutoDetectTask scans the local Wi-Fi
 * subnet for hosts accepting TCP on port 5900. While CHECK_CON is on, checkConnectionsRunnable
 * reposts itself every 2 s to probe the visible profiles and color their LED icons.
 */
package com.siemens.smartclient;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.siemens.db.EncodeDecodeAES;
import com.siemens.db.EncryptionSeed;
import com.siemens.db.PRNGFixes;
import com.siemens.info.InfoListActivity;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class SmartClient extends Activity {

	/**
	 * Names of entries in the default shared preferences; they are public so other classes can
	 * read and write the same entries, and initProperties and onActivityResult read the booleans
	 * from them.
	 */
	public static final String DID_ADD_DEMO_PROFILE = "DID_ADD_DEMO_PROFILE";
	public static final String ALERT_ON_APP_START = "ALERT_ON_APP_START";
	public static final String ALERT_BEFORE_CONNECT = "ALERT_BEFORE_CONNECT";
	public static final String VERSION_CODE = "VERSION_CODE";
	public static final String BACKGROUND_AS_FOREGROUND = "BACKGROUND_AS_FOREGROUND";
	public static final String SHOW_SAVE_ALERT_AGAIN = "SHOW_SAVE_ALERT_AGAIN";
	public static final String SHOW_ACCEPT_TERMOFUSE = "SHOW_ACCEPT_TERMOFUSE";
	public static final String ENCRYPTION_KEY_INITIALIZED = "ENCRYPTION_KEY_INITIALIZED";
	public static final String FOREGROUND_IDLE_TIMEOUT = "FOREGROUND_IDLE_TIMEOUT";
	public static final String CHECK_CON = "CHECK_CON";
	/**
	 * Set to this in initProperties and used as the Context for intents built inside anonymous
	 * listeners, where this would be the listener.
	 */
	private SmartClient mActivity;
	private ListView mConnectionList;
	/**
	 * Backing list handed to ConnectionAdapter; fillList refills this same instance, and
	 * CheckConnectionsTask takes a snapshot of it when constructed.
	 */
	private ArrayList<EncryptedConnectionBean> mConnections;
	/**
	 * Profile the last click, edit or activity result worked on; gotoEditConnectionActivity,
	 * canvasStart and vnc read it after a click handler sets it.
	 */
	private EncryptedConnectionBean mConnectionRecord;
	private VncDatabase mDatabase;
	private ConnectionAdapter mAdapter = null;
	private Button mFakeButtonAdd;
	private Button mFakeButtonAutoDetect;
	private Button mFakeButtonEditMode;
	private FrameLayout mFakeButtonEditModeFrame;
	private static final String EDIT_MODE = "EDIT_MODE";
	/**
	 * Null in normal mode and the EDIT_MODE string while edit mode is on;
	 * ConnectionAdapter.getView shows each row's duplicate and delete buttons only in edit mode.
	 */
	private Object mActionMode = null;
	private Button mButtonSettings;
	private Button mButtonInfo;
	private Dialog mSplashDialog;
	/**
	 * True only until the first onStart, so the splash screen and the PRNG fix run once per
	 * activity instance even though onStart runs on every return to the foreground.
	 */
	private boolean mShowSplash = true;
	private Dialog mTermsOfUseDialog;

	public Dialog getTermsOfUseDialog() {
		return mTermsOfUseDialog;
	}

	public AlertDialog getSetPasswordDialog() {
		return mSetPasswordDialog;
	}

	public Dialog getMisUseDialog() {
		return mMisUseDialog;
	}

	public AlertDialog getLoginDialog() {
		return mLoginDialog;
	}

	public boolean getSetPasswordPageShow() {
		return mSetPasswordPageShow;
	}

	public AlertDialog getAlertBeforeConnect() {
		return mAlertBeforeConnect;
	}

	public AlertDialog getRootedDetectionDialog() {
		return mRootedDetectionDialog;
	}

	public AlertDialog getEnterPasswordDialog() {
		return mEnterPasswordDialog;
	}

	/**
	 * Same object as this, kept so anonymous classes can pass the activity as a Context.
	 */
	private final Context context = this;
	private boolean showSaveAlertAgain;
	private boolean showTermofUse;
	private boolean alertOnAppStart;
	private boolean alertBeforeConnect;
	private boolean mLiteVersion;
	private boolean mSavePassword = false;
	/**
	 * Key derived from the app password by EncryptionSeed; passed to child activities as an intent
	 * extra and copied into the static bean key before each list reload.
	 */
	private byte[] mEncryptionKey = null;
	/**
	 * Request codes that onActivityResult switches on. The settings button and the menu key also
	 * launch with EDIT_CONNECTION, so an OK result from settings takes the EDIT_CONNECTION branch.
	 */
	private static final int EDIT_CONNECTION = 1;
	private static final int ADD_CONNECTION = 2;
	private static final int VNC_ACTIVITY = 3;
	/**
	 * onStart applies PRNGFixes only when SDK_INT is at most this value.
	 */
	private static final int ANDROID_API_VERSION_PRNG_FIX = 18;
	private static final int SET_PASSWORD_ACTIVITY = 4;
	private static final int LOGIN_PASSWORD_ACTIVITY = 5;
	/**
	 * Empty string when findAppPassword could derive the key without a password; otherwise it
	 * comes from the set-password or login result or from a password-change broadcast.
	 */
	private String mAppPassword = null;
	private String mNewAppPassword = null;
	/**
	 * Set just before a child activity is launched, so the next onRestart treats the return as
	 * coming from inside the app and skips the login check.
	 */
	private boolean mIsOtherActivityStarted = false;
	private boolean mIsAppInitialized = true;
	/**
	 * Cleared after a set-password or login result so the onRestart that follows does not prompt
	 * again; onRestart sets it back to true at its end.
	 */
	private boolean mShowLoginDialog = false;
	private boolean mSetPasswordPageShow = false;
	/**
	 * Set from the viewer's result extra and consumed by the next onRestart, which then asks for
	 * login when the app password is not empty.
	 */
	private boolean mConnAutoDisconnectNotifier = false;
	private AlertDialog mLoginDialog = null;
	private AlertDialog mEnterPasswordDialog = null;
	private AlertDialog mSetPasswordDialog = null;
	private Dialog mMisUseDialog = null;
	private AlertDialog mAlertBeforeConnect = null;
	private AlertDialog mRootedDetectionDialog = null;
	/**
	 * Number of 256-address blocks of ipsToScan still to scan; findHosts counts it down by one per
	 * block.
	 */
	private int mCurrentSubnetScanned;
	/**
	 * Counts the 64-host batches submitted for the current block; it is reset after each block and
	 * only logged.
	 */
	private int mScannedServerCount;
	private boolean mCheckCon;
	/**
	 * Created on the UI thread in initProperties; runs checkConnectionsRunnable and the LED
	 * updates posted by setConnectionLED.
	 */
	private Handler mCheckConnectionsHandler;
	/**
	 * Socket of the status probe in progress; the item click handler closes it so a pending
	 * connect ends before a profile is opened.
	 */
	private Socket mCheckConnectionsSocket;
	/**
	 * Latest status task; it is cancelled before a profile is opened and whenever the probe loop
	 * is restarted.
	 */
	private static AsyncTask<Integer, Void, Void> mCheckConnectionsTask;

	/**
	 * Handles the local broadcast carrying a new app password. onChangePassword re-encrypts every
	 * profile and swaps in the new key first, so the static key copied next is already the new
	 * one.
	 */
	private BroadcastReceiver mPasswordChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mNewAppPassword = intent.getStringExtra("android.androidVNC.appPASSWORD");
			onChangePassword();
			EncryptedConnectionBean.ENCRYPTION_KEY = mEncryptionKey;
			EncryptedConnectionBean.fillList(mDatabase.getReadableDatabase(),
					mConnections);
		}
	};

	/**
	 * Sets up the list screen. initProperties must run before the listeners are attached, because
	 * they use the handler and the connection list it creates. The row listeners must exist before
	 * any adapter's getView runs; the adapter itself is only built later, in invalidateListView or
	 * onActivityResult.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_connection_list);

		// Lifts the StrictMode thread limits above API 9, so network and disk calls made on the UI
		// thread are allowed, such as the address lookups in AutoDetectTask.onPreExecute.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		initProperties();
		getViews();
		setInfoButtonListener();
		setSettingsButtonListener();
		setAutoDetectListener();
		setAddButtonListener();
		setEditButtonListener();

		// long clicks on the list are consumed
		mConnectionList.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				return true;
			}
		});

		setClickOnConnectionItem();
		setClickOnDeleteConnectionItem();
		setClickOnDuplicateConnection();

		// Posted so it runs once the list view has been attached; the first status probe then
		// starts 2 s later, and only when CHECK_CON was set.
		mConnectionList.post(new Runnable() {
			public void run() {
				if (mCheckCon)
					mCheckConnectionsHandler.postDelayed(checkConnectionsRunnable, 2000);
			}
		});

		// Registered for the lifetime of the activity; onDestroy unregisters it.
		LocalBroadcastManager.getInstance(this).registerReceiver(mPasswordChangeReceiver,
				new IntentFilter("android.androidVNC.appPASSWORD"));
	}

	/**
	 * Opens the info screen with the current app password; the flag keeps the following onRestart
	 * from asking for login.
	 */
	private void setInfoButtonListener() {
		mButtonInfo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mIsOtherActivityStarted = true;
				Intent intent = new Intent(mActivity, InfoListActivity.class);
				intent.putExtra("android.androidVNC.appPASSWORD", mAppPassword);
				startActivity(intent);
			}
		});
	}

	/**
	 * Stops the status loop before opening settings. The result arrives as EDIT_CONNECTION, where
	 * onActivityResult re-reads the preferences settings may have changed and rebuilds the adapter
	 * with or without LEDs.
	 */
	private void setSettingsButtonListener() {
		mButtonSettings.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mIsOtherActivityStarted = true;
				mCheckConnectionsHandler.removeCallbacks(checkConnectionsRunnable);
				Intent intent = new Intent(mActivity, SettingsActivity.class);
				intent.putExtra("android.androidVNC.appPASSWORD", mAppPassword);

				startActivityForResult(intent, EDIT_CONNECTION);
			}
		});
	}

	/**
	 * The lite build only shows an alert here; otherwise each click starts a fresh scan task.
	 */
	private void setAutoDetectListener() {
		mFakeButtonAutoDetect.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mLiteVersion)
					showLiteVersionAlert(true);
				else
					new AutoDetectTask().execute();
			}
		});
	}

	/**
	 * The lite build refuses to add a profile once the list holds any entry. Otherwise it opens
	 * the editor with the auto-detect flag off and the key, and the new profile returns as
	 * ADD_CONNECTION.
	 */
	private void setAddButtonListener() {
		mFakeButtonAdd.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (mLiteVersion && mAdapter.getCount() > 0)
					showLiteVersionAlert(false);
				else {
					mIsOtherActivityStarted = true;
					mCheckConnectionsHandler
							.removeCallbacks(checkConnectionsRunnable);
					Intent intent = new Intent(mActivity, EditConnectionActivity.class);
					intent.putExtra("android.androidVNC.autoDetectFlag", false);
					intent.putExtra("android.androidVNC.appPASSWORD",
							mAppPassword);
					intent.putExtra("android.androidVNC.encryptionKey",
							mEncryptionKey);
					startActivityForResult(intent, ADD_CONNECTION);
				}
			}
		});
	}

	/**
	 * Toggles edit mode and highlights the button frame; notifyDataSetChanged reruns getView for
	 * the visible rows, which shows or hides their action buttons.
	 */
	private void setEditButtonListener() {
		mFakeButtonEditMode.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mActionMode == null) {
					mActionMode = EDIT_MODE;
					mFakeButtonEditModeFrame.setBackgroundColor(Color
							.parseColor("#0F54BA"));
				}
				else {
					mActionMode = null;
					mFakeButtonEditModeFrame.setBackgroundColor(Color.TRANSPARENT);
				}
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Shared listener that ConnectionAdapter.getView attaches to every row.
	 */
	private OnClickListener onClickConnectionItem;

	private void setClickOnConnectionItem() {
		onClickConnectionItem = new OnClickListener() {
			// Stops the status loop, the running status task and any open probe socket before
			// opening or editing a profile, so no probe runs during the connection. The row is
			// found from the clicked view's position in the list.
			public void onClick(View v) {
				mCheckConnectionsHandler.removeCallbacks(checkConnectionsRunnable);
				if (mCheckConnectionsTask != null)
					mCheckConnectionsTask.cancel(true);

				try {
					if (mCheckConnectionsSocket != null)
						mCheckConnectionsSocket.close();
				} catch (IOException e) {
					Log.i("Exception", "Socket did not close");
					e.printStackTrace();
				}

				int itemPosition = mConnectionList.getPositionForView(v);

				mConnectionRecord = (EncryptedConnectionBean) mConnectionList.getItemAtPosition(itemPosition);
				if (mActionMode != null && mActionMode.equals(EDIT_MODE))
					gotoEditConnectionActivity();
				else
					canvasStart();
			}
		};
	}

	public OnClickListener onDeleteConnectionItem;

	/**
	 * Deletes at once with no confirmation, removing the profile from both the in-memory list and
	 * the database before redrawing.
	 */
	private void setClickOnDeleteConnectionItem() {
		onDeleteConnectionItem = new OnClickListener() {

			public void onClick(View v) {
				int itemPosition = mConnectionList.getPositionForView(v);
				mConnectionRecord = (EncryptedConnectionBean) mConnectionList.getItemAtPosition(itemPosition);
				mConnections.remove(mConnectionRecord);
				mConnectionRecord.deleteDatabase(mDatabase
						.getWritableDatabase());
				mAdapter.notifyDataSetChanged();
				mConnectionList.invalidateViews();
				Utils.openToast(getResources().getString(R.string.profile_deleted_toast), context);
			}
		};
	}

	public OnClickListener onDuplicateConnectionItem;

	/**
	 * Subject to the same lite limit as the add button. The copy is written to the database and
	 * mConnections is refilled from it before the list is redrawn.
	 */
	private void setClickOnDuplicateConnection() {
		onDuplicateConnectionItem = new OnClickListener() {
			public void onClick(View v) {
				if (mLiteVersion && mAdapter.getCount() > 0) {
					showLiteVersionAlert(false);
				} else {
					int itemPosition = mConnectionList.getPositionForView(v);
					mConnectionRecord = (EncryptedConnectionBean) mConnectionList
							.getItemAtPosition(itemPosition);

					// the copy keeps the IV of the original connection
					EncryptedConnectionBean newConnectionRecord = new EncryptedConnectionBean(mEncryptionKey, mConnectionRecord.getIV());
					newConnectionRecord.copyFrom(mConnectionRecord);

					mConnections.add(newConnectionRecord);
					newConnectionRecord.insertDatabase(mDatabase
							.getWritableDatabase());
					EncryptedConnectionBean.fillList(mDatabase
							.getReadableDatabase(), mConnections);
					mAdapter.notifyDataSetChanged();
					mConnectionList.invalidateViews();

					Utils.openToast(getResources().getString(R.string.profile_copied_toast), context);
				}
			}
		};
	}

	/**
	 * Reads the startup flags once. ALERT_ON_APP_START, SHOW_SAVE_ALERT_AGAIN,
	 * SHOW_ACCEPT_TERMOFUSE and ALERT_BEFORE_CONNECT default to true when absent, and CHECK_CON
	 * defaults to false.
	 */
	private void initProperties() {
		mActivity = this;
		mDatabase = new VncDatabase(this);
		mConnections = new ArrayList<EncryptedConnectionBean>();
		// The lite build is detected by whether a bool resource named "liteversion" exists (a
		// nonzero identifier), not by its value.
		mLiteVersion = getResources().getIdentifier("liteversion", "bool", getPackageName()) != 0;

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		alertOnAppStart = settings.getBoolean(ALERT_ON_APP_START, true);
		showSaveAlertAgain = settings.getBoolean(SHOW_SAVE_ALERT_AGAIN, true);
		showTermofUse = settings.getBoolean(SHOW_ACCEPT_TERMOFUSE, true);
		alertBeforeConnect = settings.getBoolean(ALERT_BEFORE_CONNECT, true);
		mCheckCon = settings.getBoolean(CHECK_CON, false);
		mCheckConnectionsHandler = new Handler();
	}

	private void getViews() {
		mConnectionList = (ListView) findViewById(R.id.connectionListView);
		mFakeButtonEditMode = (Button) findViewById(R.id.fakeButtonEditMode);
		mFakeButtonEditModeFrame = (FrameLayout) findViewById(R.id.fakeButtonEditModeFrame);
		mFakeButtonAdd = (Button) findViewById(R.id.fakeButtonAdd);
		mFakeButtonAutoDetect = (Button) findViewById(R.id.buttonAutoDetect);
		mButtonSettings = (Button) findViewById(R.id.buttonSettings);
		mButtonInfo = (Button) findViewById(R.id.buttonInfo);
	}

	/**
	 * Sends the selected profile's values with the password and key; the edited values come back
	 * as EDIT_CONNECTION and update the database.
	 */
	private void gotoEditConnectionActivity() {
		mIsOtherActivityStarted = true;
		Intent intent = new Intent(mActivity, EditConnectionActivity.class);
		ContentValues cv = mConnectionRecord.getValues();
		intent.putExtra("android.androidVNC.appPASSWORD", mAppPassword);
		intent.putExtra("android.androidVNC.encryptionKey", mEncryptionKey);
		intent.putExtra("android.androidVNC.CONNECTION", cv);
		startActivityForResult(intent, EDIT_CONNECTION);
	}

	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mPasswordChangeReceiver);
	}

	/**
	 * On a return to the foreground with a known password, the key is derived again, the list is
	 * reloaded and the status loop restarts after 1 s. Login prompts are considered only when
	 * mShowLoginDialog is true and an app password has been set up.
	 */
	protected void onRestart() {
		super.onRestart();
		SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
		if(mAppPassword != null){
			mEncryptionKey = EncryptionSeed.getEncryptionKey(mAppPassword, context);

			EncryptedConnectionBean.ENCRYPTION_KEY = mEncryptionKey;
			EncryptedConnectionBean.fillList(mDatabase.getReadableDatabase(),
					mConnections);
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
				mConnectionList.invalidateViews();
			}
			if(mCheckCon)
				mCheckConnectionsHandler.postDelayed(checkConnectionsRunnable, 1000);
		}
		// On a return from outside the app, a login is asked for only when the empty password no
		// longer yields a key. On a return from one of this activity's own children, the flag is
		// just cleared.
		boolean isAppPasswordSet = settings
				.getBoolean(ENCRYPTION_KEY_INITIALIZED, false);
		if (mShowLoginDialog && isAppPasswordSet) {
			if (!mIsOtherActivityStarted) {
				byte[] encryptionKey = EncryptionSeed.getEncryptionKey("", context);
				if (encryptionKey == null) {
					Utils.openLoginPasswordDialog(context);
				}
			} else {
				mIsOtherActivityStarted = false;
			}

			// after an automatic disconnect, ask for login unless the app password is empty
			if (mConnAutoDisconnectNotifier) {
				if (mAppPassword.compareTo("") != 0)
					Utils.openLoginPasswordDialog(context);
				mConnAutoDisconnectNotifier = false;
			}
			if (!Utils.isLoginDone) {
				Utils.openLoginPasswordDialog(context);
			}
		}
		mShowLoginDialog = true;
	}

	/**
	 * Stops the status loop while the screen is hidden; onRestart or invalidateListView starts it
	 * again.
	 */
	protected void onStop() {
		mCheckConnectionsHandler.removeCallbacks(checkConnectionsRunnable);
		super.onStop();
	}

	/**
	 * Runs for every result, cancelled ones too. It re-reads preferences that settings may change
	 * and rebuilds the adapter with the LED or no-LED row layout to match CHECK_CON. Profile
	 * changes are applied only on RESULT_OK.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		showSaveAlertAgain = settings.getBoolean(SHOW_SAVE_ALERT_AGAIN, true);
		alertBeforeConnect = settings.getBoolean(ALERT_BEFORE_CONNECT, true);
		mCheckCon = settings.getBoolean(CHECK_CON, false);
		
		if (mCheckCon) {
			mAdapter = new ConnectionAdapter(this, R.layout.connection_item, mConnections);
		} else {
			mAdapter = new ConnectionAdapter(this, R.layout.connection_item_without_led, mConnections);
		}
		mConnectionList.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
		mConnectionList.invalidateViews();

		if (resultCode == Activity.RESULT_OK) {
			// Every OK result is expected to carry a CONNECTION parcel in its extras, read here
			// before the switch.
			mConnectionRecord = new EncryptedConnectionBean(mEncryptionKey);
			ContentValues cv = (ContentValues) data.getExtras().getParcelable("android.androidVNC.CONNECTION");

			switch (requestCode) {
			case EDIT_CONNECTION:
				mConnectionRecord.copyFrom(cv);
				mConnectionRecord.updateDatabase(mDatabase
						.getWritableDatabase());
				break;
			// The added record is put into the list here, but the list is refilled from the
			// database after the switch anyway.
			case ADD_CONNECTION:
				mConnectionRecord.copyFrom(cv);
				mConnectionRecord.insertDatabase(mDatabase
						.getWritableDatabase());
				mConnections.add(mConnectionRecord);
				break;
			case VNC_ACTIVITY:
				mConnAutoDisconnectNotifier = data
						.getBooleanExtra(
								"android.androidVNC.autoDisconnectNotifier",
								false);
				break;
			// A new app password comes back from the set-password screen; the key is derived from
			// it, the login prompt is suppressed for the next restart, and the startup alert may
			// follow.
			case SET_PASSWORD_ACTIVITY:
				mAppPassword = data.getExtras().getString("android.androidVNC.appPASSWORD");
				mEncryptionKey = EncryptionSeed.getEncryptionKey(mAppPassword, context);
				mIsOtherActivityStarted = false;
				mShowLoginDialog = false;
				showAppDialogs();
				break;
			// The login screen can ask to close the app; otherwise it returns the password to
			// derive the key from.
			case LOGIN_PASSWORD_ACTIVITY:
				mIsOtherActivityStarted = false;
				mShowLoginDialog = false;
				if (data.getExtras().getBoolean("android.androidVNC.closeApplication")) {
					finish();
				} else {
					mAppPassword = data.getExtras().getString("android.androidVNC.appPASSWORD");
					mEncryptionKey = EncryptionSeed.getEncryptionKey(mAppPassword, context);
					showAppDialogs();
				}
			default:
				break;
			}

			// After any OK result the static key is refreshed and the list is reloaded, so every
			// case above ends with the same redraw.
			EncryptedConnectionBean.ENCRYPTION_KEY = mEncryptionKey;
			EncryptedConnectionBean.fillList(mDatabase.getReadableDatabase(),
					mConnections);
			mAdapter.notifyDataSetChanged();
			mConnectionList.invalidateViews();
		}
	}

	/**
	 * Back first leaves edit mode; only a second press reaches the default behaviour.
	 */
	public void onBackPressed() {
		if (mActionMode != null && mActionMode.equals(EDIT_MODE)) {
			mActionMode = null;
			mFakeButtonEditModeFrame.setBackgroundColor(Color.TRANSPARENT);
			mAdapter.notifyDataSetChanged();
		} else
			super.onBackPressed();
	}

	/**
	 * A new splash dialog is built on every start, but it is shown only on the first start, and
	 * removeSplashScreen later releases it.
	 */
	public void onStart() {
		super.onStart();
		mSplashDialog = new Dialog(this, R.style.splashScreen);
		mSplashDialog.setContentView(R.layout.splashscreen);
		mSplashDialog.setCancelable(false);
		if (mShowSplash) {
			if (android.os.Build.VERSION.SDK_INT <= ANDROID_API_VERSION_PRNG_FIX)
				PRNGFixes.apply();
			mShowSplash = false;
			showSplashScreen();
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Runs 3 s after the splash is shown. It then starts the startup chain: the rooted warning if
	 * the device is rooted, otherwise the terms of use if they are not yet accepted, otherwise the
	 * password check. mSetPasswordPageShow is exposed through getSetPasswordPageShow.
	 */
	protected void removeSplashScreen() {
		if (mSplashDialog != null) {
			ImageView iv = (ImageView) mSplashDialog.findViewById(R.id.imageView1);
			// Clears the splash image before dismissing the dialog so the view holds no bitmap
			// once the dialog is dropped.
			iv.setImageBitmap(null);
			mSplashDialog.dismiss();
			mSplashDialog = null;
			// the set password page is shown while no encryption key has been initialized
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			boolean isAppPasswordSet = settings
					.getBoolean(ENCRYPTION_KEY_INITIALIZED, false);
			if (!isAppPasswordSet)
				mSetPasswordPageShow = true;

			if (RootedDevice.isDeviceRooted()) {
				openDeviceIsRootedAlert();
			} else {
				if (showTermofUse) {
					showTermOfUseOnAppStart();
				} else {
					findAppPassword();
				}
			}
		}
	}

	/**
	 * The delayed removal runs on the UI thread through a handler created here.
	 */
	protected void showSplashScreen() {
		mSplashDialog.show();
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				removeSplashScreen();
			}
		}, 3000);
	}

	/**
	 * The chosen password comes back as SET_PASSWORD_ACTIVITY in onActivityResult.
	 */
	protected void showSetPasswordScreen() {
		mIsOtherActivityStarted = true;
		Intent intent = new Intent(mActivity, SetPasswordActivity.class);
		startActivityForResult(intent, SET_PASSWORD_ACTIVITY);
	}

	/**
	 * The result comes back as LOGIN_PASSWORD_ACTIVITY and either closes the app or supplies the
	 * password.
	 */
	protected void showLoginScreen() {
		mIsOtherActivityStarted = true;
		Intent intent = new Intent(mActivity, LoginActivity.class);
		startActivityForResult(intent, LOGIN_PASSWORD_ACTIVITY);
	}

	/**
	 * When Android reports low memory the user is asked first; only "yes" connects, and declining
	 * does nothing.
	 */
	private void canvasStart() {
		if (mConnectionRecord != null) {
			ActivityManager.MemoryInfo info = Utils.getMemoryInfo(this);
			if (info.lowMemory) {
				Utils.showYesNoPrompt(this, "Continue?",
						"Android reports low system memory.\n"
								+ "Continue with VNC connection?",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								vnc();
							}
						}, null);
			} else {
				vnc();
			}
		}
	}

	/**
	 * A profile with an empty stored password goes through the password dialog. Otherwise the
	 * stored values are sent with savePASSWORD true, shown the gestures alert first when it is
	 * enabled, then launched as VNC_ACTIVITY.
	 */
	private void vnc() {
		Intent intent = new Intent(this, VncCanvasActivity.class);
		ContentValues cv = mConnectionRecord.getValues();
		String pwValue = cv.getAsString("PASSWORD");
		intent.putExtra("android.androidVNC.encryptionKey", mEncryptionKey);
		intent.putExtra("android.androidVNC.appPASSWORD", mAppPassword);
		if (pwValue.length() == 0) {
			showLatePwInput(intent, cv);
		} else {
			intent.putExtra("android.androidVNC.CONNECTION", cv);
			mSavePassword = true;
			intent.putExtra("android.androidVNC.savePASSWORD", mSavePassword);
			if (alertBeforeConnect) {
				alertBeforeConnect(intent);
			} else {
				mIsOtherActivityStarted = true;
				startActivityForResult(intent, VNC_ACTIVITY);
			}
		}
	}

	/**
	 * The menu key opens settings exactly as the settings button does, including stopping the
	 * status loop.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent evt) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			mIsOtherActivityStarted = true;
			mCheckConnectionsHandler.removeCallbacks(checkConnectionsRunnable);
			Intent intent = new Intent(mActivity, SettingsActivity.class);
			intent.putExtra("android.androidVNC.appPASSWORD", mAppPassword);

			startActivityForResult(intent, EDIT_CONNECTION);
			return true;
		} else {
			return super.onKeyDown(keyCode, evt);
		}
	}

	/**
	 * Scans the device's Wi-Fi subnet for hosts that answer on TCP port 5900 and lists them in a
	 * dialog. onPreExecute reads the address, broadcast and mask on the UI thread and refuses
	 * masks narrower than /16. doInBackground builds the address list, submits it block by block
	 * to a 16-thread pool, then waits for the pool to end. Each hit reaches the UI through
	 * publishProgress; cancelFlag and the dialog buttons stop the pool.
	 */
	public class AutoDetectTask extends AsyncTask<Void, String, Void> {
		LinearLayout titleLilay;
		AlertDialog dialog;
		ProgressBar progressIndicator;
		/**
		 * Set by any user action that stops the scan; probes and endAutoDetect read it to shut the
		 * pool down.
		 */
		boolean cancelFlag = false;
		AutoDetectAdapter adapter;
		/**
		 * Addresses found open; onProgressUpdate appends to it on the UI thread, and the same list
		 * object is the dialog adapter's data.
		 */
		ArrayList<String> availableSmSv = new ArrayList<String>();
		ExecutorService mExService;
		private Object lockObject;
		List<String> ipsToScan = new ArrayList<String>();
		/**
		 * False while the negative button means stop, true once it has been relabelled refresh.
		 */
		boolean searchStopped = false;
		String[] deviceIp;
		String[] subnetMask;
		String deviceIpRaw;
		String broadCastIP;
		int size = 0;
		
		final int classCNetwork = 1;
		final int classBNetwork = 2;
		/**
		 * Addresses per block: one value of the last octet.
		 */
		final int subNetMaskOctetLimit = 256;
		// Number of threads that will search in parallel
		final int numberOfThreadForAutoDetect = 16 ;
		// Number of host per thread
		final int numberOfHostSearchedAtATime = 64;
		// Wait time after one subnet is searched.
		final int threadWaitTimeAfterSearchingOneNetwork = 3000 ;

		@Override
		protected void onPreExecute() {
			// All batch and probe runnables share this pool; shutdownNow on it is how every stop
			// path ends the scan.
			mExService = Executors.newFixedThreadPool(numberOfThreadForAutoDetect);
			lockObject = new Object();
			deviceIpRaw = getDeviceIp();
			deviceIp = getDeviceIp().split("[.]");
			try {
				broadCastIP = getBroadCastIP();
				subnetMask = getSubnetMask().split("[.]");

			} catch (UnknownHostException e1) {
				e1.printStackTrace();
			} catch (SocketException e) {
				e.printStackTrace();
			}

			if (deviceIpRaw.equals("0.0.0.0")) {
				Toast.makeText(context,R.string.auto_detect_no_wlan, Toast.LENGTH_SHORT).show();
				cancel(true);
			} else if (!subnetMask[0].equals("255")) {
				// for class A network with more subnet where 1st octet of subnet mask is not 255
				showNoNetworkPropertiesAlert();
				cancel(true);
			} else if (!subnetMask[1].equals("255")){
				//  for class B network with more subnet where 2nd octet of subnet mask is not 255
				showNoNetworkPropertiesAlert();
				cancel(true);
			}	else {
				dialog = showAutoDetectDialog();
				Toast.makeText(context, R.string.auto_detect_alert, Toast.LENGTH_LONG)
				.show();
			}
		}

		/**
		 * The wait ends only once the pool has terminated, which happens after a stop path calls
		 * shutdownNow, or after one hour.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			getAllTheHostInTheNetwork();
			findHosts();
			try {
				mExService.awaitTermination(1, TimeUnit.HOURS);
			} catch (InterruptedException e) {
				endAutoDetect();
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... params) {
			availableSmSv.add(params[0]);
			adapter.notifyDataSetChanged();
		}

		/**
		 * Called only if the task was not cancelled; it hides the spinner and relabels the
		 * negative button to refresh.
		 */
		@Override
		protected void onPostExecute(Void result) {
			adapter.notifyDataSetChanged();
			progressIndicator.setVisibility(View.INVISIBLE);
			titleLilay.removeView(progressIndicator);
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText(R.string.auto_detect_dialog_button_refresh);
			searchStopped = !searchStopped; 
		}

		/**
		 * Fills ipsToScan in blocks of 256. Example: mask octet 252 and broadcast third octet 7
		 * give count = 7 - (255 - 252) = 4, so third octets 4 to 7 are listed; that is 4 × 256 =
		 * 1024 addresses and 4 blocks. With a 255.255.255.x mask, the device's first three octets
		 * are combined with last octets 0 to 255, giving one block.
		 */
		private void getAllTheHostInTheNetwork() {
			progressIndicator.setVisibility(View.VISIBLE);

			size = classCNetwork;

			String[] broadcastIPTemp = broadCastIP.split("[.]");
			int subnet3rdOctet = Integer.parseInt(subnetMask[2]);
			int count = 0;
			if (subnet3rdOctet != 255) {
				// Code for subnet mask 255.255.x.x
				int broadCastIP3rdOctet = Integer.parseInt(broadcastIPTemp[2]);
				count = broadCastIP3rdOctet - (255 - subnet3rdOctet);
				int limit = broadCastIP3rdOctet ;
				size = classBNetwork;
				for (; count <= limit; count++) {
					for(int j=0;j< subNetMaskOctetLimit ;j++){
						ipsToScan.add(new String(	deviceIp[0] + "."
								+ deviceIp[1]  + "." + count + "." + j));
					}
				}
			} else {
				// Code for subnet mask 255.255.255.x (class C)
				int limit = subNetMaskOctetLimit;
				for (; count < limit; count++) {
					ipsToScan.add(new String(	deviceIp[0] + "."
							+ deviceIp[1]  + "." + deviceIp[2] + "." + count));
				}
			}
			Log.d("Auto-Detect","Hosts to scan = " + ipsToScan.size());
			mCurrentSubnetScanned = ipsToScan.size() / subNetMaskOctetLimit;

			Log.d("Auto-Detect","Number of iteration to scan all hosts = "	+ mCurrentSubnetScanned);
		}

		/**
		 * Scans one block, then recurses for the next. The start index is size - remaining × 256;
		 * with 1024 addresses, remaining 4 starts at 0 and remaining 3 starts at 256. Each block
		 * is split into four 64-host batches; a timed wait of up to 3 s on lockObject follows
		 * before the count drops.
		 */
		private void findHosts() {
			// Scan the next section of 256 hosts
			int hostSearchIndex = ipsToScan.size()- (mCurrentSubnetScanned * subNetMaskOctetLimit);
			int hostSearchLimit = hostSearchIndex+subNetMaskOctetLimit;
			Log.d("Auto-Detect","Searching from =   " + hostSearchIndex
					+ " to = " + hostSearchLimit);
			for (int i = hostSearchIndex; i < hostSearchLimit; i += numberOfHostSearchedAtATime) {
				mScannedServerCount++;
				Log.d("Auto-Detect","Alpha one =   " + i
						+ " to = " + (i + numberOfHostSearchedAtATime));
				mExService.execute(findHostsRunnable(i, i + numberOfHostSearchedAtATime));
			}
			try {
				synchronized (lockObject) {

					lockObject.wait(threadWaitTimeAfterSearchingOneNetwork);
					Log.d("Auto-Detect","mScannedServerCount=  " + mScannedServerCount);
					mScannedServerCount = 0;
					Log.d("Auto-Detect","Done for this section  "	+ mCurrentSubnetScanned);
					mCurrentSubnetScanned--;
					if (mCurrentSubnetScanned >= 1) {
						findHosts();
					} 
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				endAutoDetect();
			}
		}

		/**
		 * Batch runnable that submits one probe per address in [start, end) to the same pool. It
		 * stops submitting once the pool is shut down, since the pool would reject new work after
		 * that.
		 */
		private Runnable findHostsRunnable(int startIndex, int endIndex) {
			final int startIndexTemp = startIndex;
			final int endIndexTemp = endIndex;

			return new Runnable() {
				public void run() {
					int hostSearchIndex = startIndexTemp;
					while (hostSearchIndex<endIndexTemp) {
						if (!mExService.isShutdown()) {
							mExService.execute(probeHostRunnable(hostSearchIndex));
							hostSearchIndex++;
						} else
							break;
					}
					endAutoDetect();
				}
			};
		}

		/**
		 * The address is fixed when the runnable is built. If a stop was requested, the probe
		 * shuts the pool down instead of probing. Otherwise an address counts as found only when
		 * it answers isReachable within 500 ms and then accepts a TCP connect on port 5900 within
		 * 1000 ms.
		 */
		private Runnable probeHostRunnable(int hostIndex) {
			final String ipAddress = ipsToScan.get(hostIndex);
			return new Runnable() {
				public void run() {
					if (cancelFlag) {
						// Shutdown if user pressed cancel
						if (!mExService.isShutdown())
							mExService.shutdownNow();
						if (!isCancelled()) {
							SmartClient.AutoDetectTask.this.cancel(true);
						}
					} else {

						try {
							Log.d("Auto-Detect","Scanned host ip =  " + ipAddress);
							if (InetAddress.getByName(ipAddress).isReachable(500)) {
								Socket socket = new Socket();
								socket.connect(new InetSocketAddress(ipAddress, 5900), 1000);
								if (socket.isConnected()) {
									publishProgress(ipAddress);
								}
								socket.close();
							}
						} catch (UnknownHostException e) {
							e.printStackTrace();
							endAutoDetect();
						} catch (IOException e) {
							e.printStackTrace();
							endAutoDetect();
						}
					}
				}
			};
		}

		@Override
		protected void onCancelled(Void result) {
			super.onCancelled(result);
		}

		/**
		 * Builds the scan dialog, with a title row holding the spinner and a list of found
		 * addresses. Example: a visible window 1000 px high gives a list of 500 px with a minimum
		 * height of 800 px. The positive button stops the scan, restarts the status loop and
		 * closes the dialog. The dialog cannot be cancelled by back or outside touches.
		 */
		private AlertDialog showAutoDetectDialog() {
			titleLilay = new LinearLayout(context);
			titleLilay.setOrientation(LinearLayout.HORIZONTAL);
			titleLilay.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			titleLilay.setGravity(Gravity.CENTER);

			TextView title = new TextView(context);
			title.setText(R.string.auto_detect_dialog_title);
			title.setPadding(10, 10, 10, 10);
			title.setGravity(Gravity.CENTER);
			title.setTextSize(20);

			progressIndicator = new ProgressBar(context, null,
					android.R.attr.progressBarStyle);

			titleLilay.addView(title);
			titleLilay.addView(progressIndicator);

			LinearLayout lilay = new LinearLayout(context);
			lilay.setOrientation(LinearLayout.VERTICAL);
			lilay.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

			ListView lv = new ListView(context);
			Rect displayRectangle = new Rect();
			Window window = SmartClient.this.getWindow();
			window.getDecorView().	getWindowVisibleDisplayFrame(displayRectangle);
			lv.setLayoutParams(	new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
															displayRectangle.height() / 2, 3f));
			lv.setMinimumHeight(displayRectangle.height()
					- (displayRectangle.height() / 5));

			lv.setClickable(true);
			lv.setFocusable(true);

			adapter = new AutoDetectAdapter(context, availableSmSv);
			lv.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			lilay.addView(lv);

			AlertDialog autoDetectDialog = new AlertDialog.Builder(context)
					.setCancelable(false)
					.setCustomTitle(titleLilay)
					.setView(lilay)
					.setPositiveButton(R.string.auto_detect_dialog_button_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,	int which) {
									cancelFlag = true;
									cancel(true);
									mExService.shutdownNow();
									readLEDStatus();
									dialog.dismiss();
									dialog.cancel();
								}
							}
					)
					.setNegativeButton(R.string.auto_detect_dialog_button_abort, null)
					.create();

			// The negative button's listener is replaced once the dialog is shown, so pressing it
			// no longer closes the dialog. The first press stops the scan and relabels the button
			// to refresh; the next press closes the dialog and starts a new task.
			autoDetectDialog.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public void onShow(final DialogInterface dialog) {
							Button b = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
							b.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									cancelFlag = true;

									// stop is pressed
									if (!searchStopped) {
										titleLilay.removeView(progressIndicator);
										cancel(true);
										mExService.shutdownNow();
										readLEDStatus();
										adapter.notifyDataSetChanged();
										
										((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).setText(R.string.auto_detect_dialog_button_refresh);
										searchStopped = !searchStopped;
									} else {
										// refresh is pressed
										dialog.dismiss();
										dialog.cancel();
										new AutoDetectTask().execute();
									}
								}
							});
						}
					}
			);

			autoDetectDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					endAutoDetect();
				}
			});

			autoDetectDialog.show();
			return autoDetectDialog;
		}

		/**
		 * Exact string match of the address against every stored profile; this drives the
		 * already-exists label in the scan list.
		 */
		private boolean conWithIpAlreadyExists(String ip) {
			for (EncryptedConnectionBean connection : mConnections) {
			    if (connection.getAddress() != null && connection.getAddress().equals(ip)) {
			    	return true;
			    }
			}
			return false;
		}

		/**
		 * Cancels any running status task and reschedules the loop 2 s out; removeCallbacks first
		 * keeps only one pending run.
		 */
		private void readLEDStatus() {
			if (mCheckConnectionsTask != null)
				mCheckConnectionsTask.cancel(true);
			mCheckConnectionsHandler.removeCallbacks(checkConnectionsRunnable);
			mCheckConnectionsHandler.postDelayed(checkConnectionsRunnable, 2000);
		}

		/**
		 * Called from probes and batches on any error or end; it only acts after a stop was
		 * requested through cancelFlag.
		 */
		private void endAutoDetect() {
			// stops the scan only after the user asked for it
			if (cancelFlag) {
				if (!mExService.isShutdown())
					mExService.shutdownNow();
				if (!isCancelled())
					cancel(true);
			}
		}
		
		/**
		 * Shows availableSmSv, which is the same list object that onProgressUpdate appends to;
		 * getItem returns the position, not the address.
		 */
		private class AutoDetectAdapter extends BaseAdapter {
			ArrayList<String> items;
			LayoutInflater inflater;
			AutoDetectAdapter thisAutoDetectAdapter = this;

			public AutoDetectAdapter(Context context, ArrayList<String> items) {
				inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				this.items = items;
			}

			public int getCount() {
				return items.size();
			}

			public Object getItem(int position) {
				return position;
			}

			public long getItemId(int position) {
				return position;
			}

			/**
			 * Reuses the recycled row when there is one, labels addresses that already have a
			 * profile, and gives each row a popup offering to add a profile or connect at once.
			 */
			public View getView(final int position, View convertView,ViewGroup parent) {
				View vi = convertView;
				if (convertView == null)
					vi = inflater.inflate(R.layout.auto_detect_list_item, null);
				
				TextView textView = (TextView) vi.findViewById(R.id.textView);
				final TextView textViewExists = (TextView) vi.findViewById(R.id.textViewExists);
				textView.setText(items.get(position));
				
				if (conWithIpAlreadyExists(items.get(position))) {
					textViewExists.setText(R.string.auto_detect_dialog_already_exists);
				} else {
					textViewExists.setText("");
				}

				vi.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(final View v) {
					
					    PopupMenu popUp = new PopupMenu(context, v);
					    popUp.getMenu().add(R.string.auto_detect_dialog_submenu_add_profile);
					    popUp.getMenu().add(R.string.auto_detect_dialog_submenu_connect);
					    
					    popUp.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					        public boolean onMenuItemClick(MenuItem item) {
					        	// Both menu choices build a profile with a new IV, port 5900, an
					        	// empty password and a nickname made of a fixed resource prefix
					        	// plus the address.
					        	EncryptedConnectionBean autodetectedProfile = new EncryptedConnectionBean(mEncryptionKey, EncodeDecodeAES.generateIV());
								autodetectedProfile.setAddress(availableSmSv.get(position));
								autodetectedProfile.setPort(5900);
								autodetectedProfile.setNickname(getResources().getString(R.string.autodetected_profile) + " " + availableSmSv.get(position));
								autodetectedProfile.setPassword("");
								
								// The chosen menu item is identified by its title text.
								if (item.getTitle().
										equals(getResources().getString(R.string.auto_detect_dialog_submenu_add_profile))) {
									// Add stores the profile and puts it in mConnections at the
									// position its nickname takes in sorted order; connect stops
									// the scan and asks for a password.
									autodetectedProfile.insertDatabase(mDatabase.getWritableDatabase());
									int i = findAutodetectIndexPossition(mConnections, autodetectedProfile.getNickname());
									mConnections.add(i, autodetectedProfile);
									mAdapter.notifyDataSetChanged();
									thisAutoDetectAdapter.notifyDataSetChanged();
								} else {
									// close the server list dialog and ask for the password
									cancelFlag = true;
									cancel(true);
									mExService.shutdownNow();
									dialog.dismiss();
									dialog.cancel();
									ContentValues cv = autodetectedProfile.getValues();
									Intent intent = new Intent(mActivity, VncCanvasActivity.class);
									intent.putExtra("android.androidVNC.encryptionKey", mEncryptionKey);
									intent.putExtra("android.androidVNC.appPASSWORD", mAppPassword);
									showQuickPwInput(intent, cv);
								}
						        return true;
					        }
							/**
							 * This method returns icon position of new profile.
							 * The logic is to keep alphabet sorted order
							 */
							private int findAutodetectIndexPossition(
									ArrayList<EncryptedConnectionBean> connections, String nickname) {
								// Example: existing nicknames "B" and "D" with new "C" sort to B,
								// C, D and give index 1. Sorting is by String natural order, so
								// case matters, and a duplicate nickname yields the first equal
								// position.
								ArrayList<String> nicknames = new ArrayList<String>();
								
								nicknames.add(nickname);
								for (int i = 0; i < connections.size(); i++) {
									nicknames.add(connections.get(i).getNickname());
								}

								Collections.sort(nicknames);

								for (int i = 0; i < nicknames.size(); i++) {
									if (nicknames.get(i).equals(nickname)) {
										nicknames.clear();
										return i;
									}
								}
								nicknames.clear();
								return 0;
							}
						});
					    
					    popUp.show();
					}
				});
				return vi;
			}

			/**
			 * Password prompt for a detected host. The entered text is encrypted with a copy of
			 * the current key and the profile's IV into PASSWORD; if encryption throws, the
			 * exception is only logged and PASSWORD stays empty. It then shows the gestures alert
			 * or launches the viewer; cancelling restarts the status loop.
			 */
			private void showQuickPwInput(final Intent intent, final ContentValues cv) {

				final EditText input = new EditText(context);
				input.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
				
				LinearLayout lilay = new LinearLayout(context);
				lilay.setOrientation(LinearLayout.VERTICAL);
				lilay.addView(input);
				
				TextView title = new TextView(context);
			    title.setText(R.string.pw_late_dialog_title);
			    title.setPadding(10, 10, 10, 10);
			    title.setGravity(Gravity.CENTER);
			    title.setTextSize(20);
				final AlertDialog dialog = new AlertDialog.Builder(context).setCustomTitle(title)
						.setMessage(R.string.pw_late_dialog_message).setView(lilay).setCancelable(false)
						.setNegativeButton(R.string.pw_late_dialog_negative, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton)
							{
								readLEDStatus();
								dialog.dismiss();
								dialog.cancel();
							}
						}).setPositiveButton(R.string.pw_late_dialog_positive, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton)
							{
								try {
									cv.put("PASSWORD",EncodeDecodeAES.encrypt(getEncryptionKey(),input.getText().toString(),cv.getAsByteArray("IV")));
								} catch (Exception e) {
									e.printStackTrace();
								}
								intent.putExtra("android.androidVNC.CONNECTION", cv);

								InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
								keyboard.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,InputMethodManager.HIDE_IMPLICIT_ONLY);
								
								if (alertBeforeConnect) {
									alertBeforeConnect(intent);
								} else {
									mIsOtherActivityStarted = true;
									mCheckConnectionsHandler.removeCallbacks(checkConnectionsRunnable);
									startActivityForResult(intent, VNC_ACTIVITY);
								}
							}
						})
					.show();

				input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
						}
					}
				});
			}
		}
	}

	/**
	 * Derives the dotted mask from the prefix length of the interface holding the Wi-Fi address,
	 * keeping the last listed address whose prefix is at most 32. Example: prefix 22 gives
	 * 0xffffffff << 10, whose bytes read 255.255.252.0. The text after "/" in
	 * InetAddress.toString() is returned.
	 */
	private String getSubnetMask() throws UnknownHostException, SocketException {
		InetAddress ip = InetAddress.getByName(getDeviceIp());
		NetworkInterface networkInterface = NetworkInterface
				.getByInetAddress(ip);
		short netPrefix = 0;
		if (networkInterface != null) {
			for (InterfaceAddress address : networkInterface
					.getInterfaceAddresses()) {
				if (address.getNetworkPrefixLength() <= 32){
					netPrefix = address
						.getNetworkPrefixLength();
				}
			}
		}

		int mask = 0xffffffff << (32 - netPrefix);

		byte[] bytes = new byte[] { (byte) (mask >> 24),
				(byte) (mask >> 16 & 0xff), (byte) (mask >> 8 & 0xff),
				(byte) (mask & 0xff) };

		InetAddress netAddr = InetAddress.getByAddress(bytes);
		String[] ipv4 = netAddr.toString().split("/");
		return ipv4[ipv4.length - 1];
	}

	private String getDeviceIp() {
		WifiManager wifiMng = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		int ip = wifiMng.getConnectionInfo().getIpAddress();
		return String.format("%d.%d.%d.%d", (ip & 0xff), (ip >> 8 & 0xff),
				(ip >> 16 & 0xff), (ip >> 24 & 0xff));
	}

	/**
	 * Returns the broadcast of the first interface address with a prefix of at most 32, in the
	 * same slash-stripped form; null when no interface owns the device address.
	 */
	private String getBroadCastIP() throws UnknownHostException, SocketException {
		InetAddress ip = InetAddress.getByName(getDeviceIp());
		NetworkInterface networkInterface = NetworkInterface.getByInetAddress(ip);
		if (networkInterface != null) {
			for (InterfaceAddress address : networkInterface.getInterfaceAddresses()) {
				if (address.getNetworkPrefixLength() <= 32){
					String[] broadCastIP = address.getBroadcast().toString().split("/");
					return broadCastIP[broadCastIP.length - 1];
				}
			}
		}
		return null;
	}

	/**
	 * Shows dialog on application start to accept term of use
	 */
	public void showTermOfUseOnAppStart() {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		final SharedPreferences.Editor editor = settings.edit();

		TextView title = new TextView(this);
		title.setText(R.string.alert_term_of_use);
		title.setPadding(10, 10, 10, 10);
		title.setGravity(Gravity.CENTER);
		title.setTextSize(20);

		WebView wv = new WebView(context);
		// The page path uses the localized_asset suffix; when that suffix is "_ch" and no bool
		// resource named "chineseversion" exists, the doku_en page is loaded instead. Accepting
		// stores the flag and moves on to findAppPassword; declining finishes the activity.
		String termsOfUseUrl = "file:///android_asset/doku" + getResources().getString(R.string.localized_asset) + "/TermsOfUse.htm";
		if (context.getResources().getString(R.string.localized_asset).equals("_ch")) {
			if (context.getResources().getIdentifier("chineseversion", "bool", context.getPackageName()) == 0) {
				termsOfUseUrl = "file:///android_asset/doku_en/TermsOfUse.htm";
			}
		}
		wv.loadUrl(termsOfUseUrl);

		LinearLayout lilay = new LinearLayout(this);
		lilay.setOrientation(LinearLayout.VERTICAL);
		lilay.addView(wv);
		
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setCustomTitle(title)
				.setView(lilay)
				.setCancelable(false)
				.setPositiveButton(R.string.accept_button,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								showTermofUse = false;
								editor.putBoolean(SHOW_ACCEPT_TERMOFUSE, showTermofUse);
								editor.commit();
								findAppPassword();
							}
						}).setNegativeButton(R.string.decline_button, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							SmartClient.this.finish();
						}
					}).show();
		mTermsOfUseDialog = dialog;
	}


	/**
	 * Three outcomes. With no app password set up, the set-password screen opens. If the empty
	 * password still yields a key, that empty password is adopted, data migration is checked, and
	 * the list and startup alert appear. Otherwise the login screen is opened.
	 */
	public void findAppPassword() {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		boolean isAppPasswordSet = settings.getBoolean(ENCRYPTION_KEY_INITIALIZED,false);
		if (!isAppPasswordSet) {
			showSetPasswordScreen();
			invalidateListView();
		} else {
			byte[] encryptionKey = EncryptionSeed.getEncryptionKey("", context);
			if (encryptionKey == null) {
				showLoginScreen();
			}
			else {
				mAppPassword = "";
				// The migration check receives the key derived from the empty password before
				// mEncryptionKey is set from it below.
				Utils.checkForDataMigration(encryptionKey, this, mDatabase,
						mAppPassword, context);
				mEncryptionKey = EncryptionSeed.getEncryptionKey(mAppPassword, context);
				invalidateListView();
				showAppDialogs();
				mShowLoginDialog = true;
			}
		}
	}

	/**
	 * Shows the alert dialog on application start
	 */
	public void showAlertOnAppStart() {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		final SharedPreferences.Editor editor = settings.edit();
		
		// Ticking "don't show again" stores the inverse in alertOnAppStart, and it is written to
		// preferences only when OK is pressed; the dialog is kept as mMisUseDialog.
		final CheckBox checkBox = new CheckBox(context);
		checkBox.setText(R.string.dont_show_this_again);
		checkBox
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						alertOnAppStart = !isChecked;
					}
				});

		TextView title = new TextView(this);
		title.setText(R.string.alert_on_app_start_title);
		title.setPadding(10, 10, 10, 10);
		title.setGravity(Gravity.CENTER);
		title.setTextSize(20);

		AlertDialog dialog = new AlertDialog.Builder(this)
				.setCustomTitle(title)
				.setCancelable(false)
				.setView(checkBox)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						editor.putBoolean(ALERT_ON_APP_START, alertOnAppStart);
						editor.commit();
					}
				}).show();
		mMisUseDialog = dialog;
	}

	/**
	 * Shown by AutoDetectTask when the mask is narrower than /16.
	 */
	public void showNoNetworkPropertiesAlert() {
		TextView title = new TextView(this);
		title.setText(R.string.error_alert_title);
		title.setPadding(10, 10, 10, 10);
		title.setGravity(Gravity.CENTER);
		title.setTextSize(20);

		new AlertDialog.Builder(this)
				.setCustomTitle(title)
				.setCancelable(false)
				.setMessage(R.string.alert_no_network_properties)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						dialog.cancel();
					}
				}).show();
	}

	/**
	 * Asks for a password for a profile without a stored one; the checkbox sets mSavePassword,
	 * which starts false. The positive button's listener is attached in onShow, so an invalid
	 * password leaves the dialog open. A valid one is encrypted into PASSWORD with the profile's
	 * IV. If saving is wanted and the save warning is enabled, alertBeforeSave follows. Otherwise
	 * the gestures alert or the viewer comes next.
	 */
	private void showLatePwInput(final Intent intent, final ContentValues cv) {

		final EditText input = new EditText(context);
		input.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
		
		final CheckBox checkBox = new CheckBox(context);
		checkBox.setText(R.string.pw_late_dialog_checkbox_text);
		mSavePassword = false;

		LinearLayout lilay = new LinearLayout(this);
		lilay.setOrientation(LinearLayout.VERTICAL);
		lilay.addView(input);
		lilay.addView(checkBox);
		
		TextView title = new TextView(this);
	    title.setText(R.string.pw_late_dialog_title);
	    title.setPadding(10, 10, 10, 10);
	    title.setGravity(Gravity.CENTER);
	    title.setTextSize(20);

		checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mSavePassword = isChecked;
			}
		});
	    
		final AlertDialog dialog = new AlertDialog.Builder(context)
				.setCustomTitle(title)
				.setMessage(R.string.pw_late_dialog_message).setView(lilay)
				.setCancelable(true)
				.setNegativeButton(R.string.pw_late_dialog_negative,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
								dialog.cancel();
							}
						})
				.setPositiveButton(R.string.pw_late_dialog_positive,null)
				.create();
		
		// Cancelling, either by back or by the negative button, restarts the status loop at once.
		dialog.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (mCheckCon) {
					mCheckConnectionsHandler.post(checkConnectionsRunnable);
				}
			}
		});

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface d) {

				Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						if (checkPasswordValidity(input.getText().toString(), cv)) {
							try {
								cv.put(
										"PASSWORD",
										EncodeDecodeAES.encrypt(
												getEncryptionKey(), input
														.getText().toString(),
												cv.getAsByteArray("IV")));
							} catch (Exception e) {
								e.printStackTrace();
							}

							intent.putExtra("android.androidVNC.CONNECTION", cv);
							intent.putExtra("android.androidVNC.savePASSWORD", mSavePassword);

							InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							keyboard.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
							if (showSaveAlertAgain && mSavePassword) {
								dialog.dismiss();
								dialog.cancel();
								alertBeforeSave(intent, cv);
							} else {
								if (alertBeforeConnect) {
									alertBeforeConnect(intent);
								} else {
									mCheckConnectionsHandler.removeCallbacks(checkConnectionsRunnable);
									mIsOtherActivityStarted = true;
									startActivityForResult(intent, VNC_ACTIVITY);
									dialog.dismiss();
									dialog.cancel();
								}
							}
						}
					}
				});
			}
		});
			
		dialog.show();

		input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
	}

	/**
	 * Full build: a length above Utils.shortPasswordLenth and up to Utils.maxPasswordLenth is
	 * accepted only when the profile enforces encryption, and longer passwords are refused. Lite
	 * build: anything above shortPasswordLenth is refused. Every refusal shows a toast, and an
	 * empty password passes.
	 */
	public boolean checkPasswordValidity(String password, ContentValues cv) {
		int pwdLength = password.length();
		EncryptedConnectionBean connectionRecord = new EncryptedConnectionBean(mEncryptionKey);
		connectionRecord.copyFrom(cv);
		boolean isEnforceEncrpytionEnabled = connectionRecord.getEnforceEncryption();
		if (!mLiteVersion) {
			if (pwdLength > Utils.shortPasswordLenth && pwdLength <= Utils.maxPasswordLenth) {
				if (!isEnforceEncrpytionEnabled) {
					Utils.openToastForLongerDuration(getResources().getString(R.string.long_password_encryption_requirement),
							context);
					return false;
				}
			} else if (pwdLength > Utils.maxPasswordLenth) {
				Utils.openToastForLongerDuration(getResources().getString(R.string.long_password_max_length), context);
				return false;
			}
		}
		else if (pwdLength > Utils.shortPasswordLenth) {
			Utils.openToastForLongerDuration(getResources().getString(R.string.long_password_lite_version), context);
			return false;
		}
		return true;
	}

	/**
	 * Warns before a password is saved. OK stores the don't-show choice and continues to the
	 * gestures alert or the viewer. The negative button resets the flag to true and cancels, and
	 * the cancel listener empties PASSWORD in cv and restarts the status loop.
	 */
	public void alertBeforeSave(final Intent intent, final ContentValues cv) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		final SharedPreferences.Editor editor = settings.edit();
		final CheckBox checkBox = new CheckBox(context);
		checkBox.setText(R.string.dont_show_this_again);
		checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				showSaveAlertAgain = !isChecked;
			}
		});
		TextView title = new TextView(this);
		title.setText(R.string.alert_before_save_title);
		title.setPadding(10, 10, 10, 10);
		title.setGravity(Gravity.CENTER);
		title.setTextSize(20);

		AlertDialog dialog = new AlertDialog.Builder(context)
				.setCustomTitle(title)
				.setCancelable(false)
				.setView(checkBox)
				.setPositiveButton(R.string.alert_before_leave_positive_button,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								editor.putBoolean(SHOW_SAVE_ALERT_AGAIN, showSaveAlertAgain);
								editor.commit();
								if (alertBeforeConnect) {
									alertBeforeConnect(intent);
								} else {
									mIsOtherActivityStarted = true;
									mCheckConnectionsHandler.removeCallbacks(checkConnectionsRunnable);
									startActivityForResult(intent, VNC_ACTIVITY);
								}
							}
						})
				.setNegativeButton(R.string.alert_before_leave_negative_button,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								showSaveAlertAgain = true;
								dialog.dismiss();
								dialog.cancel();
							}
						}).create();
		dialog.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// delete password
				cv.put("PASSWORD", "");
				if (mCheckCon) {
					mCheckConnectionsHandler.post(checkConnectionsRunnable);
				}
			}
		});
		dialog.show();
	}

	/**
	 * Shows the gestures page before connecting. OK stores the don't-show choice, stops the status
	 * loop and launches the viewer as VNC_ACTIVITY; back or an outside touch restarts the loop
	 * instead. The shown dialog is kept for getAlertBeforeConnect.
	 */
	public void alertBeforeConnect(final Intent intent) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		final SharedPreferences.Editor editor = settings.edit();

		TextView title = new TextView(this);
		title.setText(context.getString(R.string.gestures_title));
		title.setPadding(10, 10, 10, 10);
		title.setGravity(Gravity.CENTER);
		title.setTextSize(20);

		WebView wv = new WebView(context);
		wv.loadUrl("file:///android_asset/doku" + getResources().getString(R.string.localized_asset) + "/Gestures.htm");

		final CheckBox checkBox = new CheckBox(context);
		checkBox.setText(R.string.dont_show_this_again);
		checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				alertBeforeConnect = !isChecked;
			}
		});
		
		View dividerView = new View(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
			       LayoutParams.MATCH_PARENT, 2, 0);
		dividerView.setLayoutParams(lp);
		dividerView.setBackgroundColor(getResources().getColor(android.R.color.holo_blue_light));

		android.widget.LinearLayout.LayoutParams webViewParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1f);
		wv.setLayoutParams(webViewParams);
		
		LinearLayout lilay = new LinearLayout(this);
		lilay.setOrientation(LinearLayout.VERTICAL);
		lilay.addView(wv);
		lilay.addView(dividerView);
		lilay.addView(checkBox);

		AlertDialog.Builder alert = new AlertDialog.Builder(context)
				.setCustomTitle(title)
				.setView(lilay)
				.setCancelable(true)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						editor.putBoolean(ALERT_BEFORE_CONNECT, alertBeforeConnect);
						editor.commit();
						mIsOtherActivityStarted = true;
						mCheckConnectionsHandler.removeCallbacks(checkConnectionsRunnable);
						startActivityForResult(intent, VNC_ACTIVITY);
					}
				})
				.setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						dialog.cancel();
						if (mCheckCon) {
							mCheckConnectionsHandler.post(checkConnectionsRunnable);
						}
					}
				});
		mAlertBeforeConnect = alert.show();
	}

	/**
	 * Accepting continues the same chain as removeSplashScreen, with the terms of use or the
	 * password check; declining finishes the activity.
	 */
	private void openDeviceIsRootedAlert() {
		TextView title = new TextView(this);
		title.setText(R.string.warning);
		title.setPadding(10, 10, 10, 10);
		title.setGravity(Gravity.CENTER);
		title.setTextSize(20);
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setCustomTitle(title)
				.setMessage(R.string.rooting_disclaimer)
				.setCancelable(false)
				.setPositiveButton(R.string.accept_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (showTermofUse) {
							showTermOfUseOnAppStart();
						} else {
							findAppPassword();
						}
					}
				}).setNegativeButton(R.string.decline_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						SmartClient.this.finish();
					}
				}).create();
		dialog.show();
		mRootedDetectionDialog = dialog;
	}

	/**
	 * Re-encrypts every profile from the current key to the key for mNewAppPassword, writing each
	 * through the shared mConnectionRecord. mAppPassword and mEncryptionKey are replaced only
	 * after the loop, because getEncryptionKey must still return the old key while profiles are
	 * converted.
	 */
	public void onChangePassword() {
		// initialize the new encryption seed and encryption key
		EncryptionSeed.initializeEncryptionSeed(mNewAppPassword, context);
		byte[] encryptionKey = EncryptionSeed.getEncryptionKey(mNewAppPassword, context);

		Iterator<EncryptedConnectionBean> iterator = mConnections.iterator();
		mConnectionRecord = new EncryptedConnectionBean(encryptionKey);
        while (iterator.hasNext())
        {
            EncryptedConnectionBean connection = iterator.next();
            // getValues() may return null
            ContentValues cv = connection.getValues();

            if (cv != null) {
            	EncryptedConnectionBean encryptedConnectionBean = mConnectionRecord.reEncryptConnectionBean(cv, encryptionKey, getEncryptionKey(), false);
            	mConnectionRecord.copyFrom(encryptedConnectionBean.getValues());
            	mConnectionRecord.updateDatabase(mDatabase.getWritableDatabase());
            }
        }
		mAppPassword = mNewAppPassword;
		mEncryptionKey = encryptionKey;
	}

	/**
	 * The startup alert appears only while ALERT_ON_APP_START has not been turned off.
	 */
	public void showAppDialogs() {
		if (alertOnAppStart) {
			showAlertOnAppStart();
		}
	}

	/**
	 * Reloads mConnections and builds a new adapter whose row layout matches CHECK_CON. It sets
	 * the static key before fillList, the same order used in every reload here, and restarts the
	 * status loop after 1 s when enabled.
	 */
	private void invalidateListView() {
		EncryptedConnectionBean.ENCRYPTION_KEY = mEncryptionKey;
		EncryptedConnectionBean.fillList(mDatabase.getReadableDatabase(), mConnections);

		if (mCheckCon) {
			mAdapter = new ConnectionAdapter(this, R.layout.connection_item, mConnections);
		} else {
			mAdapter = new ConnectionAdapter(this, R.layout.connection_item_without_led, mConnections);
		}

		mAdapter.setNotifyOnChange(true);
		mConnectionList.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
		mConnectionList.invalidateViews();
		
		if(mCheckCon)
			mCheckConnectionsHandler.postDelayed(checkConnectionsRunnable, 1000);
	}

	/**
	 * Row adapter over mConnections; the array constructor copies the array into its own list.
	 */
	private class ConnectionAdapter extends ArrayAdapter<EncryptedConnectionBean> {
		private final ArrayList<EncryptedConnectionBean> items;

		public ConnectionAdapter(Context context, int textViewResourceId, ArrayList<EncryptedConnectionBean> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}
		
		public ConnectionAdapter(Context context, int textViewResourceId, EncryptedConnectionBean[] items) {
			super(context, textViewResourceId, items);
			this.items = new ArrayList<EncryptedConnectionBean>(Arrays.asList(items));
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (mCheckCon) {
					v = vi.inflate(R.layout.connection_item, null);
				} else {
					v = vi.inflate(R.layout.connection_item_without_led, null);
				}
			}
			v.setOnClickListener(onClickConnectionItem);
			
			EncryptedConnectionBean connection = items.get(position);
			if (connection != null) {
				TextView connectionAddress = (TextView) v.findViewById(R.id.connectionAddress);
				TextView connectionName = (TextView) v.findViewById(R.id.connectionName);
				ImageView iv = (ImageView) v.findViewById(R.id.connectionPicture);
				if (connectionName != null) {
					connectionName.setText(connection.getNickname());
				}
				if (connectionAddress != null) {
					connectionAddress.setText(connection.getAddress());
				}
				if (iv != null) {
					iv.setImageResource(R.drawable.screenshot);

					if (connection.getPicturePath() != null) {
						File file = new File(connection.getPicturePath());
						if (file.exists()) {
							iv.setImageURI(Uri.fromFile(file));
						}
					}
				}
			}
			
			LinearLayout actions = (LinearLayout) v.findViewById(R.id.actionsLayout);
			if (mActionMode != null && mActionMode.equals(EDIT_MODE)) {
				actions.setVisibility(View.VISIBLE);

				Button actionDuplicate = (Button) v.findViewById(R.id.duplicate);
				Button actionDelete = (Button) v.findViewById(R.id.delete);

				actionDuplicate.setOnClickListener(onDuplicateConnectionItem);
				actionDelete.setOnClickListener(onDeleteConnectionItem);

			} else {
				actions.setVisibility(View.GONE);
			}
			return v;
		}
	}

	private void showLiteVersionAlert(boolean autodetect) {
		int titleResource = R.string.alert_on_lite_version;
		if (autodetect)
			titleResource = R.string.alert_on_lite_version_autodetect;
		
		Utils.liteVersionAlert(this, titleResource).show();
	}

	/**
	 * Hands out a copy so callers cannot change the array held in mEncryptionKey.
	 */
	public byte[] getEncryptionKey() {
		return mEncryptionKey.clone();
	}
	
	/**
	 * Probes the rows on screen and reposts itself every 2 s. Example: first visible 3 and last
	 * visible 7 give parameters (3, 5). Removing callbacks before posting keeps at most one
	 * pending run.
	 */
	Runnable checkConnectionsRunnable = new Runnable() {
		public void run() {
			mCheckConnectionsTask = new CheckConnectionsTask();
			mCheckConnectionsTask.execute(mConnectionList.getFirstVisiblePosition(), mConnectionList.getLastVisiblePosition() - mConnectionList.getFirstVisiblePosition() + 1);
			mCheckConnectionsHandler.removeCallbacks(checkConnectionsRunnable);
			mCheckConnectionsHandler.postDelayed(checkConnectionsRunnable, 2000);
		}
	};

	private class CheckConnectionsTask extends AsyncTask<Integer, Void, Void> {
		// Copied on the UI thread, where the list is reloaded and changed, when the task is made.
		final List<EncryptedConnectionBean> connections = new ArrayList<EncryptedConnectionBean>(mConnections);
		int currVisible;
		String ip = "";
		int port = 5900;
		EncryptedConnectionBean mCon = null;

		@Override
		protected Void doInBackground(Integer... params) {
			// Checks indexes first to first+count-1 of the snapshot. Each LED index is computed
			// against the first visible row at probe time: 2 when a TCP connect succeeds within
			// 500 ms, 1 when the host is reachable but the connect fails, and 0 when it is
			// unreachable within 100 ms or has an empty address.
			currVisible = params[0];
			for (; currVisible < params[0] + params[1]; currVisible++) {		
				if (currVisible < connections.size()) {
					mCon = connections.get(currVisible);
				}
				if (mCon != null) {
					ip = mCon.getAddress();
					port = mCon.getPort();
					try {
						if (InetAddress.getByName(ip).isReachable(100) && !ip.equals("")) {
							try {
								mCheckConnectionsSocket = new Socket();
								mCheckConnectionsSocket.connect(new InetSocketAddress(ip, port), 500);
								setConnectionLED(currVisible - mConnectionList.getFirstVisiblePosition(), 2);
								mCheckConnectionsSocket.close();
							} catch (IOException e) {
								setConnectionLED(currVisible - mConnectionList.getFirstVisiblePosition(), 1);
							}
						} else {
							setConnectionLED(currVisible - mConnectionList.getFirstVisiblePosition(), 0);
						}
					} catch (UnknownHostException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}
	}

	/**
	 * Posts the change to the UI thread. childIndex counts from the first visible row, a missing
	 * child is only logged, and a state other than 0, 1 or 2 leaves the icon unchanged.
	 */
	private void setConnectionLED(final int childIndex, final int ledState) {
		mCheckConnectionsHandler.post(new Runnable() {
			public synchronized void run() {
				View child = mConnectionList.getChildAt(childIndex);
				if (child != null) {
					ImageView LED = (ImageView) child.findViewById(R.id.connectionLED);
					if (LED != null) {
						Drawable onDrawable;
						switch (ledState) {
						case 0:
							onDrawable = getResources().getDrawable(R.drawable.led_grey);
							break;
						case 1:
							onDrawable = getResources().getDrawable(R.drawable.led_yellow);
							break;
						case 2:
							onDrawable = getResources().getDrawable(R.drawable.led_green);
							break;
						default:
							return;
						}
						if (LED.getDrawable() != onDrawable) {
							LED.setImageDrawable(onDrawable);
							LED.refreshDrawableState();
						}
					}
				} else {
					Log.e("_thread_state_", "Child was NULL");
				}
			}
		});
	}

}
