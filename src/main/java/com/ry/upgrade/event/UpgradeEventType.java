package com.ry.upgrade.event;

/**
 * Ordinals travel as Message.what and are decoded with values()[what], so reordering or inserting
 * constants changes the meaning of posted messages.
 */
public enum UpgradeEventType {
	/*普通服务情况下*/
	//0 应用层default状态
	APP_DO_DEFAULT,
	//1 更新下载中的状况
	APP_DO_DOWNLOAD_PROGRESS,
	//2 下载更新完毕
	APP_DO_DOWNLOAD_OVER,
	//3 开始“下载”新版本
	APP_DO_DOWNLOAD_START,

	//4 停止服务
	APP_DO_STOP_SERVICE,
	//5 停止下载界面
	APP_DO_STOP_ACTIVITY,
	
	
	/*网络请求情况下*/
	//6 从网络获取到了最新版本
	APP_DO_GET_NEW_VERSION,
	//7 获取最新更新版本信息失败
	APP_DO_FAILURE_GET_VERSION,
	//8 没有可用
	APP_NO_NEW_VERSION_AVAILABLE,
	//9 回调通知给调用者，有新版本提供
	APP_NOTIFY_HAVE_NEW_VERSION,
	//10 显示下载更新的Activity窗口
	APP_SHOW_UPGRADE_ACTIVITY

}
