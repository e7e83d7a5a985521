package com.ry.upgrade.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * 调用系统安装程序安装下载好的APK
 */
public class ApkInstaller {

	public static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

	public void doInstallApk(String apkPath, Context context) {
		// 安装包在应用私有目录，让安装程序可以读取（不可写）
		File apk = new File(apkPath);
		apk.setReadable(true, false);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), APK_MIME_TYPE);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

}
