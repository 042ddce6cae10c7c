package com.siemens.smartclient;

import java.io.File;

import android.os.Build;

/**
 * Tells whether the device is rooted, so that the user can be warned that other apps may read
 * the stored data.
 */
public class RootedDevice {

	/**
	 * The places where an su binary usually lies on a rooted device.
	 */
	private static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su", "/sbin/su",
			"/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su",
			"/data/local/bin/su", "/data/local/xbin/su", "/system/app/Superuser.apk" };

	/**
	 * @return true where an su binary is in the usual system paths or the build is signed with
	 *         test keys
	 */
	public static boolean isDeviceRooted() {
		String tags = Build.TAGS;
		if (tags != null && tags.contains("test-keys")) {
			return true;
		}
		for (String path : SU_PATHS) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}
}
