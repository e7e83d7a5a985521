/*
 * Holds the settings for one update check as an immutable object that only the nested builder can
 * create: the check URL, the delta-update flag, the debug logging flag and the result listener.
 * The builder fills in a built-in default URL whenever none was given, so every built config
 * carries a non-empty URL. getDefaultConfig builds one with debug on, delta update off and no
 * listener.
 */
package com.ry.upgrade;

import android.text.TextUtils;

import com.ry.upgrade.listener.UpgradeListener;

public class UpgradeConfig {
    private String checkUpdateUrl;
    private boolean isDeltaUpdate;
    private UpgradeListener upgradeListener;
    private boolean debug;

    /**
     * Each setter returns the same builder so calls can be chained, and any value left unset keeps
     * its Java default of null or false.
     */
    public static class Buidler {
        private String checkUpdateUrl;
        private boolean isDeltaUpdate;
        private UpgradeListener upgradeListener;
        private boolean debug;

        public Buidler setCheckUpdateUrl(String checkUpdateUrl) {
            this.checkUpdateUrl = checkUpdateUrl;
            return this;
        }

        public Buidler setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Buidler setIsDeltaUpdate(boolean isDeltaUpdate) {
            this.isDeltaUpdate = isDeltaUpdate;
            return this;
        }

        public Buidler setUpgradeListener(UpgradeListener upgradeListener) {
            this.upgradeListener = upgradeListener;
            return this;
        }

        /**
         * TextUtils.isEmpty is true for both null and "", so either one falls back to the default
         * URL.
         */
        public UpgradeConfig build() {
            if (TextUtils.isEmpty(checkUpdateUrl)) {
                checkUpdateUrl = defaultUpdateUrl();
            }
            return new UpgradeConfig(checkUpdateUrl, isDeltaUpdate, debug, upgradeListener);
        }

        private String defaultUpdateUrl() {
            return "http://203.0.113.10/update-service/DChP8nUMojOUnH0rRY3T+dZpmRMCnzWY9prx5p9RjEb+t+ZTGCYxSWbX6iugNoKZ/6/MdfZSJrm7PgGn2+pME9uHsJ2Wm5+WIDCxKWSl/m9NbFBxxpZXvY7ZcSJg7RgDPiTeg2pbJaCSIWayWJzs13oxJkQkXAOOF7V8dYr7dUQ=";
        }
    }


    /**
     * Private, so instances come only from the builder.
     */
    private UpgradeConfig(String checkUpdateUrl, boolean isDeltaUpdate, boolean debug, UpgradeListener upgradeListener) {
        this.checkUpdateUrl = checkUpdateUrl;
        this.isDeltaUpdate = isDeltaUpdate;
        this.debug = debug;
        this.upgradeListener = upgradeListener;
    }


    public String getCheckUpdateUrl() {
        return checkUpdateUrl;
    }

    public boolean isDeltaUpdate() {
        return isDeltaUpdate;
    }

    public boolean isDebug() {
        return debug;
    }

    public UpgradeListener getUpgradeListener() {
        return upgradeListener;
    }

    /**
     * With no listener set, the results of a check started with this config reach no caller.
     */
    public static UpgradeConfig getDefaultConfig() {
        return new UpgradeConfig.Buidler()
                .setDebug(true)
                .setIsDeltaUpdate(false)
                .build();
    }


}
