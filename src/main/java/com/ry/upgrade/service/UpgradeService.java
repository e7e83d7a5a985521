/*
 * Background service that checks the server for a newer version, downloads the full APK or a
 * patch, merges a patch into the installed APK, and hands the result to the installer. Network,
 * download and merge work run one at a time on a single worker thread. Results come back as
 * Message events on the default EventBus, and onEventMainThread handles them on the main thread.
 * mUpgrade, mNewApkName and mPatchLength are written on the worker thread and read by the
 * main-thread handlers. CheckStatuManager tracks the phase (checking, downloading, installing,
 * ready), and every exit path returns it to ready.
 */
package com.ry.upgrade.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;

import com.ry.upgrade.core.ApkInstaller;
import com.ry.upgrade.core.CheckStatuManager;
import com.ry.upgrade.core.UpgradeCore;
import com.ry.upgrade.core.http.ProgressListener;
import com.ry.upgrade.core.http.UpgradeHttpClient;
import com.ry.upgrade.entity.BaseResponse;
import com.ry.upgrade.entity.NullUpgrade;
import com.ry.upgrade.entity.Upgrade;
import com.ry.upgrade.entity.UpgradeHelper;
import com.ry.upgrade.event.UpgradeEventType;
import com.ry.upgrade.jni.UpgradeJni;
import com.ry.upgrade.ui.UpgradeDialogActivity;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 升级检测、下载Service
 */
public class UpgradeService extends Service {
	
	/**
	 * Name given to the single worker thread.
	 */
	public static final String THREAD_NAME = "UpgradeService_Thread";
	
	private UpgradeCore mCore;
	
	private Context mContext;
	
	/**
	 * File name under the core's APK path: first the downloaded file, then "newVersion.apk" once a
	 * patch merge succeeds, so the install step picks up the merged APK.
	 */
	private String mNewApkName;
	
	private ExecutorService mExecutorService;
	
	private UpgradeHttpClient mUpgradeHttpClient;
	
	/**
	 * Set from the check response, with a NullUpgrade passed as the fallback entity.
	 */
	private Upgrade mUpgrade;
	
	/**
	 * Patch size in KB from the server; it is the denominator for delta-download progress.
	 */
	private int mPatchLength;
	
	private CheckStatuManager mStatuManager;
	
	@Override
	public void onCreate() {
		super.onCreate();
		initData();
		initExecutor();
		// Registration lets onEventMainThread receive the Messages this service posts; onDestroy
		// unregisters it.
		EventBus.getDefault().register(this);
		mCore.printd("UpgradeService is onCreate.");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every start command runs the check again; the status manager decides whether it may
		// proceed.
		doCheckUpdate();
		return super.onStartCommand(intent, flags, startId);
	}

