/*
 * Shows a remote screen in full screen and drives one RfbConnection for it. onCreate reads
 * preferences and intent extras, inflates the views and wires the toolbar, orientation and layout
 * listeners. In normal mode it connects and authenticates on a worker thread. In module-test mode
 * it replays every file in the "rld" asset folder and saves one PNG per file. The connection calls
 * back through the OnSmartFunctionsListener methods, which hop to the UI thread via h or
 * runOnUiThread. Idle timeouts run as Runnables on mHandler; leaving goes through disconnect,
 * which saves a thumbnail and the connection row, and setShowDialogResult tells the caller whether
 * a login is needed next.
 */
package com.siemens.smartclient;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class VncCanvasActivity extends Activity implements
		OnSmartFunctionsListener {

	private static final String TAG = "VncCanvasActivity";

	private FrameLayout mMainLayout;

	private LinearLayout mFakeActionBar;

	private Button mFakeButtonShowKey;
	private Button mFakeButtonReadOnly;
	private ImageView mFakeBackButton;

	private  RelativeLayout mToolbarHolder;

	/**
	 * Orientation choice read from the connection bean: 1 requests sensor landscape, 2 sensor
	 * portrait, and 0 lets the keyboard-close path reset the request to unspecified.
	 */
	public long mOrientationPreferences;

	private  LinearLayout mToolbar;

	/**
	 * Visible heights in dp of the bottom toolbar. Its top margin is always mDisplayHeight minus
	 * one of these, so the hidden state leaves a small handle and the shown state exposes the full
	 * bar; ANIMATION_DURATION is the slide time in milliseconds.
	 */
	private static final int TOOLBAR_HIDING_HEIGHT = 25;
	private static final int TOOLBAR_SHOWING_HEIGHT = 125;
	private static final long ANIMATION_DURATION = 150;

	/**
	 * Starts true so the first positionToolbar call places the bar fully shown;
	 * onConnectionCompleted hides it five seconds later unless the user has already touched it.
	 */
	private boolean mToolbarDisplayed = true;

	private GestureDetector mToolbarGestureDetector;

	/**
	 * Opened in onCreate, written by disconnect through updateDatabase and closed in onDestroy.
	 */
	VncDatabase database;

	/**
	 * Both handlers are created on the UI thread in onCreate, so work posted from the connection
	 * thread runs on the UI thread; h carries view updates and mHandler the timeout Runnables,
	 * which lets disconnect and setTimeout clear timeouts without touching other posts.
	 */
	private Handler h;
	VncCanvas vncCanvas;
	InputMethodManager keyboard;
	Bitmap cursorNoInput;
	Bitmap cursorNormal;
	RfbConnection rfbConnection;
	/**
	 * Decrypted connection settings built in getConnectionData; toggles and the accepted
	 * certificate are written back into it, and disconnect persists it.
	 */
	EncryptedConnectionBean mconnection;
	Resources resources;

	/**
	 * True from the moment the delayed part of showKeyboard(true) runs until the next global
	 * layout pass; while true the bottom toolbar sizes report 0 and the Menu key does not toggle
	 * the toolbar.
	 */
	boolean keyboardStatus = false;

	private boolean mdeviceLayoutEnabled;
	private boolean mViewOnlyMode;

	private boolean mSavePassword = false;
	/**
	 * Auto-pan state: keyboardSize is measured once as the height the canvas lost to the keyboard,
	 * pointOfPan is where the pan is undone, and autopanned tells the global layout listener that
	 * a pan needs reversing.
	 */
	private boolean autopanned = false;
	private int pointOfPan;
	private int keyboardSize = 0;
	/**
	 * Last tap position on the canvas in screen pixels; lastClickY decides whether opening the
	 * keyboard must pan the view up.
	 */
	private int lastClickX;
	private int lastClickY;
	/**
	 * Cursor position and active-user state are kept here so onConnectionCompleted can reapply
	 * them once the canvas has an image.
	 */
	private int mouseX;
	private int mouseY;
	private boolean activeUser = false;
	/**
	 * Last measured height of the main layout. The pre-draw listener updates it and every toolbar
	 * margin is derived from it; onRestart sets it to 0 to force a new measurement.
	 */
	private int mDisplayHeight;
	private ViewTreeObserver mTreeObserver;
	private OnGlobalLayoutListener mGlobalLayoutListener;
	private OnPreDrawListener mPreDrawListener;
	private boolean backgroundAsForeground;
	private ProgressDialog pd;
	private Handler mHandler;
	private AlertDialog certificateDialog;
	private boolean mLiteVersion;
	private boolean mModuleTest;
	private boolean mTimeOutSet;
	/**
	 * True when the session ended on purpose (user choice, declined certificate, error, timeout);
	 * onPause derives mIsLoginRequired from it.
	 */
	private boolean mIsConnManuallyDisconnected;
	private boolean mIsLoginRequired;
	private AlertDialog mLoginDialog;

	/**
	 * Key that decrypts the connection bean; it arrives with the launching intent.
	 */
	private byte[] mEncryptionKey;
	private String mAppPassword;

	private final int defaultTimeoutTime = 5;
	private final Context context = this;
	private CountDownTimer timer;
	private AlertDialog alertDialog;
	private boolean userHasInteractedWithToolbar;

	/**
	 * Timings in milliseconds. Lite builds warn after 60 s and disconnect after 120 s, the
	 * countdown dialog lasts 60 s, and 6,000,000 ms is the limit at or above which no idle timeout
	 * is scheduled at all.
	 */
	private final long timeToTimeOutLiteMessage = 60000;
	private final long timeOutConst = 60000;
	private final long timeToTimeOutLiteDisconnect = timeOutConst * 2;
	private final long maximumTimeToDisconnect = timeOutConst * 100;
	private final long timeToDisconnect = timeOutConst;
	/**
	 * Idle time before the countdown dialog appears; getDataFromSettings overwrites it with the
	 * stored timeout minus the 60 s countdown.
	 */
	private long timeToShowTimeOutDailog = 300000;

	/**
	 * Drawable names for the encryption indicator, looked up at runtime with getIdentifier.
	 */
	private final String encryptionImageFile = "ic_encrypted_indicator";
	private final String unencryptionImageFile = "ic_unencrypted_indicator";

	/**
	 * True between cancelling the progress dialog and acknowledging the abort notice, so
	 * onConnectionClosed does not finish the activity underneath that notice.
	 */
	private boolean mIsOnProcessDialog = false;

	// RLD test purpose
	AssetManager assetManager = null;
	String rldFolderPath = "rld";
	/**
	 * Index into assetsInPath of the replay file being processed; processRLDFile advances it after
	 * every file, whether the file worked or failed.
	 */
	int count = 0;
	String[] assetsInPath = null;
	String rldFileExtention  =".rld";
	String currentRLDfileToRead = "";

	/**
	 * Order matters here: settings must be read first because mModuleTest picks the branch at the
	 * end, the views must exist before the listeners are set, and setOrientation must run after
	 * both tree listeners are built because it may register mPreDrawListener on mTreeObserver.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		getDataFromSettings();
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		h = new Handler();
		mHandler = new Handler();
		database = new VncDatabase(this);
		getConnectionData();
		setContentView(R.layout.canvas);
		getViews();
		initVNC();
		resources = getResources();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		cursorNoInput = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_no_input, options);
		cursorNormal = BitmapFactory.decodeResource(
				getResources(),	R.drawable.ic_cursor_square, options);

		((TextView) mFakeActionBar.findViewById(R.id.fakeName))
				.setText(mconnection.getAddress());
		((TextView) mFakeActionBar.findViewById(R.id.fakeActionBarName))
				.setText(mconnection.getNickname());
		// Returning true consumes every touch on the fake action bar, so touches on it never reach
		// the canvas underneath.
		mFakeActionBar.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		mTreeObserver = mMainLayout.getViewTreeObserver();
		// Runs before each draw until the layout height differs from mDisplayHeight. It then
		// stores the new height, tells the canvas, unregisters itself and re-places the toolbar.
		// Returning true lets the draw go ahead.
		mPreDrawListener = new OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				Log.d("Predraw", mMainLayout.getHeight() + " ==== "
						+ mDisplayHeight);
				if (mDisplayHeight != mMainLayout.getHeight()) {
					mDisplayHeight = mMainLayout.getHeight();
					vncCanvas.onConfigurationChanged();
					// A ViewTreeObserver that is no longer alive throws when used, so a fresh one
					// is fetched from the layout before removing the listener.
					if (mTreeObserver.isAlive()) {
						mTreeObserver.removeOnPreDrawListener(mPreDrawListener);
					} else {
						mTreeObserver = mMainLayout.getViewTreeObserver();
						mTreeObserver.removeOnPreDrawListener(mPreDrawListener);
					}
					positionToolbar();
					// A hidden bar whose top sits above the hidden position is animated back down
					// to it, so a height change cannot leave it half shown.
					if (mToolbar.getTop() < mDisplayHeight
							- Utils.convertDpToPixel(TOOLBAR_HIDING_HEIGHT,
									resources) && !mToolbarDisplayed) {
						hideToolbar(true);
					}
				}

				return true;
			}
		};

		mTreeObserver = mMainLayout.getViewTreeObserver();
		// One-shot listener registered by showKeyboard(true) after the keyboard has opened. The
		// next layout pass after that clears keyboardStatus, undoes any auto-pan by panning back
		// keyboardSize pixels from pointOfPan, and shows the toolbar again.
		mGlobalLayoutListener = new OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				if (mTreeObserver.isAlive()) {
					// removeOnGlobalLayoutListener exists only from Jelly Bean on; older devices
					// need the deprecated removeGlobalOnLayoutListener.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						mTreeObserver
								.removeGlobalOnLayoutListener(mGlobalLayoutListener);
					} else {
						mTreeObserver
								.removeOnGlobalLayoutListener(mGlobalLayoutListener);
					}
				} else {
					mTreeObserver = mMainLayout.getViewTreeObserver();
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						mTreeObserver
								.removeGlobalOnLayoutListener(mGlobalLayoutListener);
					} else {
						mTreeObserver
								.removeOnGlobalLayoutListener(mGlobalLayoutListener);
					}
				}
				Log.w("globalLayout", "global");

				if (keyboardStatus) {
					keyboardStatus = false;
					if (autopanned) {
						autopanned = false;
						h.post(new Runnable() {

							@Override
							public void run() {
								vncCanvas.verticalPan(pointOfPan,
										keyboardSize);
							}
						});
					}
					positionToolbar();
					mToolbar.setVisibility(View.VISIBLE);
					// Only the 0 preference releases the orientation request here; the fixed
					// portrait or landscape preferences keep theirs.
					if(mOrientationPreferences == 0){
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					}
				}
			}
		};
		setBackButtonClickListener();
		setKeysClickListener();
		setReadOnlyListener();

		UpdateToggleButton(mFakeButtonShowKey, mdeviceLayoutEnabled);
		UpdateToggleButton(mFakeButtonReadOnly, mViewOnlyMode);
		initToolbarGestureDetector();
		setToolbarHolderListener();
		setOrientation();
		((Button) findViewById(R.id.buttonDisconnect))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						alertBeforeDisconnect();
					}
				});
		((Button) findViewById(R.id.buttonScreenshot))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						publicScreenshot();
						hideToolbar(true);
					}
				});

		// A live session opens the connection and starts with the soft keyboard hidden. Module
		// test forces the device layout on and walks through the replay files instead; with no
		// files it only logs, and nothing finishes the activity.
		if(!mModuleTest){
			initializeVncConnection();
			keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			rfbConnection.smartFuncListener.showKeyboard(false);
			positionToolbar();
			userHasInteractedWithToolbar = false;
		}else{
			mdeviceLayoutEnabled = true;			
			assetManager = context.getAssets();
			try
			{
				assetsInPath = assetManager.list(rldFolderPath);
			} catch (IOException e)
			{
				e.printStackTrace();
			}
			if (assetsInPath != null && assetsInPath.length >0)
			{
				Log.e("AssetManager length", "assertManager Legnth is "+ assetsInPath.length);
				rfbConnection = new RfbConnection();
				count = 0;
				processRLDFile();
			}
			else 
			{
				Log.e("ModuleTest", "AssetManager is null or assertManager Legnth is '0'");
			}
		}
	}

	/**
	 * Must run after setContentView and before any code that uses these fields. The two toggles
	 * are stored as Button, and UpdateToggleButton casts them back to ToggleButton.
	 */
	public void getViews() {
		mMainLayout = (FrameLayout) findViewById(R.id.mainLayout);
		mFakeActionBar = (LinearLayout) findViewById(R.id.fakeActionBar);
		mFakeButtonShowKey = (ToggleButton) findViewById(R.id.fakeButtonShowKey);
		mFakeButtonReadOnly = (ToggleButton) findViewById(R.id.fakeButtonReadOnly);
		mFakeBackButton = (ImageView) findViewById(R.id.fakeBackButton);
		mToolbarHolder = (RelativeLayout) findViewById(R.id.toolbarHolder);
		mToolbar = (LinearLayout) findViewById(R.id.bottomToolbar);
	}

	private void setBackButtonClickListener() {
		mFakeBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertBeforeDisconnect();
			}
		});
	}

	/**
	 * Lite builds only show a notice. Otherwise the device layout flag is flipped in the activity,
	 * the button, the canvas and the bean, so disconnect saves it. The toolbar then slides away
	 * without rescaling the canvas.
	 */
	private void setKeysClickListener(){
		mFakeButtonShowKey.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mLiteVersion){
					Utils.liteVersionAlert(context, R.string.alert_on_lite_version_keylayout).show();
					return;
				}
				mdeviceLayoutEnabled = !mdeviceLayoutEnabled;
				UpdateToggleButton(v, mdeviceLayoutEnabled);
				vncCanvas.updateDeviceLayout(mdeviceLayoutEnabled);
				mconnection.setDeviceLayout(mdeviceLayoutEnabled);
				hideToolbar(false);
			}
		});

	}

	/**
	 * Flipping view-only also stops onKeyDown and onKeyUp from forwarding keys to the server.
	 */
	private void setReadOnlyListener(){
		mFakeButtonReadOnly.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mViewOnlyMode = !mViewOnlyMode;
				UpdateToggleButton(v, mViewOnlyMode);
				vncCanvas.setReadOnlyMode(mViewOnlyMode);
				mconnection.setViewOnly(mViewOnlyMode);
			}
		});
	}

	/**
	 * A fling whose end is lower than its start hides the toolbar; any other fling shows it.
	 * Returning true makes the holder listener skip its manual drag handling for that event.
	 */
	private void initToolbarGestureDetector(){
		mToolbarGestureDetector = new GestureDetector(this,
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						if (e1.getY() < e2.getY()) {
							hideToolbar(true);
						} else {
							showToolBar();
						}
						return true;
					}
				});
	}

	/**
	 * Lets the user drag the toolbar by hand. DOWN records the current margin and the allowed
	 * range, from the shown margin (min) to the hidden margin (max). MOVE clamps the new margin
	 * into that range. UP snaps the bar: with mDisplayHeight 1000 and margins 750..950, a release
	 * at 880 leaves 120 px visible, which is over 100, so the bar is shown.
	 */
	private void setToolbarHolderListener(){
		mToolbarHolder.setOnTouchListener(new View.OnTouchListener() {

			private final PointF startPosition = new PointF();

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!mToolbarGestureDetector
						.onTouchEvent(event)) {
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						startPosition.set(event.getX(), event.getY());
						// Touches above the toolbar area are not handled here
						if (mToolbarDisplayed) {
							if (startPosition.y < mDisplayHeight
									- Utils.convertDpToPixel(
											TOOLBAR_SHOWING_HEIGHT, resources)) {
								return false;
							}
						} else {
							if (startPosition.y < mDisplayHeight
									- Utils.convertDpToPixel(
											TOOLBAR_HIDING_HEIGHT, resources)) {
								return false;
							}
						}

						ViewGroup.MarginLayoutParams params = (MarginLayoutParams) mToolbar
								.getLayoutParams();
						mCurrentMarginTop = params.topMargin;

						mMinMarginTop = mDisplayHeight
								- Utils.convertDpToPixel(
										TOOLBAR_SHOWING_HEIGHT, resources);
						mMaxMarginTop = mDisplayHeight
								- Utils.convertDpToPixel(TOOLBAR_HIDING_HEIGHT,
										resources);
						break;
					case MotionEvent.ACTION_UP:
						params = (MarginLayoutParams) mToolbar
								.getLayoutParams();
						mCurrentMarginTop = params.topMargin;
						// The 100 threshold is raw pixels, unlike the dp heights used elsewhere.
						if (mDisplayHeight - mCurrentMarginTop > 100) {
							showToolBar();
						} else {
							hideToolbar(true);
						}
						break;

					case MotionEvent.ACTION_MOVE:
						final float dy = event.getY() - startPosition.y;
						int marginY = (int) (mCurrentMarginTop + dy);
						if (mToolbarDisplayed) {
							marginY = Math.max(Math.min(marginY, mMaxMarginTop),
									mMinMarginTop);
							ViewGroup.MarginLayoutParams params2 = (MarginLayoutParams) mToolbar
									.getLayoutParams();
							params2.setMargins(0, marginY, 0, 0);
							mToolbar.setLayoutParams(params2);
						} else {
							marginY = Math.max(Math.min(marginY, mMaxMarginTop),
									mMinMarginTop);
							params = (MarginLayoutParams) mToolbar
									.getLayoutParams();
							params.setMargins(0, marginY, 0, 0);
							mToolbar.setLayoutParams(params);
						}
						break;
					}
				}
				return true;
			}
		});
	}

	/**
	 * If the current orientation differs from the stored preference, a rotation is requested. Only
	 * when no rotation is requested does this method register the pre-draw listener for the first
	 * height measurement.
	 */
	private void setOrientation(){
		mOrientationPreferences = mconnection.getOrientationPreferences();
		if (mOrientationPreferences == 2
				&& getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		} else if (mOrientationPreferences == 1
				&& getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			mTreeObserver.addOnPreDrawListener(mPreDrawListener);
		}
	}

	/**
	 * Links the canvas back to this activity and makes it focusable, so showKeyboard can give it
	 * focus and the keyboard goes to it.
	 */
	public void initVNC() {
		vncCanvas = (VncCanvas) findViewById(R.id.vnc_canvas);
		vncCanvas.setFocusable(true);
		vncCanvas.setFocusableInTouchMode(true);
		vncCanvas.setActivity(this);
	}

	/**
	 * With the default of 300000 ms the countdown dialog appears after 240000 ms idle, and its 60
	 * s countdown brings the total to five minutes. The lite and module-test flags are true
	 * whenever a bool resource with that name exists, whatever its value, because getIdentifier
	 * returns 0 only when the resource is missing.
	 */
	private void getDataFromSettings() {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		timeToShowTimeOutDailog = settings.getInt(
				"FOREGROUND_IDLE_TIMEOUT", 300000) - timeOutConst;
		backgroundAsForeground = settings.getBoolean(
				"BACKGROUND_AS_FOREGROUND", false);
		mTimeOutSet = false;

		mLiteVersion = getResources().getIdentifier("liteversion",
				"bool", getPackageName()) != 0;
		mModuleTest = getResources().getIdentifier("moduletest",
				"bool", getPackageName()) != 0;
	}

	/**
	 * Requires the connection ContentValues extra; mconnection is only built from it, and it is
	 * then used unconditionally below. The bean is built with the key and the stored IV, and then
	 * filled from the same ContentValues.
	 */
	private void getConnectionData() {
		Intent i = getIntent();
		mEncryptionKey = i.getByteArrayExtra("android.androidVNC.encryptionKey");
		mAppPassword = i.getStringExtra("android.androidVNC.appPASSWORD");

		Bundle extras = i.getExtras();
		if (extras != null) {
			ContentValues cv = extras
					.getParcelable("android.androidVNC.CONNECTION");
			if (cv != null) {
				mconnection = new EncryptedConnectionBean(mEncryptionKey, cv
						.getAsByteArray("IV"));
				mconnection
						.copyFrom((ContentValues) extras
								.getParcelable("android.androidVNC.CONNECTION"));
				mSavePassword = extras.getBoolean("android.androidVNC.savePASSWORD");
			}


		}
		// A port of 0 falls back to 5900. An address such as "server:5901" is split into address
		// "server" and port 5901; if the part after the colon does not parse, the port stays as it
		// was but the address is still cut at the colon.
		if (mconnection.getPort() == 0) {
			mconnection.setPort(5900);
		}
		String host = mconnection.getAddress();
		if (host != null) {
			if (host.indexOf(':') > -1) {
				String p = host.substring(host.indexOf(':') + 1);
				try {
					mconnection.setPort(Integer.parseInt(p));
				} catch (Exception e) {
				}
				mconnection.setAddress(host.substring(0, host.indexOf(':')));
			}
		}

		mdeviceLayoutEnabled = mconnection.getDeviceLayout();
		mViewOnlyMode = mconnection.getViewOnly();
	}

	/**
	 * Chooses the indicator by name at runtime; the unencrypted image is the default and is
	 * replaced only when the flag is true.
	 */
	private void setEncrpytionIndicatorImage(Boolean isCommunicationEncrypted) {
		int imageIndicatorID = getResources().getIdentifier(unencryptionImageFile, "drawable", getPackageName());

		if (isCommunicationEncrypted) {
			imageIndicatorID = getResources().getIdentifier(encryptionImageFile,
					"drawable", getPackageName());
		}

		((ImageView) mFakeActionBar
				.findViewById(R.id.fakeEncryptionIndicatorImage))
				.setImageResource(imageIndicatorID);
	}

	/**
	 * Handles one replay file per call and then calls itself for the next, so the recursion depth
	 * equals the number of files. Each file is streamed into the connection, decoded, drawn and
	 * saved as a screenshot. A failure is logged, the stream is closed, and the loop goes on.
	 * After the last file the result carries true and the activity finishes.
	 */
	public void processRLDFile()
	{
		if (count < assetsInPath.length)
		{
			try
			{
				currentRLDfileToRead = assetsInPath[count];
				Log.i("ModuleTest", "Opening "+ currentRLDfileToRead + " "+ (count+1) + "/" + assetsInPath.length);
				rfbConnection.iStream = assetManager.open(rldFolderPath + "/" + currentRLDfileToRead);
				initializeRLDVncConnection();
				publicScreenshot();
				rfbConnection.iStream.close();
				Log.i("ModuleTest", "Captured Screenshot for "+ currentRLDfileToRead + " :"+ (count+1) + "/" + assetsInPath.length);
			} catch (Exception e)
			{
				Log.e("ModuleTest", "Read failed "+ currentRLDfileToRead + " :"+ (count+1) + "/" + assetsInPath.length);
				Log.e("Error is ", e.toString());
				e.printStackTrace();
				try {
					rfbConnection.iStream.close();
				} catch (Exception closeFailed) {
				}
			}
			count++;
			processRLDFile();
		} else
		{
			Intent resultIntent = new Intent();
			resultIntent.putExtra("android.androidVNC.autoDisconnectNotifier", true);
			setResult(Activity.RESULT_OK, resultIntent);
			finish();
		}
	}
	

	/**
	 * Decodes the replay stream with the bean's color model and puts the resulting framebuffer on
	 * the canvas, the same way onConnectionCompleted does for a live session.
	 */
	private void initializeRLDVncConnection() throws Exception{
		rfbConnection.setPendingColorModel(COLORMODEL.valueOf(mconnection.getColorModel()));
		rfbConnection.processRLDProtocol();
		VncCanvasDrawable drawable = new VncCanvasDrawable(rfbConnection.getBitmapPixels(),
				rfbConnection.getFrameBufferWidth(), rfbConnection.getFrameBufferHeight(),
				rfbConnection.getDeviceWidth(), rfbConnection.getDeviceHeight(),
				rfbConnection.framebufferoffsetX(), rfbConnection.framebufferoffsetY());
		vncCanvas.setImageDrawableAlways(drawable);
		vncCanvas.updateDeviceLayout(mdeviceLayoutEnabled);
	}

	/**
	 * The toggle's parent must be a FrameLayout; its background shows the state, a blue fill when
	 * checked and transparent otherwise.
	 */
	private void UpdateToggleButton(View v, boolean status) {
		ToggleButton tb = (ToggleButton) v;
		FrameLayout f = (FrameLayout) v.getParent();
		if (status) {
			tb.setChecked(true);
			f.setBackgroundColor(Color.parseColor("#0F54BA"));
		} else {
			tb.setChecked(false);
			f.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	/**
	 * Creates a new connection on each call; verifyCertificate calls this again after a
	 * certificate is accepted. On the worker thread, a false result from connectAndAuthenticate
	 * means the certificate needs the user's decision. A true result starts the idle timeout,
	 * initialises the protocol, updates the progress text and indicator on the UI thread, and then
	 * runs the normal protocol on this same thread.
	 */
	void initializeVncConnection() {
		rfbConnection = new RfbConnection();
		rfbConnection.setOnSmartFunctionsListener(this);
		rfbConnection.setPendingColorModel(COLORMODEL.valueOf(mconnection
				.getColorModel()));

		showProcessDialog();
		Thread t = new Thread() {
			@Override
			public void run() {
				try {

					byte[] storedCertificateData = mconnection
							.getCertificate();

					if (!rfbConnection
							.connectAndAuthenticate(
									mconnection.getAddress(),
									mconnection.getPort(), "",
									mconnection.getPassword(),
									storedCertificateData)) {
						verifyCertificate(rfbConnection.certificate);
					} else {
						setTimeout();
						rfbConnection.doProtocolInitialisation();
						h.post(new Runnable() {
							@Override
							public void run() {
								pd.setMessage(getResources().getString(R.string.waiting_for_device_layout));
								setEncrpytionIndicatorImage(rfbConnection.rfb.sslEnabled);
							}
						});
						rfbConnection.processNormalProtocol();
					}
				} catch (Throwable e) {
					if (pd.isShowing()) {
						pd.dismiss();
					}
					mHandler.removeCallbacks(timeoutRunnable);
					mHandler.removeCallbacks(disconnectRunnable);
					mHandler.removeCallbacks(timeoutRunnableLiteMessage);
					mHandler.removeCallbacks(timeoutRunnableLiteDisconnect);
					if(rfbConnection != null && rfbConnection.getMaintainConnection()){
						Log.e(TAG, e.toString());
						e.printStackTrace();
						handleError(e);
					}else{
						mIsConnManuallyDisconnected = true;
						mIsLoginRequired = false;
						setShowDialogResult();
						finish();
					}
				}
			}
		};
		t.start();
	}

	/**
	 * The progress dialog can be cancelled with the back key but not by touching outside it.
	 * Cancelling closes the connection and shows an abort notice; mIsOnProcessDialog keeps
	 * onConnectionClosed from finishing before that notice is acknowledged.
	 */
	private void showProcessDialog(){
		pd = ProgressDialog.show(vncCanvas.getContext(), getResources()
				.getString(R.string.progress_dialog_title), getResources()
				.getString(R.string.progress_dialog_initial_message), true,true,
				new Dialog.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						mIsOnProcessDialog = true;
						rfbConnection.closeConnection();
						h.post(new Runnable() {
							@Override
							public void run() {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										context);
								builder.setTitle("Error");
								builder.setMessage(Html
										.fromHtml("VNC mconnection aborted!"));
								builder.setCancelable(false);
								builder.setPositiveButton("Acknowledged",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												mIsLoginRequired = false;
												setShowDialogResult();
												finish();
												mIsOnProcessDialog = false;
											}
										});
								builder.show();
							}
						});
					}
				});
		pd.setCanceledOnTouchOutside(false);
	}

	/**
	 * Called from the worker thread, so all UI work is posted to h. A lite-version SSL refusal
	 * gets its own notice that finishes the activity on dismiss. An OutOfMemoryError shows
	 * nothing. Any other message is mapped: null gives the generic failure text, text containing
	 * "SSL" the SSL refusal, text containing "EHOSTUNREACH" the unreachable text; any other text
	 * is shown as is.
	 */
	public void handleError(Throwable e) {
		if ("ssl_not_supported_in_lite_version".equals(e.getMessage())) {
			h.post(new Runnable() {
				@Override
				public void run() {
					AlertDialog alert = Utils.liteVersionAlert(context, R.string.ssl_lite_not_supported);
					alert.setButton(Dialog.BUTTON_POSITIVE, "OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									dialog.dismiss();
								}
							});
					alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							mIsLoginRequired = false;
							setShowDialogResult();
							finish();
						}
					});
					alert.show();
				}
			});

		} else if (!(e instanceof OutOfMemoryError)) {

			String errorMessage = e.getMessage();

			if (errorMessage == null) {
				errorMessage = getResources().getString(
						R.string.connection_failed);
			} else if (errorMessage.contains("SSL")) {
				errorMessage = getResources().getString(
						R.string.connection_ssl_refused);
			} else if (errorMessage.contains("EHOSTUNREACH")) {
				errorMessage = getResources().getString(
						R.string.connection_server_not_reachable);
			}

			final String messageToShow = errorMessage;

			h.post(new Runnable() {
				@Override
				public void run() {
					if (certificateDialog != null) {
						certificateDialog.dismiss();
						certificateDialog = null;
					}
					mIsConnManuallyDisconnected = true;
					mIsLoginRequired = false;
					setShowDialogResult();
					Utils.showFatalErrorMessage(context, messageToShow);
				}
			});

		}
	}

	/**
	 * Returns a copy of the array, so callers cannot change the stored key.
	 */
	public byte[] getEncryptionKey() {
		return mEncryptionKey.clone();
	}

	/**
	 * Slides the top margin from its current value to mDisplayHeight minus the hidden handle
	 * height. The flag and the action bar change at once, not when the animation ends. It also
	 * counts as user interaction, which cancels the automatic hide after connecting. rescale asks
	 * the canvas to check its position and scale against the new free space.
	 */
	protected void hideToolbar(boolean rescale) {
		Log.d("hide toolbar", "Hide : " + rescale);
		userHasInteractedWithToolbar = true;
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mToolbar
				.getLayoutParams();
		mCurrentMarginTop = params.topMargin;
		final ValueAnimator animY = ValueAnimator.ofInt(
				mCurrentMarginTop,
				mDisplayHeight
						- Utils.convertDpToPixel(TOOLBAR_HIDING_HEIGHT,
								resources));
		animY.setDuration(ANIMATION_DURATION);
		animY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int value = (Integer) animation.getAnimatedValue();
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mToolbar
						.getLayoutParams();
				params.setMargins(0, value, 0, 0);
				mToolbar.setLayoutParams(params);
			}
		});

		animY.start();
		mToolbarDisplayed = false;

		mFakeActionBar.setVisibility(View.GONE);
		if (rescale)
			vncCanvas.checkPositionAndScale();
	}

	public LinearLayout getFakeActionBar(){
		return mFakeActionBar;
	}

	public boolean isToolbarDisplayed() {
		return mToolbarDisplayed;
	}

	/**
	 * Drag state shared by the holder touch listener and the show and hide animations; each reads
	 * the current top margin back from the layout params before using it.
	 */
	protected int mCurrentMarginTop;
	protected int mMinMarginTop;
	protected int mMaxMarginTop;

	/**
	 * If the keyboard is open, it is hidden first, and the slide waits 450 ms so the 200 ms
	 * deferred hide in showKeyboard(false) has run. Unlike hideToolbar, this does not mark user
	 * interaction.
	 */
	protected void showToolBar() {
		Log.d("show toolbar", "Show ");

		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mToolbar
				.getLayoutParams();
		mCurrentMarginTop = params.topMargin;

		final ValueAnimator animY = ValueAnimator.ofInt(
				mCurrentMarginTop,
				mDisplayHeight
						- Utils.convertDpToPixel(TOOLBAR_SHOWING_HEIGHT,
								resources));
		animY.setDuration(ANIMATION_DURATION);
		animY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animation) {

				animation.getAnimatedValue();
				int value = (Integer) animation.getAnimatedValue();
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mToolbar
						.getLayoutParams();
				params.setMargins(0, value, 0, 0);
				mToolbar.setLayoutParams(params);
			}
		});

		if (keyboardStatus) {
			showKeyboard(false);
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					animY.start();
					mToolbarDisplayed = true;
					mFakeActionBar.setVisibility(View.VISIBLE);
					vncCanvas.refreshBounds();
				}
			}, 450);
		} else {
			animY.start();
			mToolbarDisplayed = true;
			mFakeActionBar.setVisibility(View.VISIBLE);
			vncCanvas.refreshBounds();
		}
	}

	/**
	 * Repaints stop while the activity is not visible. Unless the background-as-foreground setting
	 * is on, leaving the screen also disconnects, which saves the thumbnail and closes the
	 * connection.
	 */
	@Override
	protected void onStop() {
		rfbConnection.disableRepaints();
		if (!backgroundAsForeground) {
			disconnect();
		}
		super.onStop();
	}

	/**
	 * Sets mDisplayHeight to 0 so the pre-draw listener measures the layout again and re-places
	 * the toolbar. If an app password is set and no login dialog is held, the login dialog opens.
	 */
	@Override
	protected void onRestart() {
		rfbConnection.enableRepaints();
		super.onRestart();
		mDisplayHeight = 0;
		if (mTreeObserver.isAlive()) {
			mTreeObserver.addOnPreDrawListener(mPreDrawListener);
		}else{
			mTreeObserver = mMainLayout.getViewTreeObserver();
			mTreeObserver.addOnPreDrawListener(mPreDrawListener);
		}
		if (mAppPassword.compareTo("") != 0 && mLoginDialog == null) {
			Utils.openLoginPasswordDialog(context);
		}
	}

	/**
	 * Runs on every pause, so the caller always sees the latest state: a login is required unless
	 * the session ended on purpose.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mIsLoginRequired = !mIsConnManuallyDisconnected;
		setShowDialogResult();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		database.close();
		mMainLayout.removeView(vncCanvas);
		rfbConnection = null;
		vncCanvas = null;

	}

	/**
	 * Non-lite idle Runnables are cleared only when they could have been scheduled, that is, below
	 * maximumTimeToDisconnect. With no image on the canvas the connection is just closed.
	 * Otherwise the framebuffer is rendered, shrunk to fit a 400 dp square, saved as a JPEG, and
	 * the bean is written to the database before the connection closes.
	 */
	public void disconnect() {
		if (timeToShowTimeOutDailog < maximumTimeToDisconnect) {
			mHandler.removeCallbacks(timeoutRunnable);
			mHandler.removeCallbacks(disconnectRunnable);
		}
		mHandler.removeCallbacks(timeoutRunnableLiteDisconnect);
		mHandler.removeCallbacks(timeoutRunnableLiteMessage);
		final Drawable drawable = vncCanvas.getDrawable();
		if (drawable == null)
			rfbConnection.closeConnection();
		else {
			Bitmap vncBitmap = Bitmap.createBitmap(
					drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(vncBitmap);

			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);

			// Both sides keep the same ratio. If 400 dp is 800 px and the screen is 1920x1080, the
			// scale is min(0.4167, 0.7407) = 0.4167, which gives an 800x450 thumbnail.
			float scale = Math.min(
					(float) Utils.convertDpToPixel(
							400.0F, resources)
							/ drawable.getIntrinsicWidth(),
					(float) Utils.convertDpToPixel(
							400.0F, resources)
							/ drawable.getIntrinsicHeight());
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);

			Bitmap b = Bitmap
					.createScaledBitmap(vncBitmap, (int) (drawable
							.getIntrinsicWidth() * scale), (int) (drawable
							.getIntrinsicHeight() * scale), false);
			vncBitmap.recycle();
			// The thumbnail is named by the current time in milliseconds and kept in the app's
			// private files directory; its path is stored in the bean below.
			String filename = getFilesDir() + File.separator
					+ (new Date()).getTime() + ".jpg";
			FileOutputStream outputStream;
			try {
				outputStream = new FileOutputStream(filename);
				try {
					b.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
					outputStream.flush();
					outputStream.close();
					b.recycle();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}

			mconnection.setPicturePath(filename);
			// Unless the user chose to save the password, it is blanked in the bean before the row
			// is written.
			if (!mSavePassword) {
				ContentValues cv = mconnection.getValues();
				cv.put("PASSWORD", "");
				mconnection.copyFrom(cv);
			}
			mconnection.updateDatabase(database.getWritableDatabase());
			rfbConnection.closeConnection();
		}
	}

	/**
	 * Writes the full-size canvas image as a PNG to a subfolder of the public Pictures directory.
	 * In module test the name is the replay file name without its extension; otherwise it is the
	 * nickname (or the address when the nickname is empty) plus a yyyyMMdd_HHmmss stamp. If
	 * writing fails, the method returns before the media store entry and the toast.
	 */
	public void publicScreenshot() {
		Drawable drawable = vncCanvas.getDrawable();
		Bitmap b = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(b);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);

		File pictureFolder = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File smartClientPictureFolder = new File(pictureFolder, "SmartClient");
		smartClientPictureFolder.mkdir();

		String filename = null;
		if(mModuleTest){
			filename = currentRLDfileToRead.replaceAll(rldFileExtention, "") + ".png";
		}else{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
			String currentDateTimeString = sdf.format(new Date());
			if (mconnection.getNickname().length() != 0) {
				filename = mconnection.getNickname() + "_"
						+ currentDateTimeString + ".png";
			} else {
				filename = mconnection.getAddress() + "_"
						+ currentDateTimeString + ".png";
			}
		}
		File f = new File(smartClientPictureFolder, filename);

		FileOutputStream outputStream;
		try {
			outputStream = new FileOutputStream(f.getAbsolutePath());
			try {
				b.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
				outputStream.flush();
				outputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return;
		}

		if(mModuleTest){
			MediaStore.Images.Media.insertImage(getContentResolver(), b,
					filename, filename.replaceAll(".png", ""));
		}else{
			MediaStore.Images.Media.insertImage(getContentResolver(), b,
					mconnection.getNickname(), mconnection.getNickname());
		}
		Utils.openToast(getResources().getString(
				R.string.screenshot_saved), context);
	}

	/**
	 * Set when the user cancels the password prompt, so the refusal that follows shows no toast;
	 * onAuthRefused clears it again.
	 */
	private boolean authWindowCanceled = false;
	/**
	 * Asks on the UI thread for the password that grants write access. Cancel still answers the
	 * connection, with a fixed string, and sets authWindowCanceled; OK sends the typed text. The
	 * dialog cannot be dismissed any other way.
	 */
	@Override
	public void onAuthNeeded() {
		final Activity activity = this;
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				final EditText input = new EditText(activity);
				input.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				AlertDialog dialog = new AlertDialog.Builder(activity)
						.setTitle(R.string.on_auth_needed_title)
						.setMessage(R.string.on_auth_needed_message)
						.setView(input)
						.setCancelable(false)
						.setNegativeButton(
								R.string.alert_before_leave_negative_button,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										String dummyValue = "@%:?${^()}:<><%$)_%_&_#*$%&*&%";
										authWindowCanceled = true;
										rfbConnection
												.authenticateForceWriteAccessVNC(dummyValue);
									}
								})
						.setPositiveButton(
								R.string.alert_before_leave_positive_button,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										String value = input.getText()
												.toString();
										rfbConnection
												.authenticateForceWriteAccessVNC(value);
									}
								}).create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
		});
	}

	@Override
	public void onAuthGranted() {
		final Activity activity = this;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Utils.openToast(
						getResources().getString(R.string.on_auth_granted),
						activity);
			}
		});
	}

	@Override
	public void onAuthRefused() {
		// A refusal always triggers sendPointerEventAfterAuthRefused. The toast is skipped after a
		// cancelled prompt and in view-only sessions.
		rfbConnection.sendPointerEventAfterAuthRefused();
		if (authWindowCanceled) {
			authWindowCanceled = false;
		} else {
			if(!mconnection.getViewOnly()){
				final Activity activity = this;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Utils.openToast(
								getResources().getString(
										R.string.on_auth_refused), activity);
					}
				});
			}
		}
	}

	/**
	 * A hide is deferred by 200 ms and only runs if mustHideKeyboard is still true, so a
	 * showKeyboard(true) within that time cancels it.
	 */
	protected boolean mustHideKeyboard = false;
	private final Runnable hideAndroidKeyboard = new Runnable() {
		@Override
		public void run() {
			if (mustHideKeyboard) {
				Log.w("RUNNING", "the hide keyboard");
				keyboard.hideSoftInputFromWindow(
						vncCanvas.getWindowToken(), 0);
				mustHideKeyboard = false;
			}
		}
	};

	/**
	 * Gives the canvas focus first so the keyboard input goes to it. Opening waits 500 ms for the
	 * layout to shrink, then measures keyboardSize once. With old height 1200, handle 50 and new
	 * height 700, keyboardSize is 450; a last tap at y 900, below 700, pans the view up by 450 and
	 * records pointOfPan 450 so the later global layout pass can undo it.
	 */
	@Override
	public void showKeyboard(boolean status) {
		vncCanvas.requestFocus();
		vncCanvas.requestFocusFromTouch();
		if (status) {
			keyboard.showSoftInput(vncCanvas, 0);
			h.removeCallbacks(hideAndroidKeyboard);
			mustHideKeyboard = false;
			final int oldHeight = vncCanvas.getHeight();
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					int newHeigth = vncCanvas.getHeight();
					if (keyboardSize == 0) {
						keyboardSize = oldHeight
								- calculateBottomToolbarHandleSize()
								- newHeigth;
					}

					if (lastClickY > newHeigth) {
						autopanned = true;
						pointOfPan = lastClickY - keyboardSize;
						vncCanvas.verticalPan(lastClickY, -keyboardSize);
					}
					// Registered only after the resize has happened, so the listener's single run
					// marks the keyboard as closed rather than catching the opening layout.
					mTreeObserver
							.addOnGlobalLayoutListener(mGlobalLayoutListener);
					keyboardStatus = true;
				}
			}, 500);
		} else {
			mustHideKeyboard = true;
			h.postDelayed(hideAndroidKeyboard, 200);
		}
	}

	@Override
	public void onBackPressed() {
		alertBeforeDisconnect();
	}

	/**
	 * Confirming marks the end as deliberate, so no login is requested, and then disconnects.
	 */
	public void alertBeforeDisconnect() {
		new AlertDialog.Builder(this)
				.setMessage(R.string.alert_before_disconnect_title)
				.setCancelable(false)
				.setPositiveButton(
						R.string.alert_before_leave_positive_button,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								mIsConnManuallyDisconnected = true;
								mIsLoginRequired = false;
								disconnect();
							}
						})
				.setNegativeButton(
						R.string.alert_before_leave_negative_button, null)
				.show();
	}

	/**
	 * Always returns true, so the system handles no key on this screen. Back asks to disconnect;
	 * other keys go to the server unless the session is view-only.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent evt) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.d("KEYDOWN", keyCode + "");
			alertBeforeDisconnect();
		} else if (!mViewOnlyMode) {
			rfbConnection.processLocalKeyEvent(keyCode, evt);
		}
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent evt) {
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			// Menu toggles the toolbar only while the keyboard is hidden. The key is still
			// forwarded to the server unless the view is read-only.
			if (keyCode == KeyEvent.KEYCODE_MENU && !keyboardStatus) {
				if (mToolbarDisplayed) {
					hideToolbar(true);
				} else {
					showToolBar();

				}
			}
			if (!mViewOnlyMode)
				rfbConnection.processLocalKeyEvent(keyCode, evt);
		}
		return true;
	}

	/**
	 * keyboardSize is reset so the next keyboard opening measures it again for the new shape. The
	 * pre-draw listener is re-added to pick up the new height, and the orientation preference is
	 * requested again.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d("Conf", "on conf changed");
		keyboardSize = 0;
		if (mTreeObserver.isAlive()) {
			mTreeObserver.addOnPreDrawListener(mPreDrawListener);
		}else{
			mTreeObserver = mMainLayout.getViewTreeObserver();
			mTreeObserver.addOnPreDrawListener(mPreDrawListener);
		}
		if (mOrientationPreferences == 2) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		} else if (mOrientationPreferences == 1) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
	}

	/**
	 * The top margin is the layout height minus the visible strip. Before the first measurement
	 * mDisplayHeight is 0, so the margin is negative until the pre-draw listener calls this again.
	 */
	public void positionToolbar() {
		Log.d("position", "toolbar");

		int marginTop = mDisplayHeight;
		if (mToolbarDisplayed) {
			marginTop -= Utils.convertDpToPixel(TOOLBAR_SHOWING_HEIGHT,
					resources);
			ViewGroup.LayoutParams params = mToolbar.getLayoutParams();
			((ViewGroup.MarginLayoutParams) params).setMargins(0, marginTop, 0,
					0);
			mToolbar.setLayoutParams(params);

		} else {
			marginTop -= Utils.convertDpToPixel(TOOLBAR_HIDING_HEIGHT,
					resources);
			ViewGroup.LayoutParams params = mToolbar.getLayoutParams();
			((ViewGroup.MarginLayoutParams) params).setMargins(0, marginTop, 0,
					0);
			mToolbar.setLayoutParams(params);
		}
	}

	/**
	 * Sizes the canvas subtracts from its free area: the top bar only while the toolbar is shown,
	 * and at the bottom the shown or hidden strip, or 0 while the keyboard is open.
	 */
	public int calculateTopToolbarSize() {
		return mToolbarDisplayed ? mFakeActionBar.getHeight() : 0;

	}

	public int calculateBottomToolbarSize() {
		return keyboardStatus ? 0 : (mToolbarDisplayed ? Utils
				.convertDpToPixel(TOOLBAR_SHOWING_HEIGHT, resources)
				: Utils.convertDpToPixel(TOOLBAR_HIDING_HEIGHT,
		resources));
	}

	public int calculateBottomToolbarHandleSize() {
		return keyboardStatus ? 0 : Utils.convertDpToPixel(
				TOOLBAR_HIDING_HEIGHT, resources);
	}

	/**
	 * Builds the canvas image on the UI thread from the connection's pixel buffer and geometry,
	 * then reapplies the stored cursor state, layout and view-only flags before rescaling. Five
	 * seconds later the toolbar hides, unless the user has touched it or the activity is
	 * finishing.
	 */
	@Override
	public void onConnectionCompleted() {
		if (pd.isShowing()) {
			pd.dismiss();
		}
		h.post(new Runnable() {

			@Override
			public void run() {
				Log.e("connectionComplete", " create drawable");
				VncCanvasDrawable drawable = new VncCanvasDrawable(
						rfbConnection.getBitmapPixels(), rfbConnection.getFrameBufferWidth(),
						rfbConnection.getFrameBufferHeight(), rfbConnection.getDeviceWidth(),
						rfbConnection.getDeviceHeight(), rfbConnection.framebufferoffsetX(),
						rfbConnection.framebufferoffsetY());
				vncCanvas.setImageDrawable(drawable);
				setMousePosition(mouseX, mouseY);
				setActiveUser(activeUser);
				vncCanvas.updateDeviceLayout(mdeviceLayoutEnabled);
				vncCanvas.setReadOnlyMode(mViewOnlyMode);
				vncCanvas.rescale();
			}
		});
		h.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (!isFinishing()) {
					if (!userHasInteractedWithToolbar) {
						hideToolbar(true);
					}
				}
			}
		}, 5000);
	}

	/**
	 * Each pointer or external event restarts the idle timeout before it is sent to the
	 * connection.
	 */
	public boolean processPointerEvent(MotionEvent evt, boolean downEvent) {
		return processPointerEvent(evt, downEvent, false);
	}

	public boolean processPointerEvent(MotionEvent evt, boolean downEvent,
			boolean useRightButton) {
		setTimeout();
		return rfbConnection.processPointerEvent((int) evt.getX(),
				(int) evt.getY(), evt.getAction(), evt.getMetaState(),
				downEvent, useRightButton);
	}

	public boolean handleExternalEvent(MotionEvent e) {
		setTimeout();
		return rfbConnection.handleExternalEvent(e);
	}

	@Override
	public void updateView() {
		vncCanvas.invalidate();
	}

	/**
	 * Acts only when the connection is no longer meant to stay up. It dismisses the countdown
	 * dialog, hides the canvas, publishes the result, and finishes unless the abort notice is
	 * still open. A running countdown is cancelled and, outside lite builds and while not
	 * finishing, a disconnect is posted.
	 */
	@Override
	public void onConnectionClosed() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (rfbConnection != null && !rfbConnection.getMaintainConnection()) {
					if (alertDialog != null && alertDialog.isShowing()) {
						alertDialog.dismiss();
						alertDialog = null;
					}
					vncCanvas.setVisibility(View.GONE);
					setShowDialogResult();
					if(!mIsOnProcessDialog){
						finish();
					}
					if (timer != null) {
						timer.cancel();
						timer = null;
						mIsLoginRequired = false;
						mIsConnManuallyDisconnected = true;
						if (!mLiteVersion && !isFinishing()) {
							mHandler.post(disconnectRunnable);
						}
					}
				}
			}
		});
	}

	@Override
	public boolean liteVersion() {
		return mLiteVersion;
	}

	@Override
	public boolean shouldEnforceEncryption() {
		return mconnection.getEnforceEncryption();
	}

	/**
	 * Called on the worker thread when the stored certificate does not match or none is stored.
	 * The title text depends on errorNumber, which tells a changed certificate from a new one. If
	 * the certificate cannot be shown, the read-error text is used and the decline button is
	 * hidden.
	 */
	@Override
	public void verifyCertificate(X509Certificate certificate) {
		mconnection.getCertificate();
		byte[] certData = null;

		boolean certificateRead = false;
		String displayStringDefaultMsg = getResources().getString(
				R.string.ssl_certificate_read_error);
		String displayString = "";

		String dialogWhichKeyChanged = "";

		try {
			certData = certificate.getEncoded();
			if (rfbConnection.errorNumber == VncConstants.CERTIFICATES_MISMATCH_ERROR) {
				dialogWhichKeyChanged = getResources().getString(
						R.string.SCVNCVC_SSL_Different_Certificate);
			} else {
				dialogWhichKeyChanged = getResources().getString(
						R.string.SCVNCVC_SSL_New_Certificate);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			displayString = Utils.displayStringForCertificate(certificate);
		} catch (CertificateEncodingException e) {
			e.printStackTrace();
		}

		// Set when the certificate could be read and shown
		certificateRead = !displayString.equals("");

		final String finalDisplayString = !certificateRead ? displayStringDefaultMsg
				: dialogWhichKeyChanged + displayString;

		if (pd.isShowing()) {
			pd.dismiss();
		}

		final byte[] certDataFinal = certData;
		final boolean certificateReadFinal = certificateRead;

		final VncCanvasActivity activity = this;

		h.post(new Runnable() {
			@Override
			public void run() {
				activity.vncCanvas.setVisibility(View.INVISIBLE);
				certificateDialog = new AlertDialog.Builder(context)
						.setTitle(R.string.ssl_certificate)
						.setMessage(finalDisplayString).setCancelable(false)
						.setPositiveButton(R.string.ssl_accept_certificate,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										// Accepting a readable certificate stores it in the bean
										// and reconnects with a new connection, which is now
										// checked against that stored data. Accepting an
										// unreadable one only marks the end as deliberate.
										if (certificateReadFinal) {
											mconnection
													.setCertificate(certDataFinal);
											activity.vncCanvas
													.setVisibility(View.VISIBLE);
											initializeVncConnection();
											setTimeout();
										} else {
											mIsConnManuallyDisconnected = true;
										}
									}
								})
						.setNegativeButton(R.string.ssl_decline_certificate,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										mIsConnManuallyDisconnected = true;
										mIsLoginRequired = false;
										setEncrpytionIndicatorImage(false);
										vncCanvas.setVisibility(View.GONE);
										setShowDialogResult();
										finish();
									}
								}).create();
				certificateDialog.show();
				if (!certificateReadFinal) {
					Button button = certificateDialog
							.getButton(Dialog.BUTTON_NEGATIVE);
					button.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	/**
	 * An active user gets no cursor overlay; otherwise the no-input cursor marks that input is not
	 * accepted.
	 */
	@Override
	public void setActiveUser(boolean activeUser) {
		this.activeUser = activeUser;
		if (activeUser) {
			vncCanvas.setCursor(null);
		} else{
			vncCanvas.setCursor(cursorNoInput);
		}
	}

	@Override
	public void setMousePosition(int x, int y) {
		mouseX = x;
		mouseY = y;
		vncCanvas.setMousePosition(x, y);
	}

	public boolean isDeviceLayoutEnabled() {
		return mdeviceLayoutEnabled;
	}

	@Override
	public Resources getActivityResources() {
		return getResources();
	}

	/**
	 * Called by the canvas on each tap; showKeyboard uses lastClickY to decide on auto-pan.
	 */
	public void setClickEventScreenPosition(int x, int y) {
		lastClickX = x;
		lastClickY = y;
	}
	/**
	 * Non-lite idle timeout, rescheduled on every interaction by setTimeout.
	 */
	private final Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			showTimeoutAlertDialog();
		}
	};
	/**
	 * Lite builds show the same countdown dialog at the fixed 60 s mark.
	 */
	private final Runnable timeoutRunnableLiteMessage = new Runnable() {
		@Override
		public void run() {
			showTimeoutAlertDialog();

		}
	};
	/**
	 * At 120 s in lite builds the canvas is hidden and a notice is shown; dismissing it
	 * disconnects.
	 */
	private final Runnable timeoutRunnableLiteDisconnect = new Runnable() {
		@Override
		public void run() {
			vncCanvas.setVisibility(View.GONE);
			AlertDialog alertDialog = Utils.liteVersionAlert(context,
					R.string.alert_on_lite_disconnect);
			alertDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							disconnect();
						}
					});
			alertDialog.show();
		}
	};
	private final Runnable disconnectRunnable = new Runnable() {
		@Override
		public void run() {
			disconnect();
		}
	};

	/**
	 * Outside lite builds each call pushes the countdown dialog back by the full idle time, so any
	 * interaction resets it; at or above maximumTimeToDisconnect nothing is scheduled. Lite builds
	 * schedule their two fixed timeouts on the first call only, counted from that call, whatever
	 * the user does later.
	 */
	public void setTimeout() {
		if (!mLiteVersion) {
			if (timeToShowTimeOutDailog < maximumTimeToDisconnect) {
				mHandler.removeCallbacks(timeoutRunnable);
				mHandler.postDelayed(timeoutRunnable,
						timeToShowTimeOutDailog);
			}
		} else {
			if (!mTimeOutSet) {
				mHandler.postDelayed(timeoutRunnableLiteMessage,
						timeToTimeOutLiteMessage);
				mHandler.postDelayed(timeoutRunnableLiteDisconnect,
						timeToTimeOutLiteDisconnect);
				mTimeOutSet = true;
			}
		}
	}

	/**
	 * Shows a 60 s countdown that updates once a second. Tapping the title, the text or outside
	 * the dialog cancels it, which stops the countdown, removes a pending disconnect and re-arms
	 * the idle timeout. When it runs out, the session is marked deliberate and, outside lite
	 * builds, disconnected. The dialog is kept in alertDialog so onConnectionClosed can dismiss
	 * it.
	 */
	private void showTimeoutAlertDialog() {
		alertDialog = new AlertDialog.Builder(context).create();
		TextView title = new TextView(context);
		title.setText(R.string.timeout_dialog_title);
		title.setPadding(10, 10, 10, 10);
		title.setGravity(Gravity.CENTER);
		title.setTextSize(20);

		final TextView message = new TextView(context);
		message.setText(String.format("%d s",
				TimeUnit.MILLISECONDS.toSeconds(timeToDisconnect)));
		message.setPadding(10, 10, 10, 10);
		message.setGravity(Gravity.CENTER);
		message.setTextSize(20);

		timer = new CountDownTimer(timeToDisconnect, 1000) {
			public void onTick(long millisUntilFinished) {

				message.setText(String.format("%d s", TimeUnit.MILLISECONDS
						.toSeconds(millisUntilFinished)));
				message.invalidate();
			}

			public void onFinish() {
				if (alertDialog != null && alertDialog.isShowing()) {
					alertDialog.dismiss();
				}
				mIsLoginRequired = false;
				mIsConnManuallyDisconnected = true;
				if (!mLiteVersion && !isFinishing()) {
					mHandler.post(disconnectRunnable);
				}
			}
		};

		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.setCustomTitle(title);
		alertDialog.setView(message);
		alertDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						mHandler.removeCallbacks(disconnectRunnable);
						timer.cancel();
						setTimeout();
					}
				});
		title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.cancel();
			}
		});
		message.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.cancel();
			}
		});

		if(this != null){
			alertDialog.show();
			timer.start();
		}
	}

	/**
	 * Reuses the launching intent as the result and sets the login-required flag on it; because
	 * this runs at every exit point, the last value set is what the caller receives.
	 */
	private void setShowDialogResult() {
		Intent resultIntent = getIntent();
		resultIntent.putExtra("android.androidVNC.autoDisconnectNotifier", mIsLoginRequired);
		setResult(Activity.RESULT_OK, resultIntent);
	}

}
