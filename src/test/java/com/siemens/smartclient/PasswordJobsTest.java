/*
 * Drives the app password screens through Robolectric. Each test builds the profile list with
 * ListFlow, takes the screen the list started for a result, types into its fields with AppDriver
 * and hands the finished screen's result back. Tests that need an existing install first call
 * installedWith, which sets the password on first run, stores one profile under its key and
 * destroys the list, so the next ListFlow behaves as a later start. The checks cover the dialogs
 * shown, what EncryptionSeed.getEncryptionKey returns for each password (null for one that does
 * not match), and the stored profile rows.
 */
package com.siemens.smartclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.siemens.db.EncryptionSeed;

/** Jobs 2 to 5: set, log in with, reset and change the app password. */
@RunWith(RobolectricTestRunner.class)
public class PasswordJobsTest {

	/**
	 * Application context shared with the activities, used to read their strings, preferences and
	 * database.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Order matters: AppDriver.enter fills these fields in turn with the values it is given, first
	 * the password, then its confirmation.
	 */
	private static final int[] SET_FIELDS = { R.id.textEnterPasswordInSetPassword,
			R.id.textConfirmPasswordInSetPassword };

	/** The message of the dialog showing now. */
	private static String dialogMessage() {
		// Reads the most recently created alert dialog, so call it straight after the action that
		// shows the dialog.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** First run with the app password and one stored profile; then the app is closed. */
	private void installedWith(String appPassword) {
		// firstRun leaves the list open holding the key derived from the password, which
		// addProfile uses to encrypt the profile.
		ListFlow first = ListFlow.firstRun(appPassword);
		ListFlow.addProfile(app, first.get().getEncryptionKey(), "Panel", "192.0.2.1", "pw");
		// Destroying the list ends this run; the next ListFlow constructor clears the statics and
		// launches as a later start.
		first.controller.pause().stop().destroy();
	}

	/** A later start: the login screen, the password entered, the list. */
	private ListFlow loggedIn(String appPassword) {
		ListFlow flow = new ListFlow();
		// On a later start the list first opens the login screen for a result; open asserts that
		// it is that class.
		LoginActivity login = flow.open(LoginActivity.class);
		AppDriver.enter(login, R.id.loginButtonInLogin, new int[] { R.id.textEnterPassword }, appPassword);
		flow.back(login);
		// After login the app-start alert shows, as it does after firstRun; pressing positive
		// closes it.
		AppDriver.press(DialogInterface.BUTTON_POSITIVE);
		return flow;
	}

	@Test
	public void job2_setPasswordOnFirstRunStoresTheKeyAndOpensTheList() {
		ListFlow flow = new ListFlow();
		SetPasswordActivity set = flow.open(SetPasswordActivity.class);

		// The two entries differ only in case, so they do not match: the screen shows
		// wrong_new_password, empties both fields and stays open.
		AppDriver.enter(set, R.id.saveSetPasswordButton, SET_FIELDS, "secret", "secreT");
		assertEquals(app.getString(R.string.wrong_new_password), dialogMessage());
		assertEquals("", text(set, R.id.textEnterPasswordInSetPassword));
		assertEquals("", text(set, R.id.textConfirmPasswordInSetPassword));
		assertFalse(set.isFinishing());
		AppDriver.press(DialogInterface.BUTTON_POSITIVE);

		// With matching entries the screen finishes, and back passes its result to the list, which
		// resumes.
		AppDriver.enter(set, R.id.saveSetPasswordButton, SET_FIELDS, "secret", "secret");
		assertTrue(set.isFinishing());
		flow.back(set);

		assertTrue("app-start alert", flow.get().getMisUseDialog().isShowing());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app)
				.getBoolean(SmartClient.ENCRYPTION_KEY_INITIALIZED, false));
		// The key the list holds equals the one derived from the new password; the case-changed
		// password and the empty one derive none.
		assertArrayEquals(EncryptionSeed.getEncryptionKey("secret", app), flow.get().getEncryptionKey());
		assertNull(EncryptionSeed.getEncryptionKey("secreT", app));
		assertNull(EncryptionSeed.getEncryptionKey("", app));
	}

	@Test
	public void job3_loginWrongRightBackgroundBackAndEmptyPassword() {
		installedWith("secret");
		ListFlow flow = new ListFlow();
		LoginActivity login = flow.open(LoginActivity.class);
		AppDriver.enter(login, R.id.loginButtonInLogin, new int[] { R.id.textEnterPassword }, "wrong");
		assertEquals(app.getString(R.string.wrong_password), dialogMessage());
		assertFalse(login.isFinishing());
		AppDriver.press(DialogInterface.BUTTON_POSITIVE);

		AppDriver.enter(login, R.id.loginButtonInLogin, new int[] { R.id.textEnterPassword }, "secret");
		assertTrue(login.isFinishing());
		flow.back(login);
		AppDriver.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Panel 192.0.2.1", flow.shown());

		// background pauses, stops, restarts and resumes the list; on return the login prompt in
		// Utils.mLoginDialog shows.
		flow.background();
		assertTrue("coming back asks for the password", Utils.mLoginDialog.isShowing());
		flow.controller.pause().stop().destroy();

		// A fresh start: pressing back on the login screen and passing its result to the list
		// makes the list finish.
		ListFlow closing = new ListFlow();
		LoginActivity back = closing.open(LoginActivity.class);
		back.onBackPressed();
		closing.back(back);
		assertTrue("back on the login screen closes the app", closing.get().isFinishing());
	}

	@Test
	public void job3_emptyAppPasswordOpensTheListDirectly() {
		installedWith("");
		ListFlow flow = new ListFlow();
		// With an empty app password no login screen is started, and the app-start alert shows at
		// once.
		assertNull(shadowOf(flow.get()).getNextStartedActivityForResult());
		assertTrue(flow.get().getMisUseDialog().isShowing());
		AppDriver.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Panel 192.0.2.1", flow.shown());
		flow.background();
		// Utils.mLoginDialog stays null: the constructor cleared it and nothing set it on return.
		assertNull("no password to ask for", Utils.mLoginDialog);
	}

	@Test
	public void job4_resetFromLoginErasesStoredSecretsAndOpensTheList() {
		installedWith("secret");
		ListFlow flow = new ListFlow();
		LoginActivity login = flow.open(LoginActivity.class);
		// The reset screen is started by the login screen, not the list, so open takes login as
		// its source and leaves the already stopped list alone.
		login.findViewById(R.id.resetButtonInLogin).performClick();
		ResetPasswordActivity reset = flow.open(login, ResetPasswordActivity.class);
		AppDriver.enter(reset, R.id.saveResetPasswordButton, new int[] { R.id.textSetNewPasswordInReSetPassword,
				R.id.textConfirmPasswordInReSetPassword }, "fresh", "fresh");
		assertEquals(app.getString(R.string.resetPassword_alert_info), dialogMessage());
		AppDriver.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(reset.isFinishing());

		// The reset result goes to the login screen that started it; login then finishes and back
		// hands its result on to the list.
		shadowOf(login).receiveResult(reset.getIntent(), shadowOf(reset).getResultCode(),
				shadowOf(reset).getResultIntent());
		assertTrue(login.isFinishing());
		flow.back(login);

		// The old password no longer derives a key, and the list holds the key of the new one.
		assertNull(EncryptionSeed.getEncryptionKey("secret", app));
		assertArrayEquals(EncryptionSeed.getEncryptionKey("fresh", app), flow.get().getEncryptionKey());
		// The row shows "Panel " because the nickname survives while the address is now empty.
		assertEquals("Panel ", flow.shown());
		ArrayList<EncryptedConnectionBean> rows = new ArrayList<EncryptedConnectionBean>();
		// Raw stored values: after the reset the address, password and certificate columns hold
		// empty strings.
		EncryptedConnectionBean.fillList(new VncDatabase(app).getReadableDatabase(), rows);
		assertEquals("", rows.get(0).getValues().getAsString("ADDRESS"));
		assertEquals("", rows.get(0).getValues().getAsString("PASSWORD"));
		assertEquals("", rows.get(0).getValues().getAsString("CERTIFICATE"));
	}

	@Test
	public void job5_changePasswordInSettingsReEncryptsEveryProfile() {
		installedWith("secret");
		ListFlow flow = loggedIn("secret");
		flow.get().findViewById(R.id.buttonSettings).performClick();
		SettingsActivity settings = flow.open(SettingsActivity.class);
		settings.findViewById(R.id.changePasswordButton).performClick();
		ChangePasswordActivity change = flow.open(settings, ChangePasswordActivity.class);
		int[] fields = { R.id.textEnterPasswordInChangePassword, R.id.textSetNewPasswordInChangePassword,
				R.id.textConfirmPasswordInChangePassword };

		// First a wrong old password, then mismatched new entries; each shows its dialog and the
		// screen stays open.
		AppDriver.enter(change, R.id.saveButtonInChangePassword, fields, "nope", "new", "new");
		assertEquals(app.getString(R.string.wrong_old_password), dialogMessage());
		AppDriver.press(DialogInterface.BUTTON_POSITIVE);
		AppDriver.enter(change, R.id.saveButtonInChangePassword, fields, "secret", "new", "neu");
		assertEquals(app.getString(R.string.wrong_new_password), dialogMessage());
		AppDriver.press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(change.isFinishing());

		AppDriver.enter(change, R.id.saveButtonInChangePassword, fields, "secret", "new", "new");
		assertTrue(change.isFinishing());
		// The change screen was started by settings, so its result goes there; idle lets work
		// posted in response run before the checks.
		shadowOf(settings).receiveResult(change.getIntent(), shadowOf(change).getResultCode(),
				shadowOf(change).getResultIntent());
		AppDriver.idle(10);

		assertNull("the next start wants the new password", EncryptionSeed.getEncryptionKey("secret", app));
		byte[] key = EncryptionSeed.getEncryptionKey("new", app);
		assertNotNull(key);
		assertArrayEquals(key, flow.get().getEncryptionKey());
		ArrayList<EncryptedConnectionBean> rows = new ArrayList<EncryptedConnectionBean>();
		// The static key is set before fillList so the rows are read back under the new key; the
		// address, password and certificate stored by installedWith come back unchanged.
		EncryptedConnectionBean.ENCRYPTION_KEY = key;
		EncryptedConnectionBean.fillList(new VncDatabase(app).getReadableDatabase(), rows);
		assertEquals("192.0.2.1", rows.get(0).getAddress());
		assertEquals("pw", rows.get(0).getPassword());
		assertArrayEquals(new byte[] { 1, 2, 3 }, rows.get(0).getCertificate());
	}
}
