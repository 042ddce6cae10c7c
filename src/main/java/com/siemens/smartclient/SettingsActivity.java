/*
 * Lets the user view and edit app settings: a foreground idle timeout slider, a background-mode
 * spinner and a connection-check checkbox, all kept in the default SharedPreferences. onCreate
 * loads the stored values into the widgets, the save button writes them back through save() and
 * finishes, and both back paths go through alertBeforeLeave(). That method compares the widgets
 * with the stored values via isSettingEdited() and asks before discarding changes. The
 * change-password button starts a child activity under CHANGE_PASSWORD_PAGE; its result updates
 * mAppPassword, is broadcast locally, and onDestroy puts it into this activity's result for the
 * caller. onRestart asks for the app password again when one is set, except right after returning
 * from the change-password page.
 */
package com.siemens.smartclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

public class SettingsActivity extends Activity {

    private final Context context = this;

    /**
     * This value is in minutes. onCreate and isSettingEdited() both read it as the default, so a
     * fresh install shows no change.
     */
    private final int defaultTimeoutTime = 5;

    /**
     * Highest seekbar progress. Progress p stands for p + 2 minutes, so 0 to 98 show 2 to 100 min,
     * while 99 is labelled infinite, yet save() still stores (99 + 2) * 60000 = 6060000 ms for it.
     */
    private final int maxSliderValue = 99;

    /**
     * Mirrors the SHOW_SAVE_ALERT_AGAIN preference: loaded in onCreate, flipped by the checkbox in
     * alertBeforeSave(), and written back only when that dialog's positive button is pressed.
     */
    private boolean showSaveAlertAgain;

    private Spinner mBackgroundMode;

    private SeekBar mForegroundSeekbar;

    private TextView mForegroundValue;

    private TextView mForegroundMin;

    private Button mSave;

    private Button mResetButton;

    private ImageView mFakeBackButton;

    private Button mChangePasswordButton;

    private CheckBox mCheckBoxCheckCon;
    /**
     * Current state of the CheckCon checkbox, kept in step by its change listener; save() writes
     * it and isSettingEdited() compares it with the stored CHECK_CON.
     */
    private boolean mCheckCon;

    /**
     * Set when the user opens the change-password page and again when its result arrives;
     * sendBroadcastForPasswordChange() sends nothing while it is false.
     */
    private boolean mIsPasswordChanged = false;

    /**
     * Password received from the change-password page, carried in the local broadcast.
     */
    private String mNewPassword;

    /**
     * Set by onActivityResult and cleared at the end of onRestart, so it suppresses one login
     * prompt after returning from the change-password page.
     */
    private boolean mIsAfterChangePasswordPage = false;

    /**
     * Checked in onRestart; a login prompt is only opened while this is null.
     */
    private AlertDialog mLoginDialog = null;

    /**
     * Request code passed to startActivityForResult in showChangePasswordScreen() and matched in
     * onActivityResult.
     */
    private static final int CHANGE_PASSWORD_PAGE = 1;

    /**
     * Password handed in by the caller through the intent extra, replaced after a password change
     * and returned to the caller in onDestroy. An empty string means no password, which makes
     * onRestart skip the login prompt.
     */
    private String mAppPassword;

    public SettingsActivity() {
    }

