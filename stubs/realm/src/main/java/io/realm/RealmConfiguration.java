// Stand-in for Realm written for this project (not Realm's code): an in-memory io.realm for the JVM.
package io.realm;

/** Names the in-memory store; all Realm instances built from configurations with the same name share it. */
public final class RealmConfiguration {
    private final String name;

    private RealmConfiguration(Builder b) {
        name = b.name;
    }

    String getName() {
        return name;
    }

    public static class Builder {
        private String name = "default.realm";

        public Builder name(String filename) {
            name = filename;
            return this;
        }

        /** Recorded nowhere: the in-memory store has no schema to migrate. */
        public Builder schemaVersion(long version) {
            return this;
        }

        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        /** The store is not encrypted, but the key must be exactly 64 bytes, as in Realm. */
        public Builder encryptionKey(byte[] key) {
            if (key.length != 64) {
                throw new IllegalArgumentException("The provided key must be 64 bytes. Yours was: " + key.length);
            }
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
