package com.siemens.smartclient;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.siemens.db.EncodeDecodeAES;
import com.siemens.db.EncryptionSeed;
import com.siemens.info.AppResources;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * Static helpers for dialogs, toasts, certificates and stored connections. The toast, the login
 * dialog and isLoginDone are static fields shared by every caller.
 */
public class Utils {

	private static final int VERSION_CODE_AFTER_APP_PASSWORD = 8;
	private static final int VERSION_CODE_BEFORE_APP_PASSWORD = 7;
	private static EncryptedConnectionBean mConnectionRecord;
	public static int shortPasswordLenth = 8;
	public static int maxPasswordLenth = 32;
	public static AlertDialog mLoginDialog = null;
	public static Toast toast = null;
	public static boolean isLoginDone = true;

	/**
	 * Shows a dialog window with two buttons : Yes and No
	 * 
	 * @param context
	 * @param title
	 * @param message
	 * @param onYesListener
	 * @param onNoListener
	 */
	public static void showYesNoPrompt(Context context, String title,
			String message, DialogInterface.OnClickListener onYesListener,
			DialogInterface.OnClickListener onNoListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(title);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(message);
		// With cancel disabled, only Yes or No can close the prompt.
		builder.setCancelable(false);
		builder.setPositiveButton("Yes", onYesListener);
		builder.setNegativeButton("No", onNoListener);
		builder.show();
	}

	/**
	 * get ActivityManager
	 * 
	 * @param ctx
	 * @return ActivityManager
	 */
	public static ActivityManager getActivityManager(Context ctx) {
		ActivityManager result = (ActivityManager) ctx
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Throws instead of returning null, so callers never have to check the result.
		if (result == null) {
			throw new UnsupportedOperationException(
					"Could not retrieve ActivityManager");
		}

		return result;
	}

	/**
	 * get memory info
	 * 
	 * @param ctx
	 * @return MemoryInfo
	 */
	public static ActivityManager.MemoryInfo getMemoryInfo(Context ctx) {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		getActivityManager(ctx).getMemoryInfo(info);

		return info;
	}

	/**
	 * Displays an error message in a dialog box
	 * 
	 * @param ctx
	 * @param message
	 */
	public static void showErrorMessage(Context ctx, String message) {
		showMessage(ctx, R.string.error, message,
				android.R.drawable.ic_dialog_alert, null);
	}