	private void initExecutor() {
		mExecutorService = Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				return new Thread(r, THREAD_NAME);
			}
		});
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		destroyExecutor();
		mCore.printd("UpgradeService is onDestroy.");
		mCore.clear();
		// Returning to ready lets a later service start check again.
		mStatuManager.setToReady();
		EventBus.getDefault().unregister(this);
	}

	private void destroyExecutor() {
		//中断正在进行的读取，再关闭线程池
		mUpgradeHttpClient.setInterruptRead();
		// shutdownNow interrupts the worker and discards queued tasks that have not started, such
		// as a pending patch merge.
		mExecutorService.shutdownNow();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private void initData() {
		mContext = this;
		mCore = UpgradeCore.the();
		mUpgradeHttpClient = UpgradeHttpClient.getInstance();
		mUpgradeHttpClient.setUpgradeCore(mCore);
		mNewApkName = "";
		mPatchLength = 0;
		mCore.setmPackageName(getPackageName());
		mStatuManager = new CheckStatuManager(mCore);
	}
	
	private void doCheckUpdate(){
		//验证是否允许检查更新
		if (mStatuManager.allowCheckUpdate() == false) {
			return ;
		}
		//如果本地版本不对，停止服务，并作出回调
		if (mCore.isLocalVersionInvalid()) {
			// Runs on the main thread because onStartCommand does, so no worker task is queued in
			// this case.
			mCore.callBackFailureGetVersion();
			//停止Service运行
			stopSelf();
			return ;
		}
		// The HTTP check blocks, so it goes to the worker thread.
		mExecutorService.execute(new CheckUpdateRunnable());
	}
	
	/**
	 * 有新版本时记录安装包名称并通知显示升级界面
	 */
	private void doProcessUpgrade(){
		if (!haveNewVersion()) {
			onNoNewVersion();
			return ;
		}
		// The name and patch size are recorded before the events are posted, so the main-thread
		// handlers and a later download see them.
		mNewApkName = UpgradeHelper.getAppNameFromUpgrade(mUpgrade,mCore);
		mPatchLength = mUpgrade.getPatchSize();
		sendMsgNotifyHaveNewVersion();
		sendMsgShowUpgradeActivity();
	}
	
	private void sendMsgStopSelf() {
		Message msg = new Message();
		msg.what = UpgradeEventType.APP_DO_STOP_SERVICE.ordinal();
		EventBus.getDefault().post(msg);
	}

	private void sendMsgShowUpgradeActivity() {
		Message message = Message.obtain();
		message.what = UpgradeEventType.APP_SHOW_UPGRADE_ACTIVITY.ordinal();
		EventBus.getDefault().post(message);
	}

	private void sendMsgNotifyHaveNewVersion() {
		Message message = Message.obtain();
		message.what = UpgradeEventType.APP_NOTIFY_HAVE_NEW_VERSION.ordinal();
		EventBus.getDefault().post(message);
	}

	/**
	 * 获取新版本信息错误，提示用户无网络或服务器挂啦
	 */
	private void onGetUpgradeError() {
		mStatuManager.setToReady();
		sendMsgToCallbackFailure();
		sendMsgStopSelf();
	}

	/**
	 * 无新版本
	 */
	private void onNoNewVersion() {
		mStatuManager.setToReady();
		sendMsgToNoUpgradeAvailable();
    	sendMsgStopSelf();
	}
	
	/**
	 * 当前是否有新版本
	 */
	private boolean haveNewVersion() {
		// A NullUpgrade is empty and gives false; otherwise, for example, local 12 against server
		// 13 is true, and an equal code is false.
		if (!mUpgrade.isEmpty()) {
			if (mCore.getmVersionCode() < mUpgrade.getLatestVersion()) {
				return true;
			}
		}
		return false;
	}

	private void doDownLoadApkFile() {
		// Queued on the same single thread, so it runs after any check still in progress.
		mExecutorService.execute(new DownLoadAPkRunnable());
	}
	
	private class DownLoadAPkRunnable implements Runnable {
		@Override
		public void run() {
			try {
				mStatuManager.setToDownLoading();
				String savePathName = mCore.getApkPath() + mNewApkName;
				File file = new File(savePathName);
				if (file.exists()) {
					mCore.printd("文件已存在删除后重下");
					// A leftover file with the same name is removed before the new stream writes
					// from the start.
					file.delete();
				}
				URL url = UpgradeHelper.getUrlFromUpgrade(mCore, mUpgrade);
				// The stream stays open across callbacks and is closed in onError or onComplete.
				final FileOutputStream fos = new FileOutputStream(file);
				UpgradeHttpClient.getInstance().doHttpDownLoad(url.toString(), new ProgressListener() {
					@Override
					public void update(byte[] content, long bytesRead, long contentLength, int readed) {
						mCore.printd(bytesRead + " " + contentLength);
						writeContentToFile(fos,content,readed);
						// 发送消息到接收者
						sendMsgUpdateProgress(makeUpdateProgress(bytesRead, contentLength));
					}
					@Override
					public void onError(Exception e) {
						safeClose(fos);
						mStatuManager.setToReady();
						//发送消息给Activity结束
						sendMsgToStopActivity();
						//发送消息到接收者
						sendMsgStopSelf();
					}
					@Override
					public void onComplete() {
						//关闭下载流
						safeClose(fos);
						//发送消息到接收者
						sendMsgDownloadOver();
					}
				});
			} catch (Exception e) {
				mStatuManager.setToReady();
				//发送消息给Activity结束
				sendMsgToStopActivity();
				//发送消息到接收者
				sendMsgStopSelf();
			}
		}

		private void writeContentToFile(final FileOutputStream fos, byte[] content, int readed) {
			try {
				fos.write(content, 0, readed);
			} catch (Exception e) {
				mCore.printe(e, e.getMessage());
				//写入失败时中止下载，不完整的文件不能当作下载完毕
				throw new RuntimeException(e);
			}
		}

		/**
		 * Delta: 102400 bytes of a 200 KB patch is 102400 / 204800 = 0.5, which gives 50. Full:
		 * bytesRead over contentLength, so 3,000,000 of 6,000,000 gives 50. The int cast
		 * truncates.
		 */
		private int makeUpdateProgress(long bytesRead, long contentLength) {
			int progress = 0;
			if (mCore.ismIsDeltaUpdate() && mUpgrade.isAllowPatchUpgrade()) {
				progress = (int) (((float) bytesRead / (mPatchLength * 1024)) * 100);
			}else{
				progress = (int) (((float) bytesRead / contentLength) * 100);
			}
			return progress;
		}
	}
	
	private void enterUpgradeActivity(Upgrade model) {
		Intent it = new Intent(mCore.getmContext(), UpgradeDialogActivity.class);
		// Works because Upgrade is Serializable.
		it.putExtra(UpgradeDialogActivity.EXTRA_KEY_UPGRADE, model);
		// A Service is not an activity context, so the new-task flag is required to start an
		// activity from it.
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(it);
	}
	
	/**
	 * Tolerates null, and close failures are only logged.
	 */
	public void safeClose(final FileOutputStream fos) {
		try {
			if (fos != null) {
				fos.close();
			}
		} catch (Exception e) {
			mCore.printd(e.getMessage());
		}
	}
	
	/**
	 * 启动EventBus发送事件APP_NO_NEW_VERSION_AVAILABLE
	 */
	private void sendMsgToNoUpgradeAvailable() {
		Message msg = new Message();
		msg.what = UpgradeEventType.APP_NO_NEW_VERSION_AVAILABLE.ordinal();
		EventBus.getDefault().post(msg);
	}
	
	/**
	 * 启动EventBus发送事件APP_DO_FAILURE_GET_VERSION
	 */
	private void sendMsgToCallbackFailure() {
		Message msg = new Message();
		msg.what = UpgradeEventType.APP_DO_FAILURE_GET_VERSION.ordinal();
		EventBus.getDefault().post(msg);
	}
	
	/**
	 * APP_DO_STOP_ACTIVITY
	 */
	private void sendMsgToStopActivity() {
		Message msg = new Message();
		msg.what = UpgradeEventType.APP_DO_STOP_ACTIVITY.ordinal();
		EventBus.getDefault().post(msg);
	}
	
	/**
	 * APP_DO_DOWNLOAD_PROGRESS
	 */
	private void sendMsgUpdateProgress(int progress) {
		Message msg = new Message();
		Bundle bd = new Bundle();
		bd.putInt("updateProgress", progress);
		msg.setData(bd);
		msg.what = UpgradeEventType.APP_DO_DOWNLOAD_PROGRESS.ordinal();
		//如果下载的是补丁包,只执行到98%
		if (mCore.ismIsDeltaUpdate() && mUpgrade.isAllowPatchUpgrade()) {
			// Values 99 and 100 are dropped, so the merge step ends the delta flow instead of a
			// full bar.
			if (progress <= 98) {
				EventBus.getDefault().post(msg);
			}
		}else {
			EventBus.getDefault().post(msg);
		}
	}
	
	/**
	 * APP_DO_DOWNLOAD_OVER
	 */
	private void sendMsgDownloadOver() {
		//如果下载的是补丁包,先运行合成进程
		if (mCore.ismIsDeltaUpdate() && mUpgrade.isAllowPatchUpgrade()) {
			// The merge goes to the worker thread and posts APP_DO_DOWNLOAD_OVER itself only if it
			// succeeds.
			mExecutorService.execute(new ApplyPatchApkRunnable());
		}else{
			Message msg = new Message();
			msg.what = UpgradeEventType.APP_DO_DOWNLOAD_OVER.ordinal();
			EventBus.getDefault().post(msg);
		}
	}

	@Subscribe(threadMode = ThreadMode.MainThread)
	public void onEventMainThread(Message msg) {
		int what = msg.what;
		// Every Message on the default bus reaches this handler, and what must be a valid
		// UpgradeEventType ordinal or the array lookup throws.
		switch (UpgradeEventType.values()[what]) {
		case APP_NO_NEW_VERSION_AVAILABLE:
			//没有最新版本，回调通知
			mCore.callBackNoNewVersion();
			break;
		case APP_DO_DOWNLOAD_OVER:
			//新版本安装包下载完毕，去安装下载的apk
			mStatuManager.setToInstalling();
			new ApkInstaller().doInstallApk(mCore.getApkPath()+mNewApkName,this);
			mStatuManager.setToReady();
			stopSelf();
			break;
		case APP_DO_DOWNLOAD_START:
			// The download starts only on this event, never automatically after a check.
			doDownLoadApkFile();
			break;
		case APP_DO_STOP_SERVICE:
			mStatuManager.setToReady();
			stopSelf();
			break;
		case APP_NOTIFY_HAVE_NEW_VERSION:
			mCore.callBackHasNewVersion();
        	break;
        case APP_SHOW_UPGRADE_ACTIVITY:
        	enterUpgradeActivity(mUpgrade);
        	break;
        case APP_DO_FAILURE_GET_VERSION:
        	mCore.callBackFailureGetVersion();
        	break;
		default:
			break;
		}
	}
	
	private class CheckUpdateRunnable implements Runnable {
		@Override
		public void run() {
			mStatuManager.setToCheckUpdate();
			BaseResponse baseResponse = mUpgradeHttpClient.doHttpCheckUpdate(mCore.getmUrlExamineUpdate());
			if (baseResponse.isSuccess()) {
				// NullUpgrade's isEmpty() being true makes haveNewVersion report no update.
				mUpgrade = baseResponse.getDataEntity(Upgrade.class, new NullUpgrade());
				doProcessUpgrade();
			}else {
				onGetUpgradeError();
			}
		}
	}
	
	private class ApplyPatchApkRunnable implements Runnable{
		@Override
		public void run() {
			mStatuManager.setToInstalling();
			// sourceDir is the installed APK's path, which serves as the old side of the patch.
			String localApkPath = mContext.getApplicationInfo().sourceDir;
			mCore.printd(localApkPath);
			String newApkPath = mCore.getApkPath() + "newVersion.apk";
			String patchPath = mCore.getApkPath() + mNewApkName;
			int returnCode = UpgradeJni.applyPatchToOldApk(localApkPath, newApkPath, patchPath);
			mCore.printd("apply patch return code:"+returnCode);
			// The native merge reports success as 0; any other code ends the flow.
			if (returnCode == 0) {
				mNewApkName = "newVersion.apk";
				//合成成功，发送下载完毕通知
				Message msg = new Message();
				msg.what = UpgradeEventType.APP_DO_DOWNLOAD_OVER.ordinal();
				EventBus.getDefault().post(msg);
			}else {
				mStatuManager.setToReady();
				mCore.printd("Synthesis of the new version of the APK failure.");
				Message msg = new Message();
				msg.what = UpgradeEventType.APP_DO_STOP_ACTIVITY.ordinal();
				EventBus.getDefault().post(msg);
				// Stops directly from the worker thread instead of posting APP_DO_STOP_SERVICE.
				stopSelf();
			}
		}
	}
	
}
