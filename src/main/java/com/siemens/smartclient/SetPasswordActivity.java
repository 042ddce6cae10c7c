package com.siemens.smartclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.siemens.db.EncodeDecodeAES;
import com.siemens.db.EncryptionSeed;

/**
 * Callers read the result extra "android.androidVNC.appPASSWORD" only when the result is
 * RESULT_OK. That happens only after the two entries match and the key has been derived.
 */
public class SetPasswordActivity extends Activity {

    // This activity let user enter a password so all remote servers
    // profiles are encrypted with this password (if user wants to).

    private final Context context = this;

    private Button mSavePasswordButton;

    private Button mCancelSetPasswordButton;

    private TextView mEnterPassword;

    private TextView mConfirmPassword;

    private VncDatabase mDatabase;

    private String mAppPassword = null;

    private String mEnterPasswordText = null;

    private String mConfirmPasswordText = null;

    // Key which is generated from user entered password (so data will be
    // encrypted).
    private byte[] mEncryptionKey = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_password);

        mSavePasswordButton = (Button) findViewById(R.id.saveSetPasswordButton);
        mCancelSetPasswordButton = (Button) findViewById(R.id.cancelSetPasswordButton);
        mEnterPassword = (TextView) findViewById(R.id.textEnterPasswordInSetPassword);
        mConfirmPassword = (TextView) findViewById(R.id.textConfirmPasswordInSetPassword);

        mSavePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View arg0) {
                attemptSetPassword();
            }
        });

        mCancelSetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View arg0) {
                finish();
            }
        });

        mDatabase = new VncDatabase(this);
    }

    /**
     * Leaving is only possible through Save, which sets RESULT_OK with the password, or Cancel,
     * which finishes without a result so the caller gets RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        // Don't allow back.
    }

    @Override
    protected void onRestart() {
        // To delete text when user goes to this activity again after pressing
        // "Cancel" button (which calls finish()).
        mEnterPassword.setText("");
        mConfirmPassword.setText("");
        super.onRestart();
    }

    /**
     * On a mismatch nothing is stored and both fields are cleared. On a match the order matters:
     * the seed must be initialized before the key is read, and the key must exist before migration
     * runs.
     */
    private void attemptSetPassword() {
        mEnterPasswordText = mEnterPassword.getText().toString();
        mConfirmPasswordText = mConfirmPassword.getText().toString();

        // Check that entered passwords match.
        if (mEnterPasswordText.compareTo(mConfirmPasswordText) == 0) {
            // Save password.
            if (mEnterPasswordText.isEmpty()) {
                // An empty entry is accepted, so the stored and returned password is "" rather
                // than null.
                mAppPassword = "";
            } else {
                mAppPassword = mEnterPassword.getText().toString();
            }

            // Generate encryption key with app password.
            EncryptionSeed.initializeEncryptionSeed(mAppPassword, context);

            // Get encryption key.
            mEncryptionKey = EncryptionSeed.getEncryptionKey(
                    mAppPassword, context);

            // Check if encryption key has to be changed in database.
            checkForDataMigration();

            // Remember that the encryption key was initialized.
            final SharedPreferences settings = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext());
            // commit() writes synchronously, so the flag is on disk before finish() returns
            // control to the caller.
            final SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("ENCRYPTION_KEY_INITIALIZED", true);
            editor.commit();

            // Send back password to the caller.
            final Intent intent = getIntent();
            // This key must match the one SettingsActivity and the caller use to read the
            // password.
            intent.putExtra("android.androidVNC.appPASSWORD", mAppPassword);
            setResult(RESULT_OK, intent);

            finish();
        } else {
            Utils.openDialog(context.getString(R.string.wrong_new_password),
                    context.getString(R.string.set_password),
                    context);

            mEnterPassword.setText("");
            mConfirmPassword.setText("");
        }
    }

    /**
     * Runs at most once per install, because DID_ADD_DEMO_PROFILE is written only after the
     * insert. mEncryptionKey must already be set, or the record is built with a null key.
     */
    private void addDemoProfile() {
        // First get shared preferences, and check if demo profile was added
        // yet.
        final SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        final boolean alreadyAddedDemoProfile = settings.getBoolean(
                "DID_ADD_DEMO_PROFILE", false);

        // Add demo profile into database, if not done yet.
        if (alreadyAddedDemoProfile == false) {
            final EncryptedConnectionBean demoConnectionRecord = new EncryptedConnectionBean(
                    mEncryptionKey, EncodeDecodeAES.generateIV());
            demoConnectionRecord.setNickname("Demo");
            demoConnectionRecord.setAddress("203.0.113.66");
            demoConnectionRecord.setPort(5902);
            demoConnectionRecord.setPassword("demo");
            demoConnectionRecord.insertDatabase(mDatabase.getWritableDatabase());

            // Save that demo profile was added.
            final SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("DID_ADD_DEMO_PROFILE", true);
            editor.commit();
        }
    }

    /**
     * Runs Utils.changingEncryptionSeed with the new key when no version code is stored (-1) or
     * the stored one is lower than the installed one. With an equal or higher stored code, a null
     * key, or a failed package lookup, nothing changes.
     */
    private void checkForDataMigration() {
        final SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        final SharedPreferences.Editor editor = settings.edit();
        if (mEncryptionKey != null) {
            // Check if app was newly installed on device or app was
            // updated.
            // First set initial version of app to false value.
            final int appOldVersionCode = settings.getInt("VERSION_CODE", -1);
            PackageInfo pInfo;
            try {
                pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                final int appVersionCode = pInfo.versionCode;
                if (appOldVersionCode == -1
                        || appOldVersionCode < appVersionCode) {
                    // VERSION_CODE is written only after this call returns, so if it throws, the
                    // migration is tried again on the next successful password set.
                    Utils.changingEncryptionSeed(mDatabase, mEncryptionKey);
                    editor.putInt("VERSION_CODE", appVersionCode);
                    editor.commit();
                }
            } catch (final PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
}
