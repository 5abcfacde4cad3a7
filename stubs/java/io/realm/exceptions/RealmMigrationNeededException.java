// Stands in for Realm's io.realm.exceptions.RealmMigrationNeededException. The in-memory store has
// no schema on disk, so it never throws it; the app catches it when opening the store.
package io.realm.exceptions;

public class RealmMigrationNeededException extends RuntimeException {
}
