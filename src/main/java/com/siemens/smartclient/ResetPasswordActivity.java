package com.siemens.smartclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.siemens.db.EncryptionSeed;

/**
 * This class allows user to reset password. A dialog pops up which gives an information and warns the user about the consequences
 * of resetting the password. The user should then set a new password.
 *
 * Android Activity to reset password.
 */
public class ResetPasswordActivity extends Activity {

	/**
	 * Kept because `this` inside the anonymous listeners refers to the listener, not the activity.
	 */
	private final Context context = this;
	private Button mResetPasswordButton;
	private AlertDialog resetAlert;
	private String mEnterNewPwdFieldText = null;
	private String mConfirmPwdFieldText = null;
	private TextView mEnterNewPassword;
	private TextView mConfirmNewPassword;
	private VncDatabase mDatabase;
	private ImageView mFakeBackButton;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_password);

		mDatabase = new VncDatabase(this);

		mResetPasswordButton = (Button)findViewById(R.id.saveResetPasswordButton);
		mEnterNewPassword = (TextView)findViewById(R.id.textSetNewPasswordInReSetPassword);
		mConfirmNewPassword = (TextView)findViewById(R.id.textConfirmPasswordInReSetPassword);
		mFakeBackButton = (ImageView) findViewById(R.id.fakeBackButton);

		// Click on the reset button asks for confirmation before resetting the password
		mResetPasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				//alert-dialog with confirmation
				TextView title = new TextView(context);
				title.setText(R.string.reset_password);
				title.setPadding(10, 10, 10, 10);
				title.setGravity(Gravity.CENTER);
				title.setTextSize(20);

				resetAlert = new AlertDialog.Builder(context)
						.setCustomTitle(title)
						.setMessage(R.string.resetPassword_alert_info)
						.setCancelable(false)
						.setPositiveButton(R.string.reset_button_text, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								attemptResetPassword();
							}
						})
						.setNegativeButton(R.string.cancel_button_text, null)
						.create();
				resetAlert.show();

			}
		});

		mFakeBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		// Clears both fields so typed passwords do not reappear when the user comes back to this
		// screen.
		mEnterNewPassword.setText("");
		mConfirmNewPassword.setText("");

		super.onRestart();
	}


	/**
	 * This method checks for password entered in both the fields and resets password if its correct,
	 * Dialog alerts in case of any errors
	 */
	private void attemptResetPassword(){
		//read the new password from both fields
		mEnterNewPwdFieldText = mEnterNewPassword.getText().toString();
		mConfirmPwdFieldText = mConfirmNewPassword.getText().toString();

		// compareTo returns 0 only for identical strings, so the match is exact and
		// case-sensitive. Two empty fields also match and reach the reset path.
		if (mEnterNewPwdFieldText.compareTo(mConfirmPwdFieldText) == 0) {
			byte [] encryptionKey;
			if (mEnterNewPwdFieldText.isEmpty()) {
				// The seed is initialized before the key is derived from the same password text.
				EncryptionSeed.initializeEncryptionSeed("",this.context);
				encryptionKey = EncryptionSeed.getEncryptionKey("",this.context);
			} else {
				EncryptionSeed.initializeEncryptionSeed(mEnterNewPwdFieldText,this.context);
				encryptionKey = EncryptionSeed.getEncryptionKey(mEnterNewPwdFieldText,this.context);
			}

			Utils.openToast(context.getString(R.string.saved_password), context);
			// Receives the key derived from the new password just set above.
			Utils.eraseConnPasswordOnReset(mDatabase, encryptionKey);

			Intent intent = getIntent();
			// The caller reads the new password back under this extra name, so both sides must use
			// the same string.
			intent.putExtra("android.androidVNC.appPASSWORD", mEnterNewPwdFieldText);
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else {
			Utils.openDialog(context.getString(R.string.wrong_new_password),
					context.getString(R.string.reset_password), context);
			// After a mismatch both fields are emptied, so the user must re-enter both.
			mEnterNewPassword.setText("");
			mConfirmNewPassword.setText("");
		}
	}
}
