// Stands in for Realm's io.realm.RealmResults: the stored objects a query matched, taken when
// the query ran. The elements are the stored objects, so setters on them change the store.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final Class<E> clazz;
    private final List<E> objects;

    RealmResults(Class<E> clazz, List<E> objects) {
        this.clazz = clazz;
        this.objects = objects;
    }

    @Override
    public E get(int location) {
        return objects.get(location);
    }

    @Override
    public int size() {
        return objects.size();
    }

    /** Sum of the field over the results: a Long for whole-number fields, else a Double. */
    public Number sum(String fieldName) {
        long longSum = 0;
        double doubleSum = 0;
        for (E object : objects) {
            Number value = (Number) Realm.fieldValue(object, fieldName);
            if (value != null) {
                longSum += value.longValue();
                doubleSum += value.doubleValue();
            }
        }
        if (isWholeNumber(fieldName)) {
            return longSum;
        }
        return doubleSum;
    }

    Number max(String fieldName) {
        Number max = null;
        for (E object : objects) {
            Number value = (Number) Realm.fieldValue(object, fieldName);
            if (value != null && (max == null || value.doubleValue() > max.doubleValue())) {
                max = value;
            }
        }
        if (max == null) {
            return null;
        }
        if (isWholeNumber(fieldName)) {
            return max.longValue();
        }
        return max.doubleValue();
    }

    /** A new result with the same objects in ascending order of the field (nulls first); this one is unchanged. */
    public RealmResults<E> sort(final String fieldName) {
        Realm.findField(clazz, fieldName);
        List<E> sorted = new ArrayList<>(objects);
        Collections.sort(sorted, new Comparator<E>() {
            @Override
            @SuppressWarnings({"unchecked", "rawtypes"})
            public int compare(E a, E b) {
                Comparable va = (Comparable) Realm.fieldValue(a, fieldName);
                Comparable vb = (Comparable) Realm.fieldValue(b, fieldName);
                if (va == null || vb == null) {
                    return va == vb ? 0 : (va == null ? -1 : 1);
                }
                return va.compareTo(vb);
            }
        });
        return new RealmResults<>(clazz, sorted);
    }

    /** Removes every object of this result from the store and empties the result. */
    public boolean deleteAllFromRealm() {
        for (E object : objects) {
            object.deleteFromRealm();
        }
        objects.clear();
        return true;
    }

    private boolean isWholeNumber(String fieldName) {
        Class<?> type = Realm.findField(clazz, fieldName).getType();
        return type == int.class || type == long.class || type == short.class || type == byte.class
                || type == Integer.class || type == Long.class || type == Short.class || type == Byte.class;
    }
}
