// Stands in for Realm Java's io.realm.RealmConfiguration: a Realm's file in the app's files folder, its
// schema version and module, and what to do with a file of another version.
package io.realm;

import io.realm.internal.RealmProxyMediator;

import java.io.File;

public class RealmConfiguration {
    final File file;
    final long schemaVersion;
    final RealmProxyMediator mediator;
    final boolean deleteRealmIfMigrationNeeded;

    private RealmConfiguration(Builder builder) {
        file = new File(builder.directory, builder.name);
        schemaVersion = builder.schemaVersion;
        mediator = builder.mediator;
        deleteRealmIfMigrationNeeded = builder.deleteRealmIfMigrationNeeded;
    }

    public static class Builder {
        private final File directory;
        private String name = "default.realm";
        private long schemaVersion;
        private RealmProxyMediator mediator;
        private boolean deleteRealmIfMigrationNeeded;

        public Builder() {
            if (Realm.applicationContext == null) {
                throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
            }
            directory = Realm.applicationContext.getFilesDir();
        }

        public Builder name(String filename) {
            name = filename;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            this.schemaVersion = schemaVersion;
            return this;
        }

        /**
         * The module's mediator is the class Realm's annotation processor names after it:
         * io.realm.&lt;module's simple name&gt;Mediator.
         */
        public Builder modules(Object baseModule) {
            try {
                mediator = (RealmProxyMediator) Class.forName("io.realm." + baseModule.getClass().getSimpleName() + "Mediator")
                        .getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Could not find the mediator of " + baseModule.getClass().getCanonicalName(), e);
            }
            return this;
        }

        public Builder deleteRealmIfMigrationNeeded() {
            deleteRealmIfMigrationNeeded = true;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
