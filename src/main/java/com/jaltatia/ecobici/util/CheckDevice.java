package com.jaltatia.ecobici.util;

import com.jaltatia.ecobici.model.VersionCheck;

/**
 * Activities that receive the result of the version check (TaskCheckAppVersion).
 */
public interface CheckDevice {
    void checkAppVersion(VersionCheck versionCheck);
}
