package com.siemens.smartclient;

import android.content.res.Resources;

import java.security.cert.X509Certificate;

/**
 * Interface to allow the holding activity to set up screen and control it.
 * 
 */
public interface OnSmartFunctionsListener {
	
	void setMousePosition(int x, int y);

	void setActiveUser(boolean activeUser);

	/**
	 * Called when connection completes successfully (i.e. screen is initialized)
	 */
	void onConnectionCompleted();

	/**
	 * Called when the connection is closed. 
	 */
	void onConnectionClosed();

	/**
	 * Called when an authentication is needed
	 */
	void onAuthNeeded();

	/**
	 * Called when an authentication was successful
	 */
	void onAuthGranted();

	/**
	 * Called when an authentication was refused
	 */
	void onAuthRefused();

	void showKeyboard(boolean show);

	/**
	 * Gets the resources of the calling activity
	 * @return The resources
	 */
	Resources getActivityResources();

	boolean shouldEnforceEncryption();

	/**
	 * Check a certificate and decide to accept it or not
	 * @param cert X509Certificate to check
	 */
	void verifyCertificate(X509Certificate cert);

	/**
	 * Asks the activity to update the view panner.
	 */
	void updateView();

	boolean liteVersion();
}
