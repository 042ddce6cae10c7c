package com.siemens.smartclient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View.MeasureSpec;
import android.widget.ListView;
import android.widget.TextView;

import com.siemens.db.EncodeDecodeAES;

/**
 * The profile list and the screens it starts for a result, with the lifecycle of a device: the
 * list is stopped while another screen covers it, and on return it gets onActivityResult,
 * onRestart, onStart, onResume in this order (the order for the manifest's target, 22).
 */
final class ListFlow {

	final ActivityController<SmartClient> controller;

	/**
	 * Launches SmartClient in a fresh process state (the statics that earlier tests left in Utils
	 * and in the local broadcast manager are cleared), lets the splash pass and accepts the terms
	 * if they show.
	 */
	ListFlow() {
		Utils.isLoginDone = true;
		Utils.mLoginDialog = null;
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		controller = Robolectric.buildActivity(SmartClient.class).setup();
		AppDriver.idle(3100);
		Dialog terms = get().getTermsOfUseDialog();
		if (terms != null && terms.isShowing()) {
			AppDriver.press(DialogInterface.BUTTON_POSITIVE);
		}
	}

	/** First run: sets the app password on the screen the app opens; closes the app-start alert. */
	static ListFlow firstRun(String appPassword) {
		ListFlow flow = new ListFlow();
		SetPasswordActivity set = flow.open(SetPasswordActivity.class);
		AppDriver.enter(set, R.id.saveSetPasswordButton, new int[] { R.id.textEnterPasswordInSetPassword,
				R.id.textConfirmPasswordInSetPassword }, appPassword, appPassword);
		flow.back(set);
		AppDriver.press(DialogInterface.BUTTON_POSITIVE);
		return flow;
	}

	SmartClient get() {
		return controller.get();
	}

	/** The screen the list (or {@code from}) started for a result, built from the app's intent. */
	<T extends Activity> T open(Class<T> type) {
		return open(get(), type);
	}

	<T extends Activity> T open(Activity from, Class<T> type) {
		Intent started = shadowOf(from).getNextStartedActivityForResult().intent;
		assertEquals(type.getName(), started.getComponent().getClassName());
		if (from == get()) {
			controller.pause().stop();
		}
		return Robolectric.buildActivity(type, started).setup().get();
	}

	/** The finished screen's result reaches the list. */
	void back(Activity finished) {
		shadowOf(get()).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
		controller.restart().resume();
		AppDriver.idle(10);
	}

	/** The app goes to the background and comes back. */
	void background() {
		controller.pause().stop();
		controller.restart().resume();
		AppDriver.idle(10);
	}

	/** The list's rows as shown, laid out so that they can be tapped. */
	ListView rows() {
		ListView rows = get().findViewById(R.id.connectionListView);
		rows.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY));
		rows.layout(0, 0, 1080, 1920);
		return rows;
	}

	/** "nickname address" of each row shown. */
	String shown() {
		ListView rows = rows();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < rows.getChildCount(); i++) {
			text.append(i == 0 ? "" : ", ")
					.append(((TextView) rows.getChildAt(i).findViewById(R.id.connectionName)).getText())
					.append(' ')
					.append(((TextView) rows.getChildAt(i).findViewById(R.id.connectionAddress)).getText());
		}
		return text.toString();
	}

	/** A profile as the edit screen makes it, encrypted under the key; not stored yet. */
	static EncryptedConnectionBean profile(byte[] key, String nickname, String address, int port,
			String password) {
		EncryptedConnectionBean bean = new EncryptedConnectionBean(key, EncodeDecodeAES.generateIV());
		bean.setNickname(nickname);
		bean.setAddress(address);
		bean.setPort(port);
		bean.setPassword(password);
		return bean;
	}

	/** Stores a profile as the edit screen does. */
	static void store(Context context, EncryptedConnectionBean bean) {
		bean.insertDatabase(new VncDatabase(context).getWritableDatabase());
	}

	/** Stores a profile on port 5900 with a certificate. */
	static void addProfile(Context context, byte[] key, String nickname, String address, String password) {
		EncryptedConnectionBean bean = profile(key, nickname, address, 5900, password);
		bean.setCertificate(new byte[] { 1, 2, 3 });
		store(context, bean);
	}
}
