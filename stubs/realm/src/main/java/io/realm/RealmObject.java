// Stand-in for Realm written for this project (not Realm's code): an in-memory io.realm for the JVM.
package io.realm;

/**
 * Base class of the stored models. It deliberately has no fields, so serialising a model (Gson)
 * sees only the model's own fields.
 */
public abstract class RealmObject {
}
