// Stand-in for SQLCipher for Android (net.zetetic): a connection handle over a framework SQLite database.
package net.zetetic.database.sqlcipher;

import android.database.Cursor;
import android.os.CancellationSignal;
import androidx.sqlite.db.SupportSQLiteDatabase;

public final class SQLiteConnection {
    private final SupportSQLiteDatabase db;

    SQLiteConnection(SupportSQLiteDatabase db) {
        this.db = db;
    }

    /** Runs one statement and drops any rows (PRAGMAs may answer with a row). */
    public void execute(String sql, Object[] bindArgs, CancellationSignal cancellationSignal) {
        try (Cursor c = db.query(sql, bindArgs == null ? new Object[0] : bindArgs)) {
            c.moveToFirst();
        }
    }
}
