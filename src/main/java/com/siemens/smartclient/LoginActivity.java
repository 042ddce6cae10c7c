/*
 * Asks for the app password and returns it to the launching activity as an activity result. On
 * login, a null key from EncryptionSeed means a wrong password, so a dialog is shown and the field
 * is cleared. Otherwise the data migration check runs with the derived key and the screen
 * finishes. The reset button starts ResetPasswordActivity for a result and passes its password
 * straight back. The back button finishes with a flag asking the caller to close the application.
 */
package com.siemens.smartclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.siemens.db.EncryptionSeed;
import com.siemens.info.InfoListActivity;

import java.util.ArrayList;

public class LoginActivity extends Activity {

	/**
	 * Request code that onActivityResult matches to recognize the reset screen's reply.
	 */
	private static final int RESET_PASSWORD_PAGE = 1;
	/**
	 * Static, so it is shared by all instances and replaced on each onCreate.
	 */
	private static VncDatabase mDatabase;
	private static int VERSION_CODE_BEFORE_APP_PASSWORD = 7;
	private static int VERSION_CODE_AFTER_APP_PASSWORD = 8;

	private ArrayList<EncryptedConnectionBean> mConnections;
	private EncryptedConnectionBean mConnectionRecord;

	private Button mResetButtonInLogin;
	private Button mLoginButtonInLogin;
	private Button mInfoButtonInLogin;
	private TextView mEnterPassword;

	private final Context context = this;

	/**
	 * Null until a login attempt or a reset result sets it; this is the value returned by
	 * finishLoginActivity and passed to the info screen.
	 */
	private String mAppPassword = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		mResetButtonInLogin = (Button) findViewById(R.id.resetButtonInLogin);
		mLoginButtonInLogin = (Button) findViewById(R.id.loginButtonInLogin);
		mInfoButtonInLogin = (Button) findViewById(R.id.loginPageButtonInfo);
		mEnterPassword = (TextView) findViewById(R.id.textEnterPassword);

		mLoginButtonInLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				attemptLogin();
			}				
		});

		mResetButtonInLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				showResetPasswordScreen();
			}				
		});

		mInfoButtonInLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				showInfoScreen();
			}				
		});

		mDatabase = new VncDatabase(this);
	}

	@Override
	public void onBackPressed() {
		finishLoginActivity(true);
	}

	@Override
	protected void onRestart() {
		// Clears the field so it is empty each time the screen comes back to the foreground.
		mEnterPassword.setText("");
		super.onRestart();
	}

	protected void showResetPasswordScreen() {
		final Intent intent = new Intent(this, ResetPasswordActivity.class);			
		startActivityForResult(intent, RESET_PASSWORD_PAGE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a RESULT_OK reply is handled; a cancelled reset leaves the login screen open.
		if (resultCode == RESULT_OK) {
			switch(requestCode)
			{
			case RESET_PASSWORD_PAGE:
				// A successful reset finishes the login directly with the returned password,
				// without deriving a key here.
				mAppPassword = data.getExtras().getString("android.androidVNC.appPASSWORD");
				finishLoginActivity(false);
				break;
			}	
		}
	}

	private void showInfoScreen ()
	{
		final Intent intent = new Intent(this,InfoListActivity.class);	
		intent.putExtra("android.androidVNC.appPASSWORD", mAppPassword);
		startActivity(intent);
	}

	private void attemptLogin()
	{
		// Stored before the key check, so a rejected entry stays in mAppPassword until the next
		// attempt.
		mAppPassword = mEnterPassword.getText().toString();
		byte[] encryptionKey = EncryptionSeed.getEncryptionKey(mAppPassword, context);
		if (encryptionKey == null) { 
			// Wrong password
			Utils.openDialog(context.getString(R.string.wrong_password), context.getString(R.string.login_password), context);
			mEnterPassword.setText("");
		} else {
			Utils.checkForDataMigration(encryptionKey, this, mDatabase, mAppPassword, context);
			finishLoginActivity(false);
		}
	}

	private void finishLoginActivity(boolean closeApplication)
	{
		// Reuses the launching intent to carry the result extras, under the same password key that
		// is read from the reset reply.
		final Intent intent = getIntent();
		intent.putExtra("android.androidVNC.appPASSWORD", mAppPassword);		
		intent.putExtra("android.androidVNC.closeApplication", closeApplication);
		setResult(RESULT_OK, intent);
		finish();
	}
}
