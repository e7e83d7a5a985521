/*
 * Version record built from an update-check response: the version code and name, the patch and
 * full-APK download URLs and sizes, and the forced-update and patch-upgrade flags. The flags are
 * stored as ints and read as booleans that are true only for the value 1. The class is
 * Serializable so the service can pass it to the upgrade activity as an Intent extra. isEmpty()
 * returning false is what separates it from the NullUpgrade placeholder.
 */
package com.ry.upgrade.entity;

import java.io.Serializable;

//服务器返回的最新版本信息
public class Upgrade implements Serializable, Nullable {

	private static final long serialVersionUID = 3690631078641020615L;

	//1为判断成功
	public static final String RESULT_OK = "1";

	/**
	 * Read and written both by getLatestVersion/setLatestVersion and by
	 * getLatestVersionCode/setLatestVersionCode; the service compares it with the local version
	 * code.
	 */
	private int latestVersionCode;
	private String latestVersionName;

	private String patchUrl;//补丁包url
	private int patchSize;//补丁包大小，单位KB

	private int fullApkSize;//新版本APK大小
	private int isForceUpdate;//1为强制更新,0反之
	private String fullUrl;
	private int allowPatchUpgrade;//是否支持增量更新，1为支持，0反之
	private String remark;

	public int getLatestVersion() {
		return latestVersionCode;
	}

	public void setLatestVersion(int latestVersion) {
		this.latestVersionCode = latestVersion;
	}

	public String getPatchUrl() {
		return patchUrl;
	}

	public void setPatchUrl(String patchUrl) {
		this.patchUrl = patchUrl;
	}

	public int getPatchSize() {
		return patchSize;
	}

	public void setPatchSize(int patchSize) {
		this.patchSize = patchSize;
	}

	public boolean isForceUpdate() {
		// Only exactly 1 means forced; 0, 2 or any other value returns false.
		if (isForceUpdate == 1) {
			return true;
		}
		return false;
	}

	public void setForceUpdate(int isForceUpdate) {
		this.isForceUpdate = isForceUpdate;
	}

	public void setLatestVersionName(String latestVersionName) {
		this.latestVersionName = latestVersionName;
	}

	public String getLatestVersionName() {
		return latestVersionName;
	}

	public void setLatestVersionCode(int latestVersionCode) {
		this.latestVersionCode = latestVersionCode;
	}

	public int getLatestVersionCode() {
		return latestVersionCode;
	}

	public String getFullUrl() {
		return fullUrl;
	}

	public void setFullUrl(String fullUrl) {
		this.fullUrl = fullUrl;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public boolean isAllowPatchUpgrade() {
		// Same rule as isForceUpdate: only 1 allows the patch download, and the service also
		// requires the core's own delta flag.
		if (allowPatchUpgrade == 1) {
			return true;
		}
		return false;
	}

	public void setAllowPatchUpgrade(int allowPatchUpgrade) {
		this.allowPatchUpgrade = allowPatchUpgrade;
	}

	public void setFullApkSize(int fullApkSize) {
		this.fullApkSize = fullApkSize;
	}

	public int getFullApkSize() {
		return fullApkSize;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public String toString() {
		return "Upgrade [latestVersionCode=" + latestVersionCode + ", latestVersionName=" + latestVersionName + ", patchUrl=" + patchUrl + ", patchSize="
				+ patchSize + ", fullApkSize=" + fullApkSize + ", isForceUpdate=" + isForceUpdate + ", fullUrl=" + fullUrl + ", allowPatchUpgrade=" + allowPatchUpgrade + ", remark=" + remark + "]";
	}

}
