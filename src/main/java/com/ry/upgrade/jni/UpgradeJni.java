/*
 * Native bridge whose static block loads the E6Upgrade library, logging rather than throwing if
 * loading fails.
 */
package com.ry.upgrade.jni;

import android.util.Log;

public class UpgradeJni {
	
	public static String TAG = "E6UpgradeJni";
	
	static {
		try {
			System.loadLibrary("E6Upgrade");
		} catch (Throwable e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	public static native int  applyPatchToOldApk(String oldApkPath,String newApkPath,String patchPath);
	
}
