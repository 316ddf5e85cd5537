/*
 * Holds an OTA check result. The two-argument constructor records whether an update exists. The
 * six-argument constructor always sets update to true and adds versions, mode, status and files.
 * Only isUpdate and getTargetVersion are exposed, so getTargetVersion reads null for an object
 * built with the short constructor.
 */
package com.bradalin.service;

import java.util.List;

/**
 * The answer of an OTA check: whether an update exists, and if so from and to which version.
 */
public class ACOTAUpgradeInfo {
    private final boolean update;
    private String upgradeLog;
    private String currentVersion;
    private String targetVersion;
    private int otaMode;
    private int status;
    private List<ACOTAFileInfo> files;

    public ACOTAUpgradeInfo(boolean update, String upgradeLog) {
        this.update = update;
        this.upgradeLog = upgradeLog;
    }

    public ACOTAUpgradeInfo(String currentVersion, String targetVersion, int otaMode, String upgradeLog,
                            int status, List<ACOTAFileInfo> files) {
        // Chaining through this(true, ...) means every object built with versions and files
        // reports isUpdate as true.
        this(true, upgradeLog);
        this.currentVersion = currentVersion;
        this.targetVersion = targetVersion;
        this.otaMode = otaMode;
        this.status = status;
        this.files = files;
    }

    public boolean isUpdate() {
        return update;
    }

    public String getTargetVersion() {
        return targetVersion;
    }
}
