/*
 * Drives the profile list and the edit screen through Robolectric with ListFlow and AppDriver:
 * adding profiles with the save alert and the leave prompt, editing, duplicating and deleting rows
 * in edit mode, and the password length checks at save and at connect. Dialogs are read through
 * ShadowAlertDialog's latest dialog and toasts through ShadowToast, so each check follows directly
 * the click that raises them. Rows are read through flow.rows or flow.shown, which measure and lay
 * out the list again, so taps and texts reflect the latest data.
 */
package com.siemens.smartclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

/** Jobs 6 to 8: add, edit, duplicate and delete profiles, and the password-length rules. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

	/**
	 * Application context shared with the activities, used for their strings.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * At the connect prompt nine characters are refused with the encryption-requirement message
	 * and 33 with the maximum-length one, while eight pass; on the edit screen nine characters
	 * save only with encryption enforced.
	 */
	private static final String NINE = "123456789";
	private static final String THIRTY_THREE = "123456789012345678901234567890123";

	/**
	 * Finds a view of the given type in the latest alert dialog's view tree; used for the save
	 * alert's checkbox and the connect prompt's text field.
	 */
	private static View inLatestDialog(Class<? extends View> type) {
		return AppDriver.find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), type);
	}

	/**
	 * The port is set as text, so the field's own input limits decide what is stored.
	 */
	private static void fill(EditConnectionActivity edit, String nickname, String address, String port,
			String password) {
		((TextView) edit.findViewById(R.id.textNickname)).setText(nickname);
		((TextView) edit.findViewById(R.id.textIP)).setText(address);
		((TextView) edit.findViewById(R.id.textPORT)).setText(port);
		((TextView) edit.findViewById(R.id.textPASSWORD)).setText(password);
	}

	/**
	 * Clicks the save button, then idles so that work posted by the click runs before the checks.
	 */
	private static void save(EditConnectionActivity edit) {
		edit.findViewById(R.id.fakeButtonSave).performClick();
		AppDriver.idle(10);
	}

	/** The list with one stored profile without a password. */
	private ListFlow listWithProfile() {
		// An empty app password means no login screen; background then resumes the list after the
		// profile is stored, so the row is shown.
		ListFlow flow = ListFlow.firstRun("");
		ListFlow.addProfile(app, flow.get().getEncryptionKey(), "Panel", "192.0.2.1", "");
		flow.background();
		return flow;
	}

	@Test
	public void job6_addProfilesWithSaveAlertSortedByNicknameBackAsksFirst() {
		ListFlow flow = ListFlow.firstRun("");
		flow.get().findViewById(R.id.fakeButtonAdd).performClick();
		EditConnectionActivity edit = flow.open(EditConnectionActivity.class);
		fill(edit, "Zeta", "192.0.2.9", "59011234567", "pw"); // the port field takes 5 digits
		((Spinner) edit.findViewById(R.id.bandwidth_mode)).setSelection(1);
		((Spinner) edit.findViewById(R.id.layout_mode)).setSelection(2);
		((CheckBox) edit.findViewById(R.id.enforceEncrpytionCheckbox)).setChecked(true);

		// Back with unsaved input shows the leave prompt; the negative button keeps the screen
		// open.
		edit.onBackPressed();
		assertEquals(app.getString(R.string.alert_before_leave_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		AppDriver.press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(edit.isFinishing());

		// The first save shows the save alert; checking its box and confirming finishes the
		// screen, and the second profile then saves without the alert.
		save(edit);
		AlertDialog saveAlert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(saveAlert.isShowing());
		((CheckBox) inLatestDialog(CheckBox.class)).setChecked(true);
		AppDriver.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(edit.isFinishing());
		flow.back(edit);

		flow.get().findViewById(R.id.fakeButtonAdd).performClick();
		EditConnectionActivity second = flow.open(EditConnectionActivity.class);
		fill(second, "Alpha", "192.0.2.8", "5900", "pw2");
		save(second);
		assertTrue("don't show again was chosen", second.isFinishing());
		flow.back(second);

		// Rows are ordered by nickname, so Alpha comes first although it was added second.
		assertEquals("Alpha 192.0.2.8, Zeta 192.0.2.9", flow.shown());
		EncryptedConnectionBean zeta = (EncryptedConnectionBean) flow.rows().getItemAtPosition(1);
		// The port field keeps five of "59011234567", giving 59011.
		assertEquals(59011, zeta.getPort());
		assertEquals("pw", zeta.getPassword());
		// Spinner positions map to stored settings: bandwidth position 1 gives the C256 colour
		// model, layout position 2 gives orientation 2.
		assertEquals(COLORMODEL.C256.nameString(), zeta.getColorModel());
		assertEquals(2, zeta.getOrientationPreferences());
		assertTrue(zeta.getEnforceEncryption());

		// The edit screen is built straight from an auto-detect intent, not through the list; its
		// result carries the profile as ContentValues, which a bean under the same key reads back
		// with the nickname autodetected_profile, a space and the address.
		Intent detected = new Intent(app, EditConnectionActivity.class)
				.putExtra(VncConstants.autoDetectFlag, true)
				.putExtra(VncConstants.autoDetectAddress, "192.0.2.7")
				.putExtra("android.androidVNC.encryptionKey", flow.get().getEncryptionKey());
		EditConnectionActivity found = Robolectric.buildActivity(EditConnectionActivity.class, detected).setup().get();
		save(found);
		EncryptedConnectionBean saved = new EncryptedConnectionBean(flow.get().getEncryptionKey());
		saved.copyFrom((ContentValues) shadowOf(found).getResultIntent().getParcelableExtra("android.androidVNC.CONNECTION"));
		assertEquals("192.0.2.7", saved.getAddress());
		assertEquals(app.getString(R.string.autodetected_profile) + " 192.0.2.7", saved.getNickname());
	}

	@Test
	public void job7_editDuplicateDeleteAndBackLeavesEditModeFirst() {
		ListFlow flow = listWithProfile();
		flow.get().findViewById(R.id.fakeButtonEditMode).performClick();
		ListView rows = flow.rows();
		// In edit mode each row shows its actions layout, and a tap on the row opens the edit
		// screen with that profile's fields filled.
		assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.actionsLayout).getVisibility());

		rows.getChildAt(0).performClick();
		EditConnectionActivity edit = flow.open(EditConnectionActivity.class);
		assertEquals("192.0.2.1", ((TextView) edit.findViewById(R.id.textIP)).getText().toString());
		((TextView) edit.findViewById(R.id.textNickname)).setText("Panel A");
		save(edit);
		assertTrue(edit.isFinishing());
		flow.back(edit);
		assertEquals("Panel A 192.0.2.1", flow.shown());

		// Duplicate adds a second identical row with a toast; deleting that copy leaves one row
		// again.
		flow.rows().getChildAt(0).findViewById(R.id.duplicate).performClick();
		assertEquals(app.getString(R.string.profile_copied_toast), ShadowToast.getTextOfLatestToast());
		assertEquals("Panel A 192.0.2.1, Panel A 192.0.2.1", flow.shown());

		flow.rows().getChildAt(1).findViewById(R.id.delete).performClick();
		assertEquals(app.getString(R.string.profile_deleted_toast), ShadowToast.getTextOfLatestToast());
		assertEquals("Panel A 192.0.2.1", flow.shown());

		// The first back only leaves edit mode, hiding the row actions; the second back finishes
		// the list.
		flow.get().onBackPressed();
		assertFalse(flow.get().isFinishing());
		assertEquals(View.GONE, flow.rows().getChildAt(0).findViewById(R.id.actionsLayout).getVisibility());
		flow.get().onBackPressed();
		assertTrue(flow.get().isFinishing());
	}

	@Test
	public void job8_passwordLengthRulesAtSaveAndAtTheConnectPrompt() {
		ListFlow flow = listWithProfile();
		// Tapping a profile stored without a password opens a prompt for it instead of connecting.
		flow.rows().getChildAt(0).performClick();
		AppDriver.idle(10);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		EditText input = (EditText) inLatestDialog(EditText.class);
		input.setText(NINE);
		// A rejected length shows a toast and keeps the prompt open, so the same field is typed
		// again.
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(app.getString(R.string.long_password_encryption_requirement), ShadowToast.getTextOfLatestToast());
		input.setText(THIRTY_THREE);
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(app.getString(R.string.long_password_max_length), ShadowToast.getTextOfLatestToast());
		assertTrue(prompt.isShowing());
		input.setText("12345678");
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle(10);
		// After the accepted password the gestures help shows; both dialogs are cancelled so the
		// list can be used again.
		assertTrue("accepted: the gestures help comes next", flow.get().getAlertBeforeConnect().isShowing());
		flow.get().getAlertBeforeConnect().cancel();
		prompt.cancel();

		flow.get().findViewById(R.id.fakeButtonAdd).performClick();
		EditConnectionActivity edit = flow.open(EditConnectionActivity.class);
		fill(edit, "Long", "192.0.2.2", "5900", NINE);
		save(edit);
		((CheckBox) inLatestDialog(CheckBox.class)).setChecked(true);
		AppDriver.press(DialogInterface.BUTTON_POSITIVE);
		// Without encryption enforced a nine-character password is refused after the save alert,
		// and the screen stays open.
		assertEquals(app.getString(R.string.long_password_encryption_requirement), ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		CheckBox enforce = edit.findViewById(R.id.enforceEncrpytionCheckbox);
		enforce.setChecked(true);
		((TextView) edit.findViewById(R.id.textPASSWORD)).setText(THIRTY_THREE);
		// With encryption enforced 33 characters still exceed the maximum, while nine characters
		// then save and finish the screen.
		save(edit);
		assertEquals(app.getString(R.string.long_password_max_length), ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		((TextView) edit.findViewById(R.id.textPASSWORD)).setText(NINE);
		save(edit);
		assertTrue(edit.isFinishing());
	}
}
