package com.siemens.smartclient;

/**
 * 
 * Constants for VNC controller
 * 
 */
public class VncConstants {
	/**
	 * Tag for connection bean
	 */
	public final static String CONNECTION = "android.androidVNC.CONNECTION";

	// Constants defining types of result for certificates.
	/**
	 * There is already a certificate for hostname saved on the device, but it
	 * doesn't match the certificate for this server that we got now.
	 */
	public final static int CERTIFICATES_MISMATCH_ERROR = 0;
	/**
	 * There is no certificate for a hostname saved on the device, this is likely
	 * a first time connection.
	 */
	public final static int CERTIFICATE_NEW = 1;
	
	/**
	 * These strings serve as keys, and lookups match on the string value. Changing a value, not
	 * just a field name, changes which key is read or written.
	 */
	public final static String autoDetectFlag = "android.androidVNC.autoDetectFlag";
	public final static String encryptionKey = "android.androidVNC.encryptionKey";
	public final static String autoDisconnectNotifier = "android.androidVNC.autoDisconnectNotifier";
	public final static String autoDetectAddress = "android.andoirdVNC.autoDetectAddress";
	public final static String closeApplication = "android.androidVNC.closeApplication";
	public final static String savePASSWORD = "android.androidVNC.savePASSWORD";
	public final static String appPASSWORD = "android.androidVNC.appPASSWORD";
}
