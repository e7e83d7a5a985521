/*
 * Process-wide shared state for the updater, reached through the(). It keeps the application
 * context, the current UpgradeConfig, the listener taken from that config, a forced-update flag, a
 * package name and a lazily read version code. Callers set the context and config, then
 * startUpgradeService launches UpgradeService. The callBack methods map results onto the
 * UpgradeInterface codes and do nothing when no listener is set, and printd and printe log only
 * when a config is set with debug on.
 */
package com.ry.upgrade.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.util.Log;
import android.widget.Toast;

import com.ry.upgrade.UpgradeConfig;
import com.ry.upgrade.UpgradeInterface;
import com.ry.upgrade.listener.UpgradeListener;
import com.ry.upgrade.service.UpgradeService;

import java.io.File;

public class UpgradeCore {
    private static UpgradeCore mCore;
    private Context mContext;                //上下文
    private static final String TAG = "UpgradeCore";
    private boolean mIsMustUpdate;
    private String mPackageName;            //保存软件包名
    private UpgradeListener mUpgradeListener; //检查更新的回调接口
    private int mVersionCode;                //版本号
    private UpgradeConfig upgradeConfig;

    /**
     * Lazily creates the single instance; after clear() the next call builds a new one with fresh
     * fields.
     */
    public static UpgradeCore the() {
        if (mCore == null) {
            mCore = new UpgradeCore();
        }

        return mCore;
    }

    public UpgradeCore() {
        initData();
    }

    /**
     * A version code of 0 means "not read yet" to getmVersionCode.
     */
    public void initData() {
        mIsMustUpdate = false;
        mPackageName = "";
        mUpgradeListener = null;
        mVersionCode = 0;
    }

    /**
     * Drops the shared instance, but callers still holding the old object keep its context and
     * config.
     */
    public void clear() {
        mPackageName = "";
        mCore = null;
        mUpgradeListener = null;
    }

    public void showToast(String info) {
        Toast.makeText(mContext, info, Toast.LENGTH_SHORT).show();
    }

    public void printd(String tag) {
        if (upgradeConfig != null && upgradeConfig.isDebug()) {
            Log.d(TAG, tag == null ? "" : tag);
        }
    }

    public void printe(Throwable throwable, String tag) {
        if (upgradeConfig != null && upgradeConfig.isDebug()) {
            Log.e(TAG, tag == null ? "" : tag, throwable);
        }
    }

    /**
     * Returns -1 when the package manager does not know this app's own package name.
     */
    public int getVersionCodeInit() {
        int unKnown = -1;
        try {
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (NameNotFoundException e) {
            printd(e.toString());
            e.printStackTrace();
            return unKnown;
        }
    }

    public void startUpgradeService() {
        // Only an empty string stops the start here. In that case the listener receives
        // FAILURE_GET_VERSION and no service is started.
        if (upgradeConfig.getCheckUpdateUrl().equals("")) {
            printd("The examine update url is null.");
            if (mUpgradeListener != null) {
                mUpgradeListener.onUpgradeResult(UpgradeInterface.FAILURE_GET_VERSION);
            }
            return;
        }
        // The service is started by explicit component, UpgradeService, on the stored application
        // context.
        Intent it = new Intent(mContext, UpgradeService.class);
        mContext.startService(it);
    }

    public void stopUpgradeService() {
        Intent it = new Intent(mContext, UpgradeService.class);
        mContext.stopService(it);
    }

    /**
     * 获取目录
     */
    public String getApkPath() {
        // 放在应用私有的缓存目录，其他应用无法替换安装包
        String path = mContext.getCacheDir().getPath() + "/";

        // mkdirs also creates any missing parent directories.
        File file_dir = new File(path);
        if (!file_dir.exists()) {
            file_dir.mkdirs();
        }

        return path;
    }

    public Context getmContext() {
        return mContext;
    }

    public void setmContext(Context mContext) {
        // Storing the application context keeps this long-lived singleton from holding on to an
        // Activity.
        this.mContext = mContext.getApplicationContext();
    }

    /**
     * True only after the version lookup failed and returned -1.
     */
    public boolean isLocalVersionInvalid() {
        if (getmVersionCode() < 0) {
            return true;
        }

        return false;
    }

    public String getmPackageName() {
        return mPackageName;
    }

    public void setmPackageName(String mPackageName) {
        this.mPackageName = mPackageName;
    }

    public boolean ismIsMustUpdate() {
        return mIsMustUpdate;
    }

    public void setmIsMustUpdate(boolean mIsMustUpdate) {
        this.mIsMustUpdate = mIsMustUpdate;
    }

    public UpgradeListener getmUpgradeListener() {
        return mUpgradeListener;
    }


    /**
     * Reads the version on first use and caches it. A failed read caches -1, which is not 0, so
     * the lookup is not retried; setmVersionCode(0) forces a fresh read.
     */
    public int getmVersionCode() {
        if (mVersionCode == 0) {
            mVersionCode = getVersionCodeInit();
        }
        return mVersionCode;
    }

    public void setmVersionCode(int mVersionCode) {
        this.mVersionCode = mVersionCode;
    }

    public void setUpgradeConfig(UpgradeConfig upgradeConfig) {
        this.upgradeConfig = upgradeConfig;
        // The listener is copied out of the config here, so a new listener only takes effect when
        // a config is set again.
        this.mUpgradeListener = upgradeConfig.getUpgradeListener();
    }

    public String getmUrlExamineUpdate() {
        return upgradeConfig.getCheckUpdateUrl();
    }

    public boolean ismIsDeltaUpdate() {
        return upgradeConfig.isDeltaUpdate();
    }

    public void callBackFailureGetVersion() {
        if (mUpgradeListener != null) {
            mUpgradeListener.onUpgradeResult(UpgradeInterface.FAILURE_GET_VERSION);
        }
    }

    public void callBackNoNewVersion() {
        if (mUpgradeListener != null) {
            mUpgradeListener.onUpgradeResult(UpgradeInterface.NO_NEW_VERSION);
        }
    }


    public void callBackHasNewVersion() {
        if (mUpgradeListener != null) {
            mUpgradeListener.onUpgradeResult(UpgradeInterface.HAS_NEW_VERSION);
        }
    }


    public void callBackNoSupportThisVersion() {
        if (mUpgradeListener != null) {
            mUpgradeListener.onUpgradeResult(UpgradeInterface.NO_SUPPORT_THIS_VERSION);
        }
    }

    public void callBackBusy() {
        if (mUpgradeListener != null) {
            mUpgradeListener.onUpgradeResult(UpgradeInterface.BUSYING);
        }
    }
}
