package com.siemens.smartclient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

/**
 * Drives the app for the tests as a user does: it starts the launcher activity, lets the splash
 * pass and hands each screen that the app starts for a result its answer.
 */
final class AppDriver {

	private AppDriver() {
	}

	/** Lets the main thread run what is due within the given time. */
	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Starts SmartClient and lets the 3 s splash pass. */
	static SmartClient start() {
		SmartClient activity = Robolectric.buildActivity(SmartClient.class).setup().get();
		idle(3100);
		return activity;
	}

	/** Presses a button of the latest alert dialog. */
	static void press(int whichButton) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(whichButton).performClick();
		idle(10);
	}

	/**
	 * Builds the activity that {@code from} started for a result, as the system would.
	 */
	static <T extends Activity> T open(Activity from, Class<T> type) {
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, started.intent).setup().get();
	}

	/** Hands the result of a finished activity that {@link #open} built back to its caller. */
	static void returnResult(Activity from, Activity finished) {
		ShadowActivity shadow = shadowOf(finished);
		shadowOf(from).receiveResult(finished.getIntent(), shadow.getResultCode(),
				shadow.getResultIntent());
		idle(10);
	}

	/** Fills the text fields with the ids given, then clicks the button. */
	static void enter(Activity activity, int buttonId, int[] fieldIds, String... texts) {
		for (int i = 0; i < fieldIds.length; i++) {
			((TextView) activity.findViewById(fieldIds[i])).setText(texts[i]);
		}
		activity.findViewById(buttonId).performClick();
		idle(10);
	}

	/**
	 * First start: splash, terms of use accepted, the app password set twice; returns the
	 * profile list with the app-start alert closed.
	 */
	static SmartClient firstStart(String appPassword) {
		SmartClient list = start();
		press(DialogInterface.BUTTON_POSITIVE);
		SetPasswordActivity setPassword = open(list, SetPasswordActivity.class);
		enter(setPassword, R.id.saveSetPasswordButton, new int[] {
				R.id.textEnterPasswordInSetPassword, R.id.textConfirmPasswordInSetPassword },
				appPassword, appPassword);
		returnResult(list, setPassword);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		if (alert != null && alert.isShowing()) {
			alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle(10);
		}
		return list;
	}

	/** A later start with an empty app password: the list comes straight after the splash. */
	static SmartClient laterStart() {
		SmartClient list = start();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		if (alert != null && alert.isShowing()) {
			alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle(10);
		}
		return list;
	}
}
