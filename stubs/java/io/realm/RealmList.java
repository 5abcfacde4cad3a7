// Stands in for Realm's io.realm.RealmList; the app only uses it as an unmanaged list.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
