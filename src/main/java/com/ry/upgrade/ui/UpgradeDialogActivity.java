/*
 * Dialog-style screen that shows an Upgrade object received through the Intent and lets the user
 * start the download, leave it running or stop it. Commands go out as android.os.Message posts on
 * the default EventBus, with an UpgradeEventType ordinal in what. Progress and finish notices come
 * back the same way into onEventMainThread on the UI thread. Views and strings are looked up by
 * name through ResouceManager rather than by generated ids. A force-update Upgrade hides the
 * cancel button and blocks the back key.
 */
package com.ry.upgrade.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ry.upgrade.core.ResouceManager;
import com.ry.upgrade.core.UpgradeCore;
import com.ry.upgrade.entity.Upgrade;
import com.ry.upgrade.entity.UpgradeHelper;
import com.ry.upgrade.event.UpgradeEventType;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

/**
 * @description 升级提示弹出框，提供用户更新操作
 *
 */
public class UpgradeDialogActivity extends Activity{
	/**
	 * 用于Activity之间数据交换的key
	 */
	public static final String EXTRA_KEY_UPGRADE = "upgrade";
	
	/**
	 * 标题
	 */
	private TextView mTvTitle;
	/**
	 * 更新描述ScrollView
	 */
	private ScrollView mSvContent;
	/**
	 * 更新描述TextView
	 */
	private TextView mTvContent;
	
	/**
	 * 更新进度布局
	 */
	private LinearLayout mLlayDownload;
	/**
	 * 更新进度的TextView
	 */
	private TextView mTvProgress;
	/**
	 * 更新进度的ProgressBar
	 */
	private ProgressBar mPbDownload;
	
	/**
	 * “确定”按钮
	 */
	private Button mBtnOk;
	/**
	 * “取消”按钮
	 */
	private Button mBtnCancel;
	
	/**
	 * 是否按下了“确定”按钮
	 */
	private boolean mFlagDownload;
	
	/**
	 * 是否允许返回键退出界面
	 */
	private boolean allowBack = true;
	/**
	 * 升级信息实体对象
	 */
	private Upgrade mUpgrade;
	/**
	 * 资源管理工具
	 */
	private ResouceManager mResouceManager;
	/**
	 * 升级核心对象
	 */
	private UpgradeCore mCore;
	
	/**
	 * 按钮点击监听器
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			// “确定”按钮
			if(id == mResouceManager.findViewId("btn_upgrade_ok")) {
				// On the first press it sets the flag, swaps to the progress layout and posts the
				// start command. Any later press only closes the dialog and posts no stop command.
				if(!mFlagDownload) {
					mFlagDownload = true;
					switchUiForDownload();
					sendMsgToDownload();
				} else {
					finish();
				}
			// “取消”按钮
			} else if (id == mResouceManager.findViewId("btn_upgrade_cancel")) {
				// 如果是取消按钮，就会关掉服务和结束activity
				sendMsgToStopService();
				finish();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 初始化资源管理类
		mResouceManager = new ResouceManager(this, getPackageName());
		setContentView(mResouceManager.findLayoutId("dialog_upgrade_alert"));
		// Order matters here. initData must fill mUpgrade before initUI reads its force flag, and
		// initUI must find mTvContent before setVersionRemark uses it. Registration comes last, so
		// a missing Upgrade finishes the screen without ever subscribing.
		try {
			// 获取从Intent传递过来的升级信息实体对象，如果没有就抛异常
			initData();
			// 初始化组件
			initUI();
			// 显示升级描述
			setVersionRemark();
			// 注册到EventBus中，方便接收异步线程发送过来的更新进度等数据
			EventBus.getDefault().register(this);
			mCore.printd("UpgradeDialogActivity is onCreate.");
		} catch (IllegalArgumentException e) {
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 取下来EventBus的注册
		EventBus.getDefault().unregister(this);
		mCore.printd("E6UpgradeDialogActivity is onDestroy.");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back presses are not passed to super on key down; whether back is swallowed is decided
		// in onKeyUp from allowBack.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 如果是按了返回键，返回false
            return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 初始化组件
	 */
	private void initUI() {
		mTvTitle = findViewById(mResouceManager.findViewId("tv_upgrade_title"));
		mSvContent = findViewById(mResouceManager.findViewId("sv_upgrade_content"));
		mTvContent = findViewById(mResouceManager.findViewId("tv_upgrade_content"));
		
		mLlayDownload = findViewById(mResouceManager.findViewId("llay_upgrade_download"));
		mTvProgress = findViewById(mResouceManager.findViewId("tv_upgrade_progress"));
		mPbDownload = findViewById(mResouceManager.findViewId("pb_upgrade_progress"));
		
		mBtnOk = findViewById(mResouceManager.findViewId("btn_upgrade_ok"));
		mBtnCancel = findViewById(mResouceManager.findViewId("btn_upgrade_cancel"));
		mBtnOk.setOnClickListener(mOnClickListener);
		mBtnCancel.setOnClickListener(mOnClickListener);
		
		if(mUpgrade.isForceUpdate()) {
			mBtnCancel.setVisibility(View.GONE);
			// 强制升级的情况下不允许点击返回键
			allowBack = false;
		}
	}

