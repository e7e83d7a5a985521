/*
 * Callback interface through which an implementer receives one integer upgrade-result code.
 */
package com.ry.upgrade.listener;

public interface UpgradeListener {
	/**
	 * 更新结果回调
	 */
	void onUpgradeResult(int code);
}
