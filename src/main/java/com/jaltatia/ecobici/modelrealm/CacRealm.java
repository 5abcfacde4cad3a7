package com.jaltatia.ecobici.modelrealm;

import io.realm.RealmObject;

/**
 * A CAC point; its icon is a file name under the unzipped CAC files.
 */
public class CacRealm extends RealmObject {

    private String icon;

    public String getIcon() {
        return icon;
    }
}
