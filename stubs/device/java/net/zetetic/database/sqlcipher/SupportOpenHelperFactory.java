// Stand-in for SQLCipher for Android (net.zetetic): hands Room on to the framework SQLite that Robolectric runs (no encryption).
package net.zetetic.database.sqlcipher;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

/**
 * Opens the database with androidx.sqlite's framework helper. The passphrase is not applied (the
 * framework SQLite has no cipher); the hook still runs, before the app's own configure step, on
 * every open.
 */
public class SupportOpenHelperFactory implements SupportSQLiteOpenHelper.Factory {
    private final SQLiteDatabaseHook hook;

    public SupportOpenHelperFactory(byte[] password) {
        this(password, null, false);
    }

    public SupportOpenHelperFactory(byte[] password, SQLiteDatabaseHook hook, boolean enableWriteAheadLogging) {
        this.hook = hook;
    }

    @Override
    public SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper.Configuration configuration) {
        final SupportSQLiteOpenHelper.Callback app = configuration.callback;
        SupportSQLiteOpenHelper.Callback callback = new SupportSQLiteOpenHelper.Callback(app.version) {
            @Override public void onConfigure(SupportSQLiteDatabase db) {
                if (hook != null) {
                    SQLiteConnection connection = new SQLiteConnection(db);
                    hook.preKey(connection);
                    hook.postKey(connection);
                }
                app.onConfigure(db);
            }
            @Override public void onCreate(SupportSQLiteDatabase db) { app.onCreate(db); }
            @Override public void onUpgrade(SupportSQLiteDatabase db, int oldVersion, int newVersion) { app.onUpgrade(db, oldVersion, newVersion); }
            @Override public void onDowngrade(SupportSQLiteDatabase db, int oldVersion, int newVersion) { app.onDowngrade(db, oldVersion, newVersion); }
            @Override public void onOpen(SupportSQLiteDatabase db) { app.onOpen(db); }
            @Override public void onCorruption(SupportSQLiteDatabase db) { app.onCorruption(db); }
        };
        SupportSQLiteOpenHelper.Configuration conf = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(callback)
                .noBackupDirectory(configuration.useNoBackupDirectory)
                .allowDataLossOnRecovery(configuration.allowDataLossOnRecovery)
                .build();
        return new FrameworkSQLiteOpenHelperFactory().create(conf);
    }
}
