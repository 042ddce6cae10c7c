package com.siemens.smartclient;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Drives the app for the tests as a user does: it starts the launcher activity, lets the splash
 * pass, presses dialog buttons and fills in fields. ListFlow drives the list and its screens.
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

	/** Fills the text fields with the ids given, then clicks the button. */
	static void enter(Activity activity, int buttonId, int[] fieldIds, String... texts) {
		for (int i = 0; i < fieldIds.length; i++) {
			((TextView) activity.findViewById(fieldIds[i])).setText(texts[i]);
		}
		activity.findViewById(buttonId).performClick();
		idle(10);
	}

	/** The first view of the given type in the tree below {@code view}, or null. */
	@SuppressWarnings("unchecked")
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return (T) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
