/*
 * Follows a launch of SmartClient on the main looper. A splash dialog shows for 3 s, then a
 * terms-of-use alert whose WebView loads the English asset page. Accepting the terms starts
 * SetPasswordActivity for a result, and declining finishes the app without starting anything.
 * After a completed first run, a second start shows no terms.
 */
package com.siemens.smartclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;

/** Job 1: the start, from the launcher to the set-password screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashThenTermsOfUseThenSetPasswordOnFirstRun() {
		SmartClient activity = org.robolectric.Robolectric.buildActivity(SmartClient.class).setup().get();
		// At 2900 ms the splash still shows and no alert exists yet; 200 ms more passes the 3 s
		// mark.
		AppDriver.idle(2900);
		assertTrue("splash shows for 3 s", ShadowDialog.getLatestDialog().isShowing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		AppDriver.idle(200);
		// The first dialog shown, the splash, has closed when the terms appear.
		assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
		AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(terms.isShowing());
		assertEquals("file:///android_asset/doku_en/TermsOfUse.htm",
				shadowOf(AppDriver.find(terms.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());

		AppDriver.press(DialogInterface.BUTTON_POSITIVE);
		// The positive button starts the set-password screen for a result.
		assertEquals(SetPasswordActivity.class.getName(), shadowOf(activity)
				.getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void declineClosesTheApp() {
		SmartClient activity = AppDriver.start();
		// The negative button on the terms finishes the activity and starts nothing.
		AppDriver.press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void acceptedTermsAreNotShownAgain() {
		// Completes a first run, so the next start counts as a second start.
		ListFlow.firstRun("");
		AppDriver.start();
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Only showing dialogs count; none of them may hold a WebView.
			if (dialog.isShowing()) {
				assertNull("no terms on the second start", AppDriver.find(dialog.getWindow().getDecorView(), WebView.class));
			}
		}
	}
}