	/**
	 * 初始化数据
	 * @throws IllegalArgumentException 如果没有得到升级信息实体对象，就抛异常
	 */
	private void initData() throws IllegalArgumentException {
		mFlagDownload = false;
		// mCore is assigned before the null check, so the log call in onDestroy still has it when
		// the Upgrade is missing.
		mCore = UpgradeCore.the();
		mUpgrade = getUpgradeFromIntent();
		// A missing extras Bundle and an absent upgrade key both arrive here as null, which
		// onCreate turns into finish().
		if(mUpgrade == null) {
			throw new IllegalArgumentException("Must have upgrade object");
		}
	} 
	
	/**
	 * 获取从Intent传过来的升级实体信息
	 * @return 升级实体对象
	 */
	private Upgrade getUpgradeFromIntent() {
		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			return null;
		}
		return (Upgrade) extras.getSerializable(EXTRA_KEY_UPGRADE);
	}
	
	/**
	 * 将版本更新描述设置到TextView上
	 */	
	private void setVersionRemark() {
		mTvContent.setText(UpgradeHelper.getRemarkFromUpgrade(mUpgrade, mResouceManager));
	}
	
	/**
	 * 转换到Downloading Layout
	 */
	private void switchUiForDownload() {
		// Hides the description, shows the progress row and relabels the title and both buttons
		// with the strings for the downloading state.
		mSvContent.setVisibility(View.GONE);
		mLlayDownload.setVisibility(View.VISIBLE);
		mTvTitle.setText(mResouceManager.getString("str_upgrade_updatting"));
		
		mBtnOk.setText(mResouceManager.getString("str_upgrade_update_background"));
		mBtnCancel.setText(mResouceManager.getString("str_upgrade_update_stop"));
	}
	
	/**
	 * 发消息开始下载
	 */
	private void sendMsgToDownload() {
		Message msg = new Message();
		// onEventMainThread maps this ordinal back through values(), so sender and receiver depend
		// on the same constant order.
		msg.what = UpgradeEventType.APP_DO_DOWNLOAD_START.ordinal();
		EventBus.getDefault().post(msg);
	}
	
	/**
	 * 发消息停止服务
	 */
	private void sendMsgToStopService() {
		Message msg = new Message();
		msg.what = UpgradeEventType.APP_DO_STOP_SERVICE.ordinal();
		EventBus.getDefault().post(msg);
	}
	
	/**
	 * 用于接收EventBus发送的消息，在UI线程上执行，用于更新UI
	 * @param msg 消息
	 */
	@Subscribe(threadMode = ThreadMode.MainThread)  
    public void onEventMainThread(Message msg) { 
		// This subscriber also receives the start and stop-service messages it posts itself, and
		// they fall to default. A what outside the enum's range would throw
		// ArrayIndexOutOfBoundsException from values()[what].
		int what = msg.what;
		Bundle bd = msg.getData();
        switch (UpgradeEventType.values()[what]) {
        // 更新下载进度
        case APP_DO_DOWNLOAD_PROGRESS:
        	// getInt returns 0 when the key is absent. A value of 42 sets the bar to 42 and the
        	// label to "42%".
        	int progress = bd.getInt("updateProgress");
        	mPbDownload.setProgress(progress);
        	mTvProgress.setText(new StringBuilder().append(progress).append("%").toString());
			break;
		// 下载成功或者停止Activity
        case APP_DO_DOWNLOAD_OVER:
        case APP_DO_STOP_ACTIVITY:
        	finish();
			break;
		default:
			break;
        }
    }
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Returning true consumes the release, so super never handles back; when back is allowed,
		// the default handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK && !allowBack) {
			return true;
        }
		return super.onKeyUp(keyCode, event);
	}
	
}
