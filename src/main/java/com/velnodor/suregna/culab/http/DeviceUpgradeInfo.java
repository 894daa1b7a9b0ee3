/*
 * Data holder for an upgrade reply: a status code plus a nested UpgradeInfo holding a url string
 * and an integer version. There is no logic; fields stay 0 or null until set.
 */
package com.velnodor.suregna.culab.http;

/**
 * Reply of device_upgrade: code 200 with the firmware url and version when an upgrade exists.
 */
public class DeviceUpgradeInfo {
    private int code;
    private UpgradeInfo upgradeInfo;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public UpgradeInfo getUpgradeInfo() {
        return upgradeInfo;
    }

    public void setUpgradeInfo(UpgradeInfo upgradeInfo) {
        this.upgradeInfo = upgradeInfo;
    }

    public static class UpgradeInfo {
        private String url;
        /**
         * Kept as an int, so two versions compare as plain numbers.
         */
        private int versionInt;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public int getVersionInt() {
            return versionInt;
        }

        public void setVersionInt(int versionInt) {
            this.versionInt = versionInt;
        }
    }
}
