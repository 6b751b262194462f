// Stand-in for SQLCipher for Android (net.zetetic): the hook interface run around keying a connection.
package net.zetetic.database.sqlcipher;

public interface SQLiteDatabaseHook {
    void preKey(SQLiteConnection connection);

    void postKey(SQLiteConnection connection);
}
