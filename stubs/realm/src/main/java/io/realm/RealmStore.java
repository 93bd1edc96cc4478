// Stand-in for Realm written for this project (not Realm's code): an in-memory io.realm for the JVM.
package io.realm;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The rows of one configuration name, shared by every thread and Realm instance of that name.
 * Each table keeps the one stored instance of each row, in insertion order. Table access is
 * synchronized on the store; writers are serialised by {@link #writeLock}.
 */
final class RealmStore {
    private static final Map<String, RealmStore> STORES = new HashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

    final ReentrantLock writeLock = new ReentrantLock();
    private final Map<Class<?>, List<Object>> tables = new HashMap<>();
    // State at beginTransaction, restored by cancelTransaction.
    private Map<Class<?>, List<Object>> savedTables;
    private Map<Object, Object[]> savedValues;

    static RealmStore forName(String name) {
        synchronized (STORES) {
            return STORES.computeIfAbsent(name, n -> new RealmStore());
        }
    }

    private List<Object> table(Class<?> cls) {
        return tables.computeIfAbsent(cls, c -> new ArrayList<>());
    }

    synchronized <E> List<E> find(Class<E> cls, List<Field> fields, List<Object> values) {
        List<E> out = new ArrayList<>();
        List<Object> rows = tables.get(cls);
        if (rows != null) {
            for (Object row : rows) {
                boolean match = true;
                for (int i = 0; i < fields.size() && match; i++) {
                    match = Objects.equals(get(fields.get(i), row), values.get(i));
                }
                if (match) {
                    // The stored instance itself is returned, not a managed proxy, so setting its
                    // fields changes the store with no transaction check, unlike Realm, which
                    // throws when a managed object is changed outside a write transaction.
                    out.add(cls.cast(row));
                }
            }
        }
        return out;
    }

    /** Stores a copy of obj (or, with update, overwrites the row with obj's primary key) and returns the stored instance. */
    @SuppressWarnings("unchecked")
    synchronized <E> E insert(E obj, boolean update) {
        Class<?> cls = obj.getClass();
        List<Object> rows = table(cls);
        for (Object row : rows) {
            if (row == obj) {
                return obj; // already the stored instance
            }
        }
        Field pk = primaryKey(cls);
        if (update && pk == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + cls.getName());
        }
        if (pk != null) {
            Object key = get(pk, obj);
            for (Object row : rows) {
                if (Objects.equals(get(pk, row), key)) {
                    if (!update) {
                        throw new IllegalArgumentException("Primary key value already exists: " + key);
                    }
                    copyFields(obj, row);
                    return (E) row;
                }
            }
        }
        Object copy = newInstance(cls);
        copyFields(obj, copy);
        rows.add(copy);
        return (E) copy;
    }

    synchronized void deleteAll(Collection<?> doomed) {
        Set<Object> set = Collections.newSetFromMap(new IdentityHashMap<>());
        set.addAll(doomed);
        for (List<Object> rows : tables.values()) {
            // Removed instances stay usable by whoever holds them, unlike Realm, where a deleted
            // object becomes invalid and reading it throws.
            rows.removeIf(set::contains);
        }
    }

    synchronized void saveState() {
        savedTables = new HashMap<>();
        savedValues = new IdentityHashMap<>();
        for (Map.Entry<Class<?>, List<Object>> e : tables.entrySet()) {
            savedTables.put(e.getKey(), new ArrayList<>(e.getValue()));
            List<Field> fields = fields(e.getKey());
            for (Object row : e.getValue()) {
                Object[] values = new Object[fields.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = get(fields.get(i), row);
                }
                savedValues.put(row, values);
            }
        }
    }

    synchronized void dropSavedState() {
        savedTables = null;
        savedValues = null;
    }

    synchronized void restoreSavedState() {
        if (savedTables == null) {
            return;
        }
        tables.clear();
        tables.putAll(savedTables);
        for (Map.Entry<Object, Object[]> e : savedValues.entrySet()) {
            List<Field> fields = fields(e.getKey().getClass());
            for (int i = 0; i < fields.size(); i++) {
                set(fields.get(i), e.getKey(), e.getValue()[i]);
            }
        }
        dropSavedState();
    }

    // ---- reflection helpers ----

    /** The instance fields of cls and its superclasses below RealmObject, made accessible. */
    static List<Field> fields(Class<?> cls) {
        return FIELDS.computeIfAbsent(cls, c -> {
            List<Field> out = new ArrayList<>();
            for (Class<?> k = c; k != null && k != RealmObject.class && k != Object.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    int mod = f.getModifiers();
                    if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !f.isSynthetic()) {
                        f.setAccessible(true);
                        out.add(f);
                    }
                }
            }
            return out;
        });
    }

    static Field field(Class<?> cls, String name) {
        for (Field f : fields(cls)) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '" + cls.getSimpleName() + "'.");
    }

    private static Field primaryKey(Class<?> cls) {
        for (Field f : fields(cls)) {
            if (f.isAnnotationPresent(PrimaryKey.class)) {
                return f;
            }
        }
        return null;
    }

    private static Object newInstance(Class<?> cls) {
        try {
            Constructor<?> c = cls.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(cls.getName() + " needs a no-argument constructor", e);
        }
    }

    /** Field-by-field copy; byte arrays and dates are copied so the stored row shares no mutable value with the caller's object. */
    private static void copyFields(Object from, Object to) {
        for (Field f : fields(from.getClass())) {
            Object v = get(f, from);
            // Only byte arrays and dates get new copies; any other reference, such as a linked
            // model object or a list, is stored as the same object and is not put in a table,
            // unlike Realm's copyToRealm, which also copies the objects a model refers to.
            if (v instanceof byte[] b) {
                v = b.clone();
            } else if (v instanceof Date d) {
                v = new Date(d.getTime());
            }
            set(f, to, v);
        }
    }

    private static Object get(Field f, Object target) {
        try {
            return f.get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field f, Object target, Object value) {
        try {
            f.set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
