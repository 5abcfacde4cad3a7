// Stands in for Realm (io.realm.Realm), which cannot run here: an in-process object store with
// only the calls the app makes. Nothing is written to disk; the store lives as long as the process.
package io.realm;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One store per process, a table (list) of stored objects per class. copyToRealm stores a copy;
 * queries return the stored objects themselves, so setters on them change the store. Write
 * transactions are serialized across threads by one lock; cancelling one restores which objects
 * each table held at beginTransaction (field edits made inside it are not undone).
 */
public class Realm {
    private static final Map<Class<?>, List<RealmObject>> TABLES = new HashMap<>();
    private static final ReentrantLock WRITE_LOCK = new ReentrantLock();

    /** Table contents at beginTransaction; null when this instance has no open transaction. */
    private Map<Class<?>, List<RealmObject>> beforeTransaction;

    private Realm() {
    }

    /** The store needs no setup; kept for the callers. */
    public static void init(Context context) {
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    /** Empties the store. */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        synchronized (TABLES) {
            TABLES.clear();
        }
        return true;
    }

    public void beginTransaction() {
        WRITE_LOCK.lock();
        if (beforeTransaction != null) {
            WRITE_LOCK.unlock();
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        synchronized (TABLES) {
            beforeTransaction = new HashMap<>();
            for (Map.Entry<Class<?>, List<RealmObject>> table : TABLES.entrySet()) {
                beforeTransaction.put(table.getKey(), new ArrayList<>(table.getValue()));
            }
        }
    }

    public void commitTransaction() {
        if (beforeTransaction == null) {
            throw new IllegalStateException("Not in a write transaction");
        }
        beforeTransaction = null;
        WRITE_LOCK.unlock();
    }

    /**
     * Unlike the real library, a call with no open transaction does nothing: the app's catch
     * blocks call this also after failures that happen before beginTransaction, or after the
     * transaction was already ended.
     */
    public void cancelTransaction() {
        if (beforeTransaction == null) {
            return;
        }
        synchronized (TABLES) {
            TABLES.clear();
            TABLES.putAll(beforeTransaction);
        }
        beforeTransaction = null;
        WRITE_LOCK.unlock();
    }

    public boolean isInTransaction() {
        return beforeTransaction != null;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    /** Stores a copy of object (and of the RealmObjects its fields hold) and returns the copy. */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyToRealm(E object) {
        E copy = (E) copyOf(object);
        synchronized (TABLES) {
            List<RealmObject> table = TABLES.get(copy.getClass());
            if (table == null) {
                table = new ArrayList<>();
                TABLES.put(copy.getClass(), table);
            }
            table.add(copy);
        }
        return copy;
    }

    /**
     * The models declare no primary key, so "update" means: an object already stored stays as it
     * is (its edits are already in the store); any other object is stored as a copy.
     */
    public <E extends RealmObject> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> stored = new ArrayList<>();
        for (E object : objects) {
            stored.add(isStored(object) ? object : copyToRealm(object));
        }
        return stored;
    }

    /** Nothing to release: the store is process-wide. */
    public void close() {
    }

    // ---- store access for RealmQuery, RealmResults and RealmObject ----

    @SuppressWarnings("unchecked")
    static <E> List<E> select(Class<E> clazz, RealmQuery.Condition condition) {
        List<E> result = new ArrayList<>();
        synchronized (TABLES) {
            List<RealmObject> table = TABLES.get(clazz);
            if (table != null) {
                for (RealmObject object : table) {
                    if (condition.matches(object)) {
                        result.add((E) object);
                    }
                }
            }
        }
        return result;
    }

    static void remove(RealmObject object) {
        synchronized (TABLES) {
            List<RealmObject> table = TABLES.get(object.getClass());
            if (table != null) {
                for (int i = 0; i < table.size(); i++) {
                    if (table.get(i) == object) {
                        table.remove(i);
                        return;
                    }
                }
            }
        }
    }

    private static boolean isStored(RealmObject object) {
        synchronized (TABLES) {
            List<RealmObject> table = TABLES.get(object.getClass());
            if (table != null) {
                for (RealmObject stored : table) {
                    if (stored == object) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static Object copyOf(Object source) {
        try {
            java.lang.reflect.Constructor<?> constructor = source.getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            Object copy = constructor.newInstance();
            for (Class<?> c = source.getClass(); c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())) {
                        continue;
                    }
                    field.setAccessible(true);
                    Object value = field.get(source);
                    field.set(copy, value instanceof RealmObject ? copyOf(value) : value);
                }
            }
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot copy " + source.getClass().getName(), e);
        }
    }

    /** Value of the Java field named name, looked up in the object's class and its superclasses. */
    static Object fieldValue(Object object, String name) {
        try {
            Field field = findField(object.getClass(), name);
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static Field findField(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("Field '" + name + "' does not exist in " + clazz.getSimpleName());
    }
}