    /**
     * Does the same as the no-argument constructor; the context argument is ignored.
     */
    public SettingsActivity(final Context context) {
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Get app password.
        final Intent intent = getIntent();
        mAppPassword = intent.getStringExtra("android.androidVNC.appPASSWORD");

        mFakeBackButton = (ImageView) findViewById(R.id.fakeBackButton);
        mBackgroundMode = (Spinner) findViewById(R.id.background_mode);
        mForegroundSeekbar = (SeekBar) findViewById(R.id.foregroundSeekbar);
        mForegroundValue = (TextView) findViewById(R.id.foregroundValue);
        mForegroundMin = (TextView) findViewById(R.id.ForegroundMin);
        mResetButton = (Button) findViewById(R.id.buttonReset);
        mCheckBoxCheckCon = (CheckBox) findViewById(R.id.checkBoxCheckCon);
        mChangePasswordButton = (Button) findViewById(R.id.changePasswordButton);

        mForegroundSeekbar.setMax(maxSliderValue);

        // Seekbar progress 0 means 2 min; the maximum means infinite.
        mForegroundSeekbar
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(final SeekBar seekBar,
                            final int progress, final boolean fromUser) {

                        // At the top value the number label is cleared and the unit label shows
                        // the infinite text instead of minutes.
                        if (progress == maxSliderValue) {
                            mForegroundValue.setText("");
                            mForegroundMin.setText(R.string.infinite);
                        } else {
                            // Example: progress 3 shows 5 min, which equals the 5-minute default.
                            mForegroundValue.setText(Integer
                                    .toString(progress + 2));
                            mForegroundMin.setText("min");
                        }
                    }
                });

        mSave = (Button) findViewById(R.id.fakeButtonSave);
        mSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Saving bypasses alertBeforeLeave(), so pressing save never asks about unsaved
                // changes.
                save();
                finish();
            }
        });

        mFakeBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                alertBeforeLeave();
            }
        });

        // Spinner positions follow R.array.background_mode. onCreate and isSettingEdited() treat
        // position 0 as BACKGROUND_AS_FOREGROUND false and position 1 as true, while save()
        // decides by comparing the item text with R.string.as_in_foreground.
        mBackgroundMode.setAdapter(ArrayAdapter
                .createFromResource(this, R.array.background_mode,
                        android.R.layout.simple_spinner_item));

        mResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View arg0) {
                // reset() only sets the three alert flags back to true; the timeout, background
                // mode and CheckCon values on screen and in storage stay as they are.
                reset();
                Utils.openToast(getResources().getString(R.string.warnings_reset), context);
            }
        });

        // Add listener for "CheckCon".
        mCheckBoxCheckCon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                mCheckCon = isChecked;
            }
        });

        // Add listener for "ChangePassword".
        mChangePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View arg0) {
                mIsPasswordChanged = true;
                showChangePasswordScreen();
            }
        });

        // Get settings.
        final SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        // Converts stored milliseconds back to a seekbar position: the 5-minute default gives
        // 300000 / 60000 - 2 = 3, and a stored 420000 gives 5.
        final int foregroundLast = settings.getInt("FOREGROUND_IDLE_TIMEOUT",
                defaultTimeoutTime * 60 * 1000) / 60000 - 2;
        // Set progress twice so the change listener always updates the labels.
        mForegroundSeekbar.setProgress(1);
        mForegroundSeekbar.setProgress(foregroundLast);

        showSaveAlertAgain = settings.getBoolean("SHOW_SAVE_ALERT_AGAIN", true);
        mCheckCon = settings.getBoolean("CHECK_CON", false);

        // A stored true selects position 1, matching the check in isSettingEdited().
        final boolean asBackground = settings.getBoolean(
                "BACKGROUND_AS_FOREGROUND", false);
        if (asBackground) {
            mBackgroundMode.setSelection(1, true);
        } else {
            mBackgroundMode.setSelection(0, true);
        }

        // Apply stored "CheckCon" state.
        mCheckBoxCheckCon.setChecked(mCheckCon);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        // The returned intent must carry the password extra, since its value is dereferenced; an
        // empty result sets mAppPassword to empty, which later disables the login prompt in
        // onRestart.
        case CHANGE_PASSWORD_PAGE:
            // Get new password from the change password page.
            final Bundle extras = data.getExtras();
            final String appPassword = extras
                    .getString("android.androidVNC.appPASSWORD");
            if (appPassword.isEmpty()) {
                mAppPassword = "";
            } else {
                mAppPassword = appPassword;
            }
            mNewPassword = mAppPassword;
            mIsPasswordChanged = true;
            // Tells the next onRestart that this return came from the change-password page, so no
            // login prompt is shown.
            mIsAfterChangePasswordPage = true;

            // Notify local listeners about the new password.
            sendBroadcastForPasswordChange();

            break;

        default:
            break;
        }
    }

    @Override
    public void onDestroy() {
        // The result carries mAppPassword as it stands now: either the value received at start or
        // the one from the change-password page.
        final Intent intent = new Intent();
        // Send back possibly changed encryption password to the caller.
        intent.putExtra("android.androidVNC.appPASSWORD", mAppPassword);
        setResult(RESULT_OK, intent);
        super.onDestroy();
    }

    /**
     * Sets SHOW_SAVE_ALERT_AGAIN, ALERT_ON_APP_START and ALERT_BEFORE_CONNECT back to true so
     * those alerts show again; no other preference is touched.
     */
    public void reset() {
        // Reset all infos from SharedPreferences
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Editor pointer to edit data
        final SharedPreferences.Editor editor = settings.edit();

        // Reset infos from SharedPreferences
        editor.putBoolean("SHOW_SAVE_ALERT_AGAIN", true);
        editor.putBoolean("ALERT_ON_APP_START", true);
        editor.putBoolean("ALERT_BEFORE_CONNECT", true);

        // Save it
        editor.commit();
        editor.apply();
    }

    public void save() {
        final SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        final SharedPreferences.Editor editor = settings.edit();

        // Inverse of the conversion in onCreate: progress 3 stores (3 + 2) * 60000 = 300000 ms.
        final int foregroundIdleTimeout = (mForegroundSeekbar.getProgress() + 2) * 60000;
        editor.putInt("FOREGROUND_IDLE_TIMEOUT", foregroundIdleTimeout);

        // True only when the selected item's text equals the as_in_foreground string.
        final boolean backgroundAsForeground = mBackgroundMode
                .getSelectedItem().toString()
                .equals(getResources().getString(R.string.as_in_foreground));
        editor.putBoolean("BACKGROUND_AS_FOREGROUND", backgroundAsForeground);

        editor.putBoolean("CHECK_CON", mCheckCon);
        editor.commit();

    }

    @Override
    public void onBackPressed() {
        alertBeforeLeave();
    }

    /**
     * Reports a change if any of three widgets differs from storage. These are the seekbar
     * position against the stored timeout, converted as in onCreate; the CheckCon flag; and the
     * spinner position against BACKGROUND_AS_FOREGROUND, where false expects id 0 and true expects
     * id 1. ArrayAdapter returns the position as the item id. Example: a stored 420000 ms gives 5,
     * so any progress other than 5 counts as edited.
     */
    private boolean isSettingEdited() {
        final SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        return ((settings.getInt("FOREGROUND_IDLE_TIMEOUT", defaultTimeoutTime * 60 * 1000) / 60000) - 2) != mForegroundSeekbar
                .getProgress()
                ||
                settings.getBoolean("CHECK_CON", false) != mCheckCon
                ||
                ((settings.getBoolean("BACKGROUND_AS_FOREGROUND", false) == false &&
                mBackgroundMode.getSelectedItemId() != 0) || (settings
                .getBoolean("BACKGROUND_AS_FOREGROUND", false) && mBackgroundMode
                .getSelectedItemId() != 1));
    }

    /**
     * With nothing changed it closes at once. Otherwise a non-cancelable dialog asks; its positive
     * button finishes without saving and its negative button only dismisses the dialog.
     */
    public void alertBeforeLeave() {
        if (isSettingEdited() == false) {
            finish();
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(R.string.alert_before_leave_message)
                .setCancelable(false)
                .setPositiveButton(R.string.alert_before_leave_positive_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog,
                                    final int id) {
                                finish();
                            }
                        })
                .setNegativeButton(R.string.alert_before_leave_negative_button,
                        null).show();
    }

    /**
     * Shows a non-cancelable dialog with a "don't show this again" checkbox. Ticking it sets
     * showSaveAlertAgain to false, and the positive button commits that flag before finishing; the
     * negative button leaves the flag unsaved.
     */
    public void alertBeforeSave() {
        final SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        final SharedPreferences.Editor editor = settings.edit();

        final CheckBox checkBox = new CheckBox(context);
        checkBox.setText(R.string.dont_show_this_again);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView,
                    final boolean isChecked) {
                showSaveAlertAgain = !isChecked;
            }
        });

        // We create a TextView and make a custom title
        final TextView title = new TextView(this);
        title.setText(R.string.alert_before_save_title);
        title.setPadding(10, 10, 10, 10); // Set Padding
        title.setGravity(Gravity.CENTER);
        title.setTextSize(20);

        // Show alert with somehow custom title.
        new AlertDialog.Builder(this)
                .setCustomTitle(title)
                .setCancelable(false)
                .setView(checkBox)
                .setPositiveButton(R.string.alert_before_leave_positive_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog,
                                    final int id) {

                                // Save show_save_alert_again
                                editor.putBoolean("SHOW_SAVE_ALERT_AGAIN",
                                        showSaveAlertAgain);
                                editor.commit();
                                finish();
                            }
                        })
                .setNegativeButton(R.string.alert_before_leave_negative_button,
                        null).show();
    }

    protected void showChangePasswordScreen() {
        final Intent changePasswordIntent = new Intent(this, ChangePasswordActivity.class);

        changePasswordIntent.putExtra("android.androidVNC.appPASSWORD", mAppPassword);

        startActivityForResult(changePasswordIntent, CHANGE_PASSWORD_PAGE);
    }

    /**
     * Does nothing unless a password change was started or completed. Receivers registered with
     * LocalBroadcastManager get the new password, with the same string used as action and as extra
     * key.
     */
    private void sendBroadcastForPasswordChange() {
        if (mIsPasswordChanged) {
            final Intent broadcastIntent = new Intent(
                    "android.androidVNC.appPASSWORD");
            broadcastIntent.putExtra("android.androidVNC.appPASSWORD",
                    mNewPassword);

            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        }
    }

    @Override
    protected void onRestart() {
        // mAppPassword must be non-null here, because the check below calls compareTo on it;
        // onCreate takes it from the caller's extra.
        super.onRestart();

        // Ask for the app password again, unless returning from the change
        // password page.
        if (mAppPassword.compareTo("") != 0 &&
                mIsAfterChangePasswordPage == false &&
                mLoginDialog == null) {
            Utils.openLoginPasswordDialog(context);
        }

        // Only true right after returning from the change password page;
        // onActivityResult(int, int, Intent) sets this variable.
        mIsAfterChangePasswordPage = false;
    }
}
