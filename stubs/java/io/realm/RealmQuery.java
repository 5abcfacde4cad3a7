// Stands in for Realm's io.realm.RealmQuery: conditions on the Java fields of one model class,
// evaluated against the objects in the in-process store.
package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {

    interface Condition {
        boolean matches(Object object);
    }

    private final Class<E> clazz;
    private final List<Condition> conditions = new ArrayList<>();

    /** True when every condition added so far holds. */
    private final Condition allConditions = new Condition() {
        @Override
        public boolean matches(Object object) {
            for (Condition condition : conditions) {
                if (!condition.matches(object)) {
                    return false;
                }
            }
            return true;
        }
    };

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(final String fieldName, final String value) {
        Realm.findField(clazz, fieldName);
        conditions.add(new Condition() {
            @Override
            public boolean matches(Object object) {
                return Objects.equals(value, Realm.fieldValue(object, fieldName));
            }
        });
        return this;
    }

    /** Matches int, long, float or double fields holding the same number. */
    public RealmQuery<E> equalTo(final String fieldName, final Integer value) {
        Realm.findField(clazz, fieldName);
        conditions.add(new Condition() {
            @Override
            public boolean matches(Object object) {
                Object fieldValue = Realm.fieldValue(object, fieldName);
                return fieldValue instanceof Number && ((Number) fieldValue).doubleValue() == value.doubleValue();
            }
        });
        return this;
    }

    /** Case-sensitive substring match on a String field; a null field never matches. */
    public RealmQuery<E> contains(final String fieldName, final String value) {
        Realm.findField(clazz, fieldName);
        conditions.add(new Condition() {
            @Override
            public boolean matches(Object object) {
                Object fieldValue = Realm.fieldValue(object, fieldName);
                return fieldValue != null && ((String) fieldValue).contains(value);
            }
        });
        return this;
    }

    /** The stored objects that match, in the order they were stored. */
    public RealmResults<E> findAll() {
        return new RealmResults<>(clazz, Realm.select(clazz, allConditions));
    }

    /** The first stored object that matches, or null. */
    public E findFirst() {
        List<E> found = Realm.select(clazz, allConditions);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Largest value of the field among the matches (Long for whole-number fields, else Double), or null if none match. */
    public Number max(String fieldName) {
        return findAll().max(fieldName);
    }
}
