// Stands in for Realm's io.realm.RealmConfiguration: the store has a single, default configuration.
package io.realm;

public class RealmConfiguration {

    public static class Builder {
        public RealmConfiguration build() {
            return new RealmConfiguration();
        }
    }
}
