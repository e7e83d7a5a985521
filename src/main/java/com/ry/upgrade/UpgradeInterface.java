/*
 * Public entry point for the updater. Each checkUpdate stores the context and a config in the
 * shared UpgradeCore and then starts the update service, and the int constants are the result
 * codes passed to the listener's onUpgradeResult.
 */
package com.ry.upgrade;

import android.content.Context;

import com.ry.upgrade.core.UpgradeCore;

public class UpgradeInterface {

	public static final int HAS_NEW_VERSION = 1;
	public static final int NO_NEW_VERSION = 2;
	public static final int FAILURE_GET_VERSION = 3;
	public static final int NO_SUPPORT_THIS_VERSION = 4;
	public static final int BUSYING = 5;

	/**
	 * 检测更新程序
	 */
	public static void checkUpdate(Context context) {
		// Context and config must be set before startUpgradeService, because it reads the URL from
		// the config and needs the context to start the service.
		UpgradeCore.the().setmContext(context);
		UpgradeCore.the().setUpgradeConfig(UpgradeConfig.getDefaultConfig());
		UpgradeCore.the().startUpgradeService();
	}

	public static void checkUpdate(Context context, UpgradeConfig upgradeConfig) {
		UpgradeCore.the().setmContext(context);
		UpgradeCore.the().setUpgradeConfig(upgradeConfig);
		UpgradeCore.the().startUpgradeService();
	}
}
