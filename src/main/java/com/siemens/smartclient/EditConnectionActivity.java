/*
 * Edits one remote-connection profile (address, port, password, nickname, layout, bandwidth and
 * enforced encryption) and hands the result back to the activity that started it. onCreate builds
 * mConnectionRecord from intent extras (parcelled ContentValues, a fresh record with a new IV, or
 * an autodetected address) and copies it into the widgets. Saving copies the widgets back into the
 * record, checks password length against the encryption box and lite mode, and returns the
 * record's values with RESULT_OK. Leaving compares the widgets with the record and asks for
 * confirmation if anything differs. The save-confirmation opt-out is kept in default shared
 * preferences under SHOW_SAVE_ALERT_AGAIN.
 */
package com.siemens.smartclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.siemens.db.EncodeDecodeAES;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class EditConnectionActivity extends Activity {

	private final Context context = this;
	/**
	 * Positions in the bandwidth spinner: 0 maps to the 32-bit color model and 1 to the 256-color
	 * model, in both directions.
	 */
	private final int highBandwidth = 0;
	private final int lowBandWidth = 1;
	private ImageView mFakeBackButton;
	private EditText
	mAdress,		
	mPort,		
	mPassword,	
	mNickname;
	private Spinner
	mColor,
	mLayoutMode,
	mBandWidthMode;
	private CheckBox mEnforceEncryptionCheckbox;
	private Button mResetCertificateButton;
	private Button mShowCertificateButton;
	private Button mSave;
	private boolean mIsCreatingNew;
	/**
	 * The profile being edited; updateConnectionRecordFromView writes widgets into it and
	 * isProfileEdited compares widgets against it.
	 */
	private EncryptedConnectionBean mConnectionRecord;
	/**
	 * Set as soon as the password field gains focus, so that focus alone counts as an edit even if
	 * the same text is typed again.
	 */
	private boolean mIsPasswordChanged = false;
	private boolean mLiteVersion;
	private byte[] mEncryptionKey = null;
	/**
	 * Read from the intent; onRestart reopens the login dialog only when this is non-empty.
	 */
	private String mAppPassword ;
	/**
	 * Loaded from preferences in initEditConnection, toggled by the checkbox in alertBeforeSave
	 * and written back only when that dialog is confirmed.
	 */
	private boolean showSaveAlertAgain;
	private AlertDialog mLoginDialog = null;
	private AlertDialog mAlertBeforeSave = null;
	private ImageView mEncryptionIndicatorImage;
	/**
	 * Matched case-insensitively against COLORMODEL.toString() to map a stored color model to a
	 * bandwidth position.
	 */
	private String 
	color_24bit  = "24-bit color (4 bpp)",
	color_32bit = "32-bit color (4 bpp)",
	color_256   = "256 colors (1 bpp)";
	/**
	 * Drawable names resolved at runtime through getIdentifier for the encryption indicator.
	 */
	private final String
	encryptionImageFile = "ic_encrypted_indicator", 
	unencryptionImageFile = "ic_unencrypted_indicator";

	public EditConnectionActivity() {
	}

	public EditConnectionActivity(Context context) {
	}

	public AlertDialog getAlertBeforeSaveDialog() {
		return mAlertBeforeSave;
	}

	public void setConnectionRecord(
			EncryptedConnectionBean connection) {

		mConnectionRecord = connection;
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_connection);

		// The record must exist before resetStoredCertificate and updateViewFromConnectionRecord
		// use it, so this runs first.
		initEditConnection();
		getViews();
		setSaveButtonListener();
		setBackButtonListener();
		setPasswordListener();
		setCheckBoxListener();

		// mLiteVersion is only assigned inside getViews, so this check must come after it.
		if(mLiteVersion) {
			mResetCertificateButton.setVisibility(View.GONE);
			mShowCertificateButton.setVisibility(View.GONE);
		} else {
			setResetCertificateListener();
			setShowCertificateListener();
		}
		// Spinners get their adapters here, before updateViewFromConnectionRecord selects
		// positions in them.
		initData();
		updateViewFromConnectionRecord();

		// The launching intent must carry extras; getExtras is dereferenced without a check here
		// and in initEditConnection.
		Bundle extras = getIntent().getExtras();

		// For an autodetected profile the nickname becomes the resource label, a space and the
		// detected address, and the address field gets that address, overwriting what the record
		// filled in.
		if (extras.getBoolean("android.androidVNC.autoDetectFlag")) {
			mNickname.setText(getResources()
					.getString(R.string.autodetected_profile)
					+ " "
					+ extras.getString("android.andoirdVNC.autoDetectAddress"));

			mAdress.setText(extras
					.getString("android.andoirdVNC.autoDetectAddress"));

		}
	} // end of on create()

	private void initEditConnection() {

		Bundle extras = getIntent().getExtras();

		mAppPassword = getIntent().getStringExtra("android.androidVNC.appPASSWORD");
		mEncryptionKey = getIntent().getByteArrayExtra("android.androidVNC.encryptionKey");

		// When the profile was autodetected, a new record is made below unless one was set
		// through setConnectionRecord.
		if(extras.getBoolean("android.androidVNC.autoDetectFlag") == false){


			// Existing profile: a blank bean is built with the key, its certificate is cleared in
			// memory and through resetStoredCertificate, and only then copyFrom fills it from the
			// ContentValues.
			ContentValues cv = extras.getParcelable("android.androidVNC.CONNECTION");
			if (cv != null) {
				mConnectionRecord = new EncryptedConnectionBean(mEncryptionKey);
				mConnectionRecord.setCertificate(null);
				resetStoredCertificate();
				mConnectionRecord.copyFrom(cv);
			} else {
				
				// New profile: the bean gets a freshly generated IV alongside the key.
				mConnectionRecord = new EncryptedConnectionBean(mEncryptionKey, EncodeDecodeAES.generateIV());
				mConnectionRecord.setCertificate(null);
				resetStoredCertificate();
			}

		} else if (mConnectionRecord == null) {
			// Autodetected profile with no record supplied through setConnectionRecord; nothing is
			// copied from the intent.
			mConnectionRecord = new EncryptedConnectionBean(mEncryptionKey, EncodeDecodeAES.generateIV());
		}

		showSaveAlertAgain = 
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).
				getBoolean("SHOW_SAVE_ALERT_AGAIN", true); //True indicating that default value of this setting is true.
	}

	private void getViews() {
		mFakeBackButton = (ImageView) findViewById(R.id.fakeBackButton);
		mAdress = (EditText)findViewById(R.id.textIP);	
		mPort = (EditText)findViewById(R.id.textPORT);		
		mPassword = (EditText)findViewById(R.id.textPASSWORD);	
		mNickname = (EditText)findViewById(R.id.textNickname);
		mEnforceEncryptionCheckbox = (CheckBox) findViewById(R.id.enforceEncrpytionCheckbox);
		mResetCertificateButton = (Button) findViewById(R.id.resetCertificate);
		mShowCertificateButton = (Button) findViewById(R.id.showCertificate);
		// Lite mode depends only on whether the package defines a bool resource named liteversion;
		// getIdentifier returns 0 when it is absent, and the resource's value is never read.
		mLiteVersion = getResources().getIdentifier("liteversion", "bool", getPackageName()) != 0;
		mEncryptionIndicatorImage =(ImageView) findViewById(R.id.encryptionIdicatorImage);

	}

	private void initData() {

		// Every COLORMODEL constant is listed in enum order, so a spinner position equals the
		// constant's ordinal, which updateViewFromConnectionRecord relies on.
		mColor	= (Spinner)findViewById(R.id.colorformat);

		COLORMODEL[] models = COLORMODEL.values();
		ArrayAdapter<COLORMODEL> colorSpinnerAdapter = 
				new ArrayAdapter<COLORMODEL>(this, android.R.layout.simple_spinner_item, models);

		mColor.setAdapter(colorSpinnerAdapter);
		mColor.setSelection(0);

		mLayoutMode = (Spinner)findViewById(R.id.layout_mode);
		// With ArrayAdapter the item id equals the position, so the orientation preference is
		// stored as the selected index.
		mLayoutMode.setAdapter(
				ArrayAdapter.createFromResource(
						this, R.array.layout_mode, android.R.layout.simple_spinner_item));

		mBandWidthMode = (Spinner)findViewById(R.id.bandwidth_mode);
		mBandWidthMode.setAdapter(
				ArrayAdapter.createFromResource(
						this, R.array.bandwidth_mode, android.R.layout.simple_spinner_item));
	}

	private void setSaveButtonListener(){
		mSave = (Button) findViewById(R.id.fakeButtonSave); 
		mSave.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// A non-empty password goes through the confirmation dialog unless the user opted
				// out; otherwise the record is validated and returned at once, and a failed
				// validation keeps the screen open.
				if((mPassword.getText().length() !=0) && showSaveAlertAgain){
					alertBeforeSave();
				} else {
					//No password case or ShowSaveAlert is false, directly save.
					if(updateConnectionRecordFromView()) {
						Intent resultIntent = new Intent();
						// The result uses the same extra key as the incoming profile, so the
						// caller gets ContentValues in the form it passed.
						resultIntent.putExtra("android.androidVNC.CONNECTION", mConnectionRecord.getValues());
						setResult(RESULT_OK, resultIntent);
						finish();
					}
				}
			}
		});
	}

	private void setBackButtonListener(){
		mFakeBackButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				alertBeforeLeave();
			}
		});
	}

	private void setPasswordListener(){
		mPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {
				// Gaining focus clears the field, so a stored password is only ever replaced
				// whole, never edited in place.
				if(hasFocus) {

					mIsPasswordChanged = true;
					mPassword.setText("");
				}
			}
		});
	}

	private void setCheckBoxListener(){
		mEnforceEncryptionCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Lite mode does not support encryption: the box is unchecked again and the
				// unsupported alert shown.
				if(mLiteVersion) {
					buttonView.setChecked(false);
					Utils.liteVersionAlert(context,R.string.ssl_lite_not_supported).show();
				} 
				else {

					int imageIndicatorID = getResources().getIdentifier(encryptionImageFile, "drawable", getPackageName());

					if (isChecked == false) {
						// Unchecking with a password longer than shortPasswordLenth only warns,
						// because saving such a password without encryption is refused later; the
						// box still ends up unchecked.
						if(mPassword.getText().length() > Utils.shortPasswordLenth) {
							Utils.openToastForLongerDuration(getResources().getString(R.string.long_password_encryption_requirement), context);

						} 

						imageIndicatorID = getResources().getIdentifier(unencryptionImageFile, "drawable", getPackageName());
					} 

					mEncryptionIndicatorImage.setImageResource(imageIndicatorID);
				}
			}
		});
	}

	/**
	 * Clears the record's stored certificate through a database helper that is closed again
	 */
	private void resetStoredCertificate() {
		// A database helper is opened for each call and closed right after the certificate reset.
		VncDatabase database = new VncDatabase(context);
		mConnectionRecord.resetCertificate(database.getWritableDatabase());
		database.close();
	}

	private void setResetCertificateListener() {
		mResetCertificateButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Clears the certificate both on the in-memory record and in the database before
				// confirming with a toast.
				mConnectionRecord.setCertificate(null);
				resetStoredCertificate();

				Utils.openToast(getResources().getString(R.string.ssl_certificate_deleted), context);
			}
		});
	}
	private void setShowCertificateListener() {
		mShowCertificateButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Shown when no certificate bytes are stored, and also kept if parsing the stored
				// bytes fails.
				String displayString = getResources().getString(R.string.ssl_no_certificate);
				if (mConnectionRecord.getCertificate() != null) {
					CertificateFactory cf;
					try {
						cf = CertificateFactory.getInstance("X.509");
						X509Certificate storedCertificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(mConnectionRecord.getCertificate()));
						displayString = Utils.displayStringForCertificate(storedCertificate);
					} catch (CertificateException e) {
						e.printStackTrace();
					}
				}
				new AlertDialog.Builder(context)
				.setTitle(R.string.ssl_certificate)
				.setMessage(displayString)
				.setPositiveButton("OK", null)
				.show();
			}
		});		
	}

	/**
	 * Returns false without touching the record when the password breaks a rule: outside lite
	 * mode, a length above shortPasswordLenth and up to maxPasswordLenth needs the encryption box
	 * checked, and anything above maxPasswordLenth is refused; in lite mode anything above
	 * shortPasswordLenth is refused. An empty field stores "".
	 */
	private boolean updateConnectionRecordFromView() {

		boolean ret = false;

		if(mPassword == null) {
			mConnectionRecord.setPassword(null);

		} else {

			int pwdLenth = mPassword.getText().length();

			if(pwdLenth== 0) {

				mConnectionRecord.setPassword("");

			} else {

				if(mLiteVersion == false){

					if(pwdLenth > Utils.shortPasswordLenth &&  pwdLenth <=  Utils.maxPasswordLenth) {

						if(mEnforceEncryptionCheckbox.isChecked() == false) {
							Utils.openToastForLongerDuration(getResources().getString(R.string.long_password_encryption_requirement), context);
							return ret;
						}		        	
					} else if(pwdLenth > Utils.maxPasswordLenth) {

						Utils.openToastForLongerDuration(getResources().getString(R.string.long_password_max_length), context);
						return ret;
					}

				} else {

					if(  pwdLenth > Utils.shortPasswordLenth) {

						Utils.openToastForLongerDuration(getResources().getString(R.string.long_password_lite_version), context);
						return ret;
					} 
				}

				mConnectionRecord.setPassword(mPassword.getText().toString());
			}

		}

		mConnectionRecord.setAddress(mAdress.getText().toString());
		try {
			// An empty or non-numeric port leaves the record's port unchanged and saving still
			// goes ahead.
			mConnectionRecord.setPort(Integer.parseInt(mPort.getText().toString()));
		} catch(NumberFormatException nfe) {
			nfe.printStackTrace();
		}
		mConnectionRecord.setNickname(mNickname.getText().toString());
		mConnectionRecord.setOrientationPreferences(mLayoutMode.getSelectedItemId());

		int selectedBandWidth = mBandWidthMode.getSelectedItemPosition();

		// Position 0 stores C32bit and 1 stores C256; any other position leaves the color model as
		// it was.
		if(selectedBandWidth == highBandwidth) {

			mConnectionRecord.setColorModel(COLORMODEL.C32bit.nameString());

		} else if(selectedBandWidth == lowBandWidth) {

			mConnectionRecord.setColorModel(COLORMODEL.C256.nameString());
		}

		mConnectionRecord.setEnforceEncryption(mEnforceEncryptionCheckbox.isChecked());

		ret = true;
		return ret;
	}

	private void updateViewFromConnectionRecord() {

		if (mConnectionRecord != null) {

			mAdress.setText(mConnectionRecord.getAddress());
			mPort.setText(Integer.toString(mConnectionRecord.getPort()));

			// The record's password must be non-null here, since its length is read directly.
			if(mConnectionRecord.getPassword().length() > 0) {
				mPassword.setText(mConnectionRecord.getPassword());
			} else {
				mPassword.setText("");
			}

			mLayoutMode.setSelection((int) mConnectionRecord.getOrientationPreferences());
			mNickname.setText(mConnectionRecord.getNickname());

			// The stored color model must be a COLORMODEL constant name; valueOf throws
			// IllegalArgumentException otherwise.
			COLORMODEL cm = COLORMODEL.valueOf(mConnectionRecord.getColorModel());

			COLORMODEL[] colors = COLORMODEL.values();
			for (int i = 0; i < colors.length; i++) {
				if (colors[i] == cm) {
					mColor.setSelection(i);
					break;
				}
			}

			// A 24-bit model shows as high bandwidth and the record is switched to 32-bit in
			// memory, so getCurrentBandwidthType then returns 0 and the switch alone does not
			// count as an edit.
			if(cm.toString().equalsIgnoreCase(color_32bit)) {
				mBandWidthMode.setSelection(highBandwidth);
			} else if(cm.toString().equalsIgnoreCase(color_256)) {
				mBandWidthMode.setSelection(lowBandWidth);
			} else if(cm.toString().equalsIgnoreCase(color_24bit)) {
				mBandWidthMode.setSelection(highBandwidth);
				mConnectionRecord.setColorModel(COLORMODEL.C32bit.nameString());
			}

			mEnforceEncryptionCheckbox.setChecked(mConnectionRecord.getEnforceEncryption());
		}
	}

	public void clearView() {
		mNickname.setText("");
		mAdress.setText("");
		// Resets the fields with 5900 as the default port; the record, layout and bandwidth
		// spinners are left alone.
		mPort.setText("5900");
		mPassword.setText("");
		mColor.setSelection(0);
		mEnforceEncryptionCheckbox.setChecked(false);
	}

	public boolean isCreatingNew() {
		return mIsCreatingNew;
	}

	public boolean setCreatingNew(boolean value) {
		mIsCreatingNew = value;
		// Stores the flag; the return value is always false.
		return false;
	}

	@Override
	public void onBackPressed() {
		alertBeforeLeave();
	}

	public static boolean isSameInt(int x1, int x2) {
		// Both comparisons hold only when x1 equals x2, e.g. (5, 5) is true and (5, 6) false.
		return (x1 >= x2) && (x1 <= x2);
	}

	//To check if there are changes have been made to the profile.
	private boolean isProfileEdited() {

		// An empty port counts as an edit and short-circuits before parseInt runs; the encryption
		// term is true when record and checkbox differ, and a color model mapping to neither
		// bandwidth (-1) makes any selection count as an edit.
		return  mIsPasswordChanged ||
				!(mConnectionRecord.getNickname().equals(mNickname.getText().toString()))  ||
				!(mConnectionRecord.getAddress().equals(mAdress.getText().toString()))     ||
				mPort.length() <= 0                                                    ||
						isSameInt(mConnectionRecord.getPort(), Integer.parseInt(mPort.getText().toString())) == false ||  
						isSameInt((int) mConnectionRecord.getOrientationPreferences() , (int) mLayoutMode.getSelectedItemId()) == false ||
						(!mConnectionRecord.getEnforceEncryption() == mEnforceEncryptionCheckbox.isChecked())                    ||
						(isSameInt(mBandWidthMode.getSelectedItemPosition(), getCurrentBandwidthType()) == false);

	}

	public int getCurrentBandwidthType(){

		COLORMODEL cm = COLORMODEL.valueOf(mConnectionRecord.getColorModel());
		// Returns 0 for the 32-bit label, 1 for the 256-color label and -1 for anything else.
		return cm.toString().equalsIgnoreCase(color_32bit) ? highBandwidth :
			cm.toString().equalsIgnoreCase(color_256)  ?  lowBandWidth : -1;
	}


	public void alertBeforeLeave() {

		if(!isProfileEdited()) {
			finish();
		} else {
			// Not cancelable, so the user must pick a button: positive finishes without saving,
			// negative just closes the dialog.
			new AlertDialog.Builder(this)
			.setMessage(R.string.alert_before_leave_message)
			.setCancelable(false)
			.setPositiveButton(R.string.alert_before_leave_positive_button,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {

							finish();
						}
					})

					.setNegativeButton(R.string.alert_before_leave_negative_button,
							null)
							.show();
		}
	}

	public void alertBeforeSave() {

		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		final SharedPreferences.Editor editor = settings.edit();

		CheckBox checkBox = new CheckBox(context);
		checkBox.setText(R.string.dont_show_this_again);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Checking "don't show again" sets the flag to false; it is persisted only by the
				// positive button below.
				showSaveAlertAgain = !isChecked;
			}
		});

		TextView title = new TextView(this);
		title.setText(R.string.alert_before_save_title);
		title.setPadding(10, 10, 10, 10);
		title.setGravity(Gravity.CENTER);
		title.setTextSize(20);

		AlertDialog dialog = new AlertDialog.Builder(this)
		.setCustomTitle(title)
		.setCancelable(false)
		.setView(checkBox)
		.setPositiveButton(R.string.alert_before_leave_positive_button,
				new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {

				// The preference is committed before validation, so it is stored even when the
				// record is then rejected.
				editor.putBoolean("SHOW_SAVE_ALERT_AGAIN", showSaveAlertAgain);
				editor.commit();

				if(updateConnectionRecordFromView()) {

					Intent resultIntent = new Intent();
					resultIntent.putExtra("android.androidVNC.CONNECTION", mConnectionRecord.getValues());
					setResult(RESULT_OK, resultIntent);
					finish();
				}
			}
		})

		.setNegativeButton(R.string.alert_before_leave_negative_button,
				null).show();

		// Kept so getAlertBeforeSaveDialog can return the dialog currently shown.
		mAlertBeforeSave = dialog;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Expects the intent to have supplied the app password; a non-empty one reopens the login
		// dialog on every restart while mLoginDialog is null.
		if(mAppPassword.compareTo("") != 0 && mLoginDialog == null) {
			Utils.openLoginPasswordDialog(context);
		}
	}

}
