/*
 * Static helpers that turn an Upgrade into what the service and UI need: the message shown to the
 * user, the download URL and the local file name. The URL and the file name both use the patch
 * only when the core's delta flag and the server's patch permission are both set; otherwise they
 * use the full APK.
 */
package com.ry.upgrade.entity;

import android.text.TextUtils;

import com.ry.upgrade.core.ResouceManager;
import com.ry.upgrade.core.UpgradeCore;

import java.net.MalformedURLException;
import java.net.URL;

public class UpgradeHelper {

	public static final String DEFAULT_NEW_APP_NAME = "newApp";
	
	/**
	 * The result is the new-version resource string, a newline, then the server remark, or the
	 * three-line default when the remark is null or empty.
	 */
	public static String getRemarkFromUpgrade(Upgrade upgrade,ResouceManager manager){
		//保存新版本的备注信息,一般这儿是升级界面需要展示给用户的信息
		StringBuilder builder = new StringBuilder();
		//发现新版本
		builder.append(manager.getString("str_upgrade_new_version_remark"));
		builder.append("\n");
		//添加升级说明项，服务器未提供时使用默认说明
		if (TextUtils.isEmpty(upgrade.getRemark())) {
			builder.append(UpgradeHelper.createDefaultRemark());	
		}else {
			builder.append(upgrade.getRemark());
		}
		return builder.toString();
	}
	
	public static  URL getUrlFromUpgrade(UpgradeCore mCore,Upgrade upgrade) throws MalformedURLException{
		URL url = null;
		if (mCore.ismIsDeltaUpdate() && upgrade.isAllowPatchUpgrade()) {
			url = new URL(upgrade.getPatchUrl());
		}else{
			url = new URL(upgrade.getFullUrl());
		}
		return url;
	} 
	
	public static String getAppNameFromUpgrade(Upgrade upgrade,UpgradeCore core){
		if (upgrade == null) {
			return DEFAULT_NEW_APP_NAME;
		}
		if (upgrade.isAllowPatchUpgrade() && core.ismIsDeltaUpdate()) {
			return getNewAppNameFromDownLoadUrl(upgrade.getPatchUrl());
		}else{
			return getNewAppNameFromDownLoadUrl(upgrade.getFullUrl());
		}
	}

	private static String getNewAppNameFromDownLoadUrl(String downloadUrl) {
		if (TextUtils.isEmpty(downloadUrl)) {
			return DEFAULT_NEW_APP_NAME;
		}
		return downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1);
	}

	public static String createDefaultRemark() {
		StringBuilder builder = new StringBuilder();
		builder.append("1.修改了若干Bug");
		builder.append("\n");
		builder.append("2.解决了若干导致程序变慢的内存泄漏");
		builder.append("\n");
		builder.append("3.优化界面相应时间");
		return builder.toString();
	}

}
