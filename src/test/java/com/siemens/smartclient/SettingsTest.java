/*
 * Drives the settings screen through Robolectric, opening it from the profile list's settings
 * button or its menu key, or building it directly with an empty app password. The idle-timeout
 * seek bar shows minutes, and its last position shows the infinite string. Saving writes the
 * default shared preferences and finishes the screen. Back with unsaved changes asks first and
 * then leaves without writing. Reset sets the app-start alert flag back to true and shows a toast.
 */
package com.siemens.smartclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

/** Job 9: the settings screen, opened from the profile list. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void settingsAreSavedFromTheListsSettingsButton() {
		// The list after a first run with an empty app password.
		ListFlow flow = ListFlow.firstRun("");
		ViewGroup bar = flow.get().findViewById(R.id.fakeActionBar);
		// Child 0 of the bar is the app name, so it only has to be laid out with a non-zero width;
		// the loop starts at 1.
		assertTrue("the app name shows", bar.getChildAt(0).getWidth() > 0);
		for (int i = 1; i < bar.getChildCount(); i++) {
			// Every button must end within 320 px, so none is pushed off a 320 dp wide screen.
			assertTrue("bar button " + i + " on the 320 dp screen", bar.getChildAt(i).getRight() <= 320);
		}
		flow.get().findViewById(R.id.buttonSettings).performClick();
		SettingsActivity settings = flow.open(SettingsActivity.class);

		SeekBar seekBar = settings.findViewById(R.id.foregroundSeekbar);
		// Position 8 shows 10 minutes, which is saved below as 10 * 60000 = 600000 ms.
		seekBar.setProgress(8);
		TextView value = settings.findViewById(R.id.foregroundValue);
		assertEquals("10", value.getText().toString());
		// Lets a layout pass run, so the positions compared next are real.
		AppDriver.idle(10);
		// The value's right edge must meet the unit label's left edge, with no gap between them.
		assertEquals("number and unit together", value.getRight(), settings.findViewById(R.id.ForegroundMin).getLeft());
		((Spinner) settings.findViewById(R.id.background_mode)).setSelection(1);
		((CheckBox) settings.findViewById(R.id.checkBoxCheckCon)).setChecked(true);
		// Saving finishes the screen and writes all three controls at once.
		settings.findViewById(R.id.fakeButtonSave).performClick();

		assertTrue(settings.isFinishing());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
		assertEquals(10 * 60000, prefs.getInt(SmartClient.FOREGROUND_IDLE_TIMEOUT, 0));
		// Spinner position 1 is stored as BACKGROUND_AS_FOREGROUND = true.
		assertTrue(prefs.getBoolean(SmartClient.BACKGROUND_AS_FOREGROUND, false));
		assertTrue(prefs.getBoolean(SmartClient.CHECK_CON, false));
	}

	@Test
	public void idleTimeoutRangeEndsInInfinite() {
		// Built without the list, with an empty app password in the intent.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
				new Intent().putExtra(VncConstants.appPASSWORD, "")).setup().get();
		SeekBar seekBar = settings.findViewById(R.id.foregroundSeekbar);
		// The range runs from 2 at position 0 to 100 at position max - 1.
		seekBar.setProgress(0);
		assertEquals("2", ((TextView) settings.findViewById(R.id.foregroundValue)).getText().toString());
		seekBar.setProgress(seekBar.getMax() - 1);
		assertEquals("100", ((TextView) settings.findViewById(R.id.foregroundValue)).getText().toString());
		// The last position puts the infinite string in the unit label instead of a number.
		seekBar.setProgress(seekBar.getMax());
		assertEquals(settings.getString(R.string.infinite),
				((TextView) settings.findViewById(R.id.ForegroundMin)).getText().toString());
		settings.save();
		SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class,
				new Intent().putExtra(VncConstants.appPASSWORD, "")).setup().get();
		// A second screen reads the saved value back as the last position, so infinite survives a
		// save and reload.
		assertEquals(seekBar.getMax(), ((SeekBar) again.findViewById(R.id.foregroundSeekbar)).getProgress());
	}

	@Test
	public void backWithChangesAsksAndResetWarningsToasts() {
		ListFlow flow = ListFlow.firstRun("");
		// The menu key on the list also opens the settings screen.
		flow.get().onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		SettingsActivity settings = flow.open(SettingsActivity.class);

		// With nothing changed, back finishes the screen without a dialog.
		settings.onBackPressed();
		assertTrue("unchanged settings close at once", settings.isFinishing());

		settings = Robolectric.buildActivity(SettingsActivity.class,
				new Intent().putExtra(VncConstants.appPASSWORD, "")).setup().get();
		((CheckBox) settings.findViewById(R.id.checkBoxCheckCon)).setChecked(true);
		// With a change, back keeps the screen open and shows a confirmation alert.
		settings.onBackPressed();
		assertFalse(settings.isFinishing());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AppDriver.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(settings.isFinishing());
		// Leaving through the alert drops the change, so CHECK_CON is still unset.
		assertFalse("left without saving",
				PreferenceManager.getDefaultSharedPreferences(settings).getBoolean(SmartClient.CHECK_CON, false));

		// commit() writes synchronously, so the flag is false before reset runs.
		PreferenceManager.getDefaultSharedPreferences(settings).edit()
				.putBoolean(SmartClient.ALERT_ON_APP_START, false).commit();
		settings.findViewById(R.id.buttonReset).performClick();
		// Reset shows a toast and sets ALERT_ON_APP_START back to true.
		assertEquals(settings.getString(R.string.warnings_reset), ShadowToast.getTextOfLatestToast());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(settings)
				.getBoolean(SmartClient.ALERT_ON_APP_START, false));
	}
}
