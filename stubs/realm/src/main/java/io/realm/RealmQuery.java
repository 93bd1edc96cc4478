// Stand-in for Realm written for this project (not Realm's code): an in-memory io.realm for the JVM.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Conditions on one model class. Each equalTo narrows this same query (AND); a condition names a
 * field declared in the model class, matched by reflection with equals.
 */
public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<Field> fields = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(fieldName, value, String.class, String.class);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return add(fieldName, value, boolean.class, Boolean.class);
    }

    private RealmQuery<E> add(String fieldName, Object value, Class<?> type, Class<?> boxed) {
        Field f = RealmStore.field(clazz, fieldName);
        if (f.getType() != type && f.getType() != boxed) {
            throw new IllegalArgumentException("Field '" + fieldName + "' is not of type " + boxed.getSimpleName());
        }
        fields.add(f);
        values.add(value);
        return this;
    }

    /** The matching rows, in insertion order, as the stored instances. */
    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, realm.store().find(clazz, fields, values));
    }
}
