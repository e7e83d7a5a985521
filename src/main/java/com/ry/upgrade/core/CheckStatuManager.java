/*
 * Tracks which phase the updater is in (ready, checking, downloading or installing) and gates new
 * checks. allowCheckUpdate returns true only in the ready state; in any of the other three phases
 * it reports BUSYING through UpgradeCore and logs that phase.
 */
package com.ry.upgrade.core;

public class CheckStatuManager {
	
	/**
	 * Starts as STATE_READY so the first check is allowed.
	 */
	public int state = STATE_READY;
	public static final int STATE_READY = 1;
	public static final int STATE_CHECK_UPDATE = 2;
	public static final int STATE_DOWN_LOADING = 3;
	public static final int STATE_INSTALLING = 4;
	
	private UpgradeCore core;
	
	public CheckStatuManager(UpgradeCore core){
		this.core = core;
	}
	
	public synchronized void setToReady(){
		printLog("状态更新为准备状态");
		state = STATE_READY;
	}
	
	public synchronized void setToCheckUpdate(){
		printLog("状态更新为检查更新状态");
		state = STATE_CHECK_UPDATE;
	}
	
	public synchronized void setToDownLoading(){
		printLog("状态更新为下载状态");
		state = STATE_DOWN_LOADING;
	}
	
	public synchronized void setToInstalling(){
		printLog("状态更新为安装状态");
		state = STATE_INSTALLING;
	}
	
	/**
	 * A state value outside the four constants also returns false, but without the busy callback.
	 */
	public boolean allowCheckUpdate(){
		if(state == STATE_READY){
			return true;
		}else if(state == STATE_CHECK_UPDATE){
			core.callBackBusy();
			printLog("正在检查更新,请稍后");
		}else if(state == STATE_DOWN_LOADING){
			core.callBackBusy();
			printLog("正在下载中,请稍后");
		}else if(state == STATE_INSTALLING){
			core.callBackBusy();
			printLog("正在安装中,请稍后");
		}
		return false;
	}
	
	/**
	 * Skips logging when the manager was built with a null core.
	 */
	private void printLog(String msg){
		if(core != null){
			core.printd(msg);
		}
	}
}