	/**
	 * Displays an fatal error message in a dialog and finishes the current
	 * activity
	 * 
	 * @param ctx
	 * @param message
	 */
	public static void showFatalErrorMessage(final Context ctx, String message) {
		// ctx must be an Activity. Otherwise the cast fails when OK is pressed.
		showMessage(ctx, R.string.error, message,
				android.R.drawable.ic_dialog_alert,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((Activity) ctx).finish();
					}
				});
	}

	public static void showMessage(Context ctx, int title, String message,
			int icon, DialogInterface.OnClickListener ackHandler) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

		builder.setTitle(title);
		// The message is parsed as HTML, so characters such as '<' and '&' in plain text are
		// interpreted as markup.
		builder.setMessage(Html.fromHtml(message));
		builder.setCancelable(false);
		builder.setPositiveButton("OK", ackHandler);
		builder.setIcon(icon);
		builder.show();
	}

	/**
	 * Convert the size according to the display density
	 * 
	 * @param dp
	 * @param resources
	 * @return
	 */
	public static int convertDpToPixel(float dp, Resources resources) {
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// 160 dpi is the baseline density. For example, 10 dp at 320 dpi gives 20 px. The cast
		// truncates toward zero.
		return (int) (dp * (metrics.densityDpi / 160f));
	}

	/**
	 * Convert the size according to the display density when orientation
	 * changes.
	 * 
	 * @param pixels
	 * @param resources
	 * @return
	 */
	public static int convertPixelsToDp(float pixels, Resources resources) {
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// This is the inverse of convertDpToPixel, and it also truncates. For example, 25 px at
		// 320 dpi gives 12 dp.
		return (int) (pixels / (metrics.densityDpi / 160f));
	}

	public static String displayStringForCertificate(X509Certificate certificate)
			throws CertificateEncodingException {

		String issuerDetails = "";
		String subjectDetails = "";
		String thumbprint = "";
		Date validityBegin = null;
		Date validityEnd = null;
		SimpleDateFormat formatter = new SimpleDateFormat("dd/ MMM/ yyyy");
		if (certificate != null) {
			/* Gets the Issuer details */
			issuerDetails = certificate.getIssuerX500Principal().getName();

			/* Gets the Subject details */
			subjectDetails = certificate.getSubjectX500Principal().getName();

			validityBegin = certificate.getNotBefore();
			validityEnd = certificate.getNotAfter();

			try {
				/* Gets the thumbprint of the certificate */
				thumbprint = getThumbprint(certificate.getEncoded());
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}
		StringBuilder builder = new StringBuilder("");
		// An empty thumbprint means the certificate was null or the digest was unavailable. In
		// that case the whole result is an empty string, with no issuer, subject or dates.
		if (!thumbprint.equals("")) {
			builder.append("\n\nThumbprint:")
					.append("\n")
					.append(thumbprint)
					.append("\n\n")
					.append("Issued to:")
					.append("\n")
					.append(subjectDetails)
					.append("\n\n")
					.append("Issued by:")
					.append("\n")
					.append(issuerDetails)
					.append("\n\n")
					.append("Validity").append("\n").append("From: ");
			if (validityBegin != null)
				builder.append(formatter.format(validityBegin));
			builder.append("\n").append("To: ");
			if (validityEnd != null)
				builder.append(formatter.format(validityEnd));
		}
		return builder.toString();
	}

	/**
	 * Returns the thumbprint of the certificate
	 * 
	 * @param certificateData
	 * @return A formatted thumbprint
	 * @throws NoSuchAlgorithmException
	 */
	private static String getThumbprint(byte[] certificateData)
			throws NoSuchAlgorithmException {

		MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.update(certificateData);
		byte[] certificateDataCalculatedUsingSha256 = md.digest();

		if (certificateDataCalculatedUsingSha256.length == 0) {
			md = MessageDigest.getInstance("SHA-1");
			md.update(certificateData);
			certificateDataCalculatedUsingSha256 = md.digest();
		}
		// just for formatting the SHA2 , to add some "blank" !
		String sha2HexString = hexify(certificateDataCalculatedUsingSha256);

		StringBuilder b = new StringBuilder(sha2HexString);

		// The buffer grows by one character with each insert, so every hex pair ends up three
		// characters long and multiples of three always land just before a pair. For "AB12CD" the
		// loop gives " AB 12 CD", and the leading blank is removed below, leaving "AB 12 CD". A
		// SHA-256 digest of 32 bytes gives 64 hex digits and 95 characters.
		for (int idx = 0; idx < b.length(); idx++) {
			if (idx % 3 == 0) {
				b.insert(idx, " ");
			}
		}
		if (b.length() > 0) {
			b.deleteCharAt(0);
		}
		return b.toString();
	}

	/**
	 * Returns a string of the Hex fingerprint of the certificate
	 * 
	 * @param bytes
	 * @return
	 */
	private static String hexify(byte bytes[]) {

		char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'a', 'b', 'c', 'd', 'e', 'f' };

		StringBuffer buf = new StringBuffer(bytes.length * 2);

		for (int i = 0; i < bytes.length; ++i) {
			// Bytes are signed, so the high nibble is masked before shifting. For a byte of -1
			// (0xFF), & 0xf0 gives 0xF0 and >> 4 gives 15, which selects 'f'. The output is
			// upper-cased at the end.
			buf.append(hexDigits[(bytes[i] & 0xf0) >> 4]);
			buf.append(hexDigits[bytes[i] & 0x0f]);
		}
		return buf.toString().toUpperCase();
	}

	/**
	 * Builds the lite version dialog with a button leading to the full
	 * version in the market.
	 * 
	 * @param titleResource
	 * @return AlertDialog
	 */
	public static AlertDialog liteVersionAlert(final Context context,
			int titleResource) {

		TextView msg = new TextView(context);
		msg.setText(titleResource);
		msg.setPadding(10, 10, 10, 10);
		msg.setGravity(Gravity.CENTER);
		msg.setTextSize(20);

		Button fullVersionButton = new Button(context);
		fullVersionButton.setPadding(10, 10, 10, 10);
		fullVersionButton.setGravity(Gravity.CENTER);
		fullVersionButton.setText(R.string.full_version);

		LinearLayout lilay = new LinearLayout(context);
		lilay.setOrientation(LinearLayout.VERTICAL);
		lilay.addView(msg);
		lilay.addView(fullVersionButton);

		final AlertDialog liteVersionAlert = new AlertDialog.Builder(context)
				.setView(lilay)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();

		// The dialog can only be closed through its buttons. It is returned unshown, so the caller
		// must show it.
		liteVersionAlert.setCancelable(false);
		liteVersionAlert.setCanceledOnTouchOutside(false);

		fullVersionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				liteVersionAlert.dismiss();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri
						.parse("market://details?id=com.siemens.smartclient"));
				context.startActivity(intent);
			}
		});

		return liteVersionAlert;
	}

	/**
	 * Getting the MacSeed.
	 * 
	 * @return The MacSeed.
	 */
	public static String getMacSeed() {
		WifiManager wifiMng = (WifiManager) AppResources.getContext()
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMng.getConnectionInfo();

		// Takes only the first 16 characters of the MAC string. A colon-separated MAC has 17, so
		// its last character is dropped. substring throws if the string is shorter than 16.
		return wifiInfo.getMacAddress().substring(0, 16);
	}

	/**
	 * opens Toast for time duration Toast.LENGTH_SHORT
	 * 
	 * @param message
	 * @param context
	 */
	public static void openToast(String message, Context context) {
		int duration = Toast.LENGTH_SHORT;
		CharSequence text = message;
		// An earlier toast is cancelled while its view is still on screen, and always when it has
		// no view (text toasts from API 30 on); otherwise the reference is simply replaced.
		if (Utils.toast != null) {
			if (Utils.toast.getView() == null || Utils.toast.getView().isShown()) {
				Utils.toast.cancel();
				Utils.toast = null;
			}
		}

		Utils.toast = Toast.makeText(context, text, duration);
		Utils.toast.show();
	}

	/**
	 * opens Toast for time duration Toast.LENGTH_LONG
	 * 
	 * @param message
	 * @param context
	 */
	public static void openToastForLongerDuration(String message,
			Context context) {
		int duration = Toast.LENGTH_LONG;
		CharSequence text = message;
		if (Utils.toast != null) {
			if (Utils.toast.getView() == null || Utils.toast.getView().isShown()) {
				Utils.toast.cancel();
				Utils.toast = null;
			}
		}
		Utils.toast = Toast.makeText(context, text, duration);
		Utils.toast.show();
	}

	/* Method to open Dialog with a message */
	public static void openDialog(String message, String titleString,
			Context context) {
		TextView title = new TextView(context);
		title.setText(titleString);
		title.setPadding(10, 10, 10, 10);
		title.setGravity(Gravity.CENTER);
		title.setTextSize(20);

		new AlertDialog.Builder(context).setMessage(message)
				.setCustomTitle(title).setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				}).show();
	}

	/**
	 * Opening Login Password Dialog Box.
	 * 
	 * @param context : Context.
	 */
	public static void openLoginPasswordDialog(final Context context) {

		// isLoginDone stays false until a correct password is entered. Any earlier login dialog is
		// dismissed first, so only one is tracked in mLoginDialog.
		Utils.isLoginDone = false;

		if (Utils.mLoginDialog != null) {
			Utils.mLoginDialog.dismiss();
			Utils.mLoginDialog = null;
		}

		TextView label = new TextView(context);
		label.setText(R.string.authentication_password);
		label.setPadding(10, 10, 10, 10);
		label.setGravity(Gravity.LEFT);
		label.setTextSize(20);

		final EditText input = new EditText(context);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);// for type="textPassword" and
										// type="Password"

		TextView title = new TextView(context);
		title.setText(R.string.login_password);
		title.setPadding(10, 10, 10, 10);
		title.setGravity(Gravity.CENTER);
		title.setTextSize(20);

		ScrollView sv = new ScrollView(context);
		LinearLayout lilay = new LinearLayout(context);
		sv.addView(lilay);
		lilay.setOrientation(LinearLayout.VERTICAL);
		lilay.addView(label);
		lilay.addView(input);

		Utils.mLoginDialog = new AlertDialog.Builder(context)
				.setCustomTitle(title)
				.setView(sv)
				.setCancelable(false)
				.setPositiveButton(R.string.login_password,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {
							}
						}).create();

		// The click handler is replaced on show so that a wrong password keeps the dialog open
		Utils.mLoginDialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(final DialogInterface theDialog) {
				Utils.mLoginDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new Button.OnClickListener() {

					@Override
					public void onClick(View v) {
						byte[] encryptionKey = EncryptionSeed
								.getEncryptionKey(input.getText().toString(),
										context);
						// A null key is the only signal for a wrong password. The dialog stays
						// open, and the field is cleared after every attempt, whether it succeeded
						// or failed.
						if (encryptionKey == null) {
							Utils.openToast(
									context.getString(R.string.wrong_password),
									context);
						} else {
							Utils.mLoginDialog = null;
							theDialog.dismiss();
							Utils.isLoginDone = true;
						}
						input.setText("");
					}
				});
			}
		});

		mLoginDialog.show();

	}

	/**
	 * Once the App password is reset, all the passwords/Address/Certificate
	 * saved in the DB should to be erased. This method will carry out this
	 * operation.
	 * 
	 * @param database
	 *            : Database instance.
	 * @param encryptionKey
	 *            : Encryption key.
	 */
	public static void eraseConnPasswordOnReset(VncDatabase database,
			byte[] encryptionKey) {

		ArrayList<EncryptedConnectionBean> connections = new ArrayList<EncryptedConnectionBean>();
		EncryptedConnectionBean connectionRecord = new EncryptedConnectionBean(
				encryptionKey);
		// Sets the shared static key before any record is read or written, so it also affects
		// every other user of EncryptedConnectionBean.
		EncryptedConnectionBean.ENCRYPTION_KEY = encryptionKey;

		EncryptedConnectionBean.fillList(database.getReadableDatabase(),
				connections);

		// One connectionRecord is reused for every row. Rows whose values are null are skipped and
		// left untouched.
		for (EncryptedConnectionBean rawConnection : connections) {
			ContentValues cv = rawConnection.getValues();
			String invalidString = "";
			if (cv != null) {
				try {

					cv.put("ADDRESS", invalidString);
					cv.put("CERTIFICATE", invalidString);
					cv.put("PASSWORD", invalidString);

				} catch (Exception e) {
					e.printStackTrace();
				}

				connectionRecord.copyFrom(cv);
				connectionRecord.updateDatabase(database.getWritableDatabase());
			}
		}
	}

	/**
	 * This method will do the migration for old encrypted passwords saved with
	 * using the MacSeed in older versions to the New AppPassword based
	 * Encryption Seed.
	 * 
	 * @param database
	 *            : Database instance
	 * @param encryptionKey
	 *            : Encryption key.
	 */
	public static void changingEncryptionSeed(VncDatabase database,
			byte[] encryptionKey) {

		EncryptedConnectionBean connectionRecord = new EncryptedConnectionBean(
				encryptionKey);
		ArrayList<ConnectionBean> connections = new ArrayList<ConnectionBean>();

		ConnectionBean.fillList(database.getReadableDatabase(), connections);

		for (ConnectionBean rawConnection : connections) {
			ContentValues cv = rawConnection.getValues();
			String password = null;
			if (cv != null) {
				try {

					// If decryption throws, password stays null. That null is then written to
					// PASSWORD, and the row is still re-encrypted and saved.
					password = EncodeDecodeAES.decryptOldData(getMacSeed(),
							cv.getAsString("PASSWORD"));

				} catch (Exception e) {
					e.printStackTrace();
				}
				cv.put("PASSWORD", password);
				EncryptedConnectionBean encryptedConnectionBean = connectionRecord
						.encryptConnectionBean(cv);
				connectionRecord.copyFrom(encryptedConnectionBean);

				connectionRecord.updateDatabase(database.getWritableDatabase());
			}
		}
	}

	/**
	 * Check for version upgradation and accordingly Migrate the Data to New
	 * Version.
	 * 
	 * @param encryptionKey
	 * @param activity
	 * @param mDatabase
	 * @param mAppPassword
	 * @param context
	 */

	public static void checkForDataMigration(byte[] encryptionKey,
			Activity activity, VncDatabase mDatabase, String mAppPassword,
			Context context) {

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(activity.getApplicationContext());
		SharedPreferences.Editor editor = settings.edit();
		// The connection list below is filled once, with the old key, and both loops walk that
		// same list.
		int appOldVersionCode = settings.getInt("VERSION_CODE", -1);

		int appVersionCode;

		try {

			appVersionCode = activity.getPackageManager().getPackageInfo(
					activity.getPackageName(), 0).versionCode;

			ArrayList<EncryptedConnectionBean> connections = new ArrayList<EncryptedConnectionBean>();

			// Assigns the shared static key before the list is filled.
			EncryptedConnectionBean.ENCRYPTION_KEY = encryptionKey;
			EncryptedConnectionBean.fillList(mDatabase.getReadableDatabase(),
					connections);
			Iterator<EncryptedConnectionBean> it = connections.iterator();
			mConnectionRecord = new EncryptedConnectionBean(encryptionKey);
			// A stored version of -1 means no VERSION_CODE was ever saved. The range test only
			// passes for exactly 8, because it needs a value above 7 and at most 8. Only in these
			// cases are rows re-encrypted from encryptionKey to the key built from the app
			// password.
			if (appOldVersionCode == -1
					|| (appOldVersionCode <= VERSION_CODE_AFTER_APP_PASSWORD && appOldVersionCode > VERSION_CODE_BEFORE_APP_PASSWORD)) {
				EncryptionSeed.initializeEncryptionSeed(mAppPassword, context);
				byte[] encryptionNewKey = EncryptionSeed.getEncryptionKey(
						mAppPassword, context);

				while (it.hasNext()) {
					EncryptedConnectionBean rawConnection = it.next();
					ContentValues cv = rawConnection.getValues();
					if (cv != null) {
						mConnectionRecord.copyFrom(cv);
						/*
						 * Checking if it is Demo , deleting it if it is and
						 * skipping to update to database.
						 */
						if (mConnectionRecord.getAddress().equals("203.0.113.66")
								&& mConnectionRecord.getPassword().equals("demo")
								&& mConnectionRecord.getNickname().equals("Demo")
								&& mConnectionRecord.getPort() == 5902) {
							mConnectionRecord.deleteDatabase(mDatabase
									.getWritableDatabase());
							continue;
						}
						// Calling method to do the migration old encrypted
						// passwords
						EncryptedConnectionBean reEncryptedConnectionBean = mConnectionRecord
								.reEncryptConnectionBean(cv, encryptionNewKey,
										encryptionKey, true);
						mConnectionRecord.copyFrom(reEncryptedConnectionBean
								.getValues());
						mConnectionRecord.updateDatabase(mDatabase
								.getWritableDatabase());

					}
				}
			}
			/*
			 * For reading and copying the Saved Connection Details From the
			 * list.Checking if it is Demo , deleting it if it is.
			 */
			Iterator<EncryptedConnectionBean> ite = connections.iterator();
			// This pass runs on every call, whatever the version. It deletes any row matching the
			// demo entry's address, password, nickname and port.
			while (ite.hasNext()) {
				EncryptedConnectionBean rawConnection = ite.next();
				ContentValues cv = rawConnection.getValues();
				if (cv != null) {

					mConnectionRecord.copyFrom(cv);

					/* Checking if it is Demo. */
					if (mConnectionRecord.getAddress().equals("203.0.113.66")
							&& mConnectionRecord.getPassword().equals("demo")
							&& mConnectionRecord.getNickname().equals("Demo")
							&& mConnectionRecord.getPort() == 5902) {

						mConnectionRecord.deleteDatabase(mDatabase
								.getWritableDatabase());
					}
				}
			}
			// The version is saved only after both loops finish. If the package lookup throws,
			// nothing is saved, so the migration check runs again on the next call.
			editor.putInt("VERSION_CODE", appVersionCode);
			editor.commit();

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

}
