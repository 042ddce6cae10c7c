/*
 * Lets the user replace the app password and hands the outcome back to the activity that launched
 * it. onCreate reads the current password from the launching intent. The save button runs
 * changeLoginPassword, which checks the old password and the confirmation, reseeds EncryptionSeed,
 * and returns the new password with RESULT_OK. The back key and the back image both return the
 * unchanged password with RESULT_CANCELED.
 */
package com.siemens.smartclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.siemens.db.EncryptionSeed;

public class ChangePasswordActivity extends Activity {
	private Button mSavePasswordButton;
	private TextView mOldPasswordField;
	private TextView mNewPasswordField;
	private TextView mConfirmPasswordField;
	private ImageView mFakeBackButton;

	private String mOldPasswordText = null;
	private String mNewPasswordText = null;
	private String mConfirmNewPasswordText = null;
	/**
	 * Current password from the launching intent; changeLoginPassword calls compareTo on it, so
	 * the caller must supply this extra.
	 */
	private String mAppPassword = null;

	private final Context context = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);

		mSavePasswordButton = (Button) findViewById(R.id.saveButtonInChangePassword);
		mOldPasswordField = (TextView) findViewById(R.id.textEnterPasswordInChangePassword);
		mNewPasswordField = (TextView) findViewById(R.id.textSetNewPasswordInChangePassword);
		mConfirmPasswordField = (TextView) findViewById(R.id.textConfirmPasswordInChangePassword);
		mFakeBackButton = (ImageView) findViewById(R.id.fakeBackButton);

		// The same extra key is written back in both result paths, so the caller reads a single
		// key whatever the outcome.
		mAppPassword = getIntent().getStringExtra("android.androidVNC.appPASSWORD");

		mSavePasswordButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				changeLoginPassword();
			
			}
		});

		mFakeBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finishChangePasswordActivityOnCancel();

			}
		});

	}

	@Override
	public void onBackPressed() {
		finishChangePasswordActivityOnCancel();
	}

	@Override
	protected void onRestart() {
		// On return to the foreground, a null key from EncryptionSeed sends the user to the login
		// password dialog before the form is reused.
		byte[] encryptionKey = EncryptionSeed.getEncryptionKey("", context);

		if (encryptionKey == null) {
			Utils.openLoginPasswordDialog(context);
		}

		// Passwords typed before the activity was left are wiped rather than shown again.
		mOldPasswordField.setText("");
		mNewPasswordField.setText("");
		mConfirmPasswordField.setText("");

		super.onRestart();
	}



	private void changeLoginPassword() {
		mOldPasswordText = mOldPasswordField.getText().toString();
		mNewPasswordText = mNewPasswordField.getText().toString();
		mConfirmNewPasswordText = mConfirmPasswordField.getText().toString();

		// Checks the old password first and the confirmation second, using exact, case-sensitive
		// comparisons; each failure shows its own dialog.
		if (mAppPassword.compareTo(mOldPasswordText) == 0) {
			if (mNewPasswordText.compareTo(mConfirmNewPasswordText) == 0) {
				// An empty new password is accepted and seeded as an empty string.
				if (mNewPasswordText.isEmpty()) {
					EncryptionSeed.initializeEncryptionSeed("", context);
				} else {
					EncryptionSeed.initializeEncryptionSeed(mNewPasswordText,
							context);
				}
				Utils.openToast(context.getString(R.string.saved_password),
						context);

				// Reuses the launching intent so its other extras travel back with the new
				// password.
				Intent intent = getIntent();
				intent.putExtra("android.androidVNC.appPASSWORD", mNewPasswordText);
				setResult(RESULT_OK, intent);
				finish();

			} else {
				Utils.openDialog(context.getString(R.string.wrong_new_password),
						context.getString(R.string.change_password), context);
				// Only the two new-password fields are cleared; the correct old password is kept.
				mNewPasswordField.setText("");
				mConfirmPasswordField.setText("");
			}

		} else {
			Utils.openDialog(context.getString(R.string.wrong_old_password),
					context.getString(R.string.change_password), context);
			mOldPasswordField.setText("");
		}
	}

	/**
	 * Sends back the password that came in, so the caller's stored value stays as it was.
	 */
	private void finishChangePasswordActivityOnCancel() {
		Intent intent = getIntent();
		intent.putExtra("android.androidVNC.appPASSWORD", mAppPassword);
		setResult(RESULT_CANCELED, intent);
		finish();
	}

}
