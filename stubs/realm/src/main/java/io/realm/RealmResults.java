// Stand-in for Realm written for this project (not Realm's code): an in-memory io.realm for the JVM.
package io.realm;

import java.util.AbstractList;
import java.util.List;

/**
 * The rows a query found when findAll ran (a snapshot list of the stored instances, not a live
 * view). Read-only apart from deleteAllFromRealm.
 */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final Realm realm;
    private final List<E> rows;

    RealmResults(Realm realm, List<E> rows) {
        this.realm = realm;
        this.rows = rows;
    }

    @Override
    public E get(int index) {
        return rows.get(index);
    }

    @Override
    public int size() {
        return rows.size();
    }

    public E first() {
        if (rows.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return rows.get(0);
    }

    /** Removes these rows from the store (inside a transaction) and empties this list; true if there were any. */
    public boolean deleteAllFromRealm() {
        realm.checkInTransaction();
        boolean any = !rows.isEmpty();
        realm.store().deleteAll(rows);
        rows.clear();
        return any;
    }
}
