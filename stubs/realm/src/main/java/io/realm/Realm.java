// Stand-in for Realm written for this project (not Realm's code): an in-memory io.realm for the JVM.
package io.realm;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A handle on the in-memory store named by its configuration. Queries return the one stored
 * instance of each row, so setters called on a result change the stored row directly.
 * beginTransaction takes the store's write lock (held by the calling thread) and
 * commitTransaction or cancelTransaction releases it; cancelTransaction also restores the rows
 * and their field values as they were at beginTransaction.
 */
public class Realm {
    private static volatile RealmConfiguration defaultConfiguration;
    private static final ExecutorService ASYNC = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "realm-stub-async");
        t.setDaemon(true);
        return t;
    });

    private final RealmConfiguration configuration;
    private final RealmStore store;
    private volatile boolean inTransaction;

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
        this.store = RealmStore.forName(configuration.getName());
    }

    /** The app passes an android.content.Context; it is not used here. */
    public static void init(Object context) {
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        return new Realm(configuration);
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        return new Realm(defaultConfiguration);
    }

    /** Nothing to do: every instance always sees the latest state of the shared store. */
    public void refresh() {
    }

    /** Closing an instance that is still in a transaction cancels that transaction. */
    public void close() {
        cancelTransaction();
    }

    public void beginTransaction() {
        if (inTransaction || store.writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction on this thread.");
        }
        store.writeLock.lock();
        inTransaction = true;
        store.saveState();
    }

    public void commitTransaction() {
        checkInTransaction();
        store.dropSavedState();
        inTransaction = false;
        store.writeLock.unlock();
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    /** Undoes the open transaction's changes; does nothing when no transaction is open. */
    public void cancelTransaction() {
        if (!inTransaction) {
            return;
        }
        store.restoreSavedState();
        inTransaction = false;
        store.writeLock.unlock();
    }

    /** Stores a copy of the object and returns the stored instance; a second row with the same @PrimaryKey value is refused. */
    public <E extends RealmObject> E copyToRealm(E object) {
        checkInTransaction();
        return store.insert(object, false);
    }

    /** Like copyToRealm, but a row with the same @PrimaryKey value gets the object's field values instead. */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkInTransaction();
        return store.insert(object, true);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /**
     * Runs the transaction on a background thread with its own Realm instance of this
     * configuration, then calls onSuccess or onError on the calling thread's android Looper if it
     * has one, otherwise directly on the background thread.
     */
    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess, Transaction.OnError onError) {
        Object looper = myLooper();
        ASYNC.execute(() -> {
            Throwable failure = null;
            Realm bgRealm = new Realm(configuration);
            try {
                bgRealm.beginTransaction();
                transaction.execute(bgRealm);
                bgRealm.commitTransaction();
            } catch (Throwable t) {
                failure = t;
            } finally {
                bgRealm.close(); // cancels the transaction if it failed
            }
            if (failure == null) {
                if (onSuccess != null) {
                    deliver(looper, onSuccess::onSuccess);
                }
            } else if (onError != null) {
                Throwable error = failure;
                deliver(looper, () -> onError.onError(error));
            } else if (failure instanceof RuntimeException r) {
                throw r;
            } else if (failure instanceof Error e) {
                throw e;
            } else {
                throw new RuntimeException(failure);
            }
        });
    }

    RealmStore store() {
        return store;
    }

    void checkInTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    /** android.os.Looper.myLooper() through reflection, or null off Android (or when it is unavailable). */
    private static Object myLooper() {
        try {
            return Class.forName("android.os.Looper").getMethod("myLooper").invoke(null);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            return null;
        }
    }

    /** Posts to new android.os.Handler(looper) through reflection, or runs the callback here if there is no looper. */
    private static void deliver(Object looper, Runnable callback) {
        if (looper != null) {
            try {
                Class<?> handlerClass = Class.forName("android.os.Handler");
                Object handler = handlerClass.getConstructor(Class.forName("android.os.Looper")).newInstance(looper);
                handlerClass.getMethod("post", Runnable.class).invoke(handler, callback);
                return;
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("Could not post the callback to the Looper", e.getCause());
            } catch (ReflectiveOperationException | LinkageError e) {
                // No usable Handler: fall through and call back directly.
            }
        }
        callback.run();
    }

    /** A write run by executeTransactionAsync. */
    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }
}
