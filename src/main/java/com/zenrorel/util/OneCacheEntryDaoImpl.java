/*
 * Keeps cache entries in the SQLite table OneCacheEntry (columns id, url, json_string) through
 * Room, behind the OneCacheEntryDao interface. insert and deleteUpTo each run their statement
 * inside a database transaction. getFirst and getCount read with pooled queries and close their
 * cursors before returning. A caller can read the lowest-id entry with getFirst and later remove
 * it, and every entry below it, by passing its id to deleteUpTo.
 */
package com.zenrorel.util;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import android.database.Cursor;

import com.zenrorel.util.CacheContract.OneCacheEntry;

import java.util.Collections;
import java.util.List;

@SuppressWarnings("deprecation")
public final class OneCacheEntryDaoImpl implements CacheContract.OneCacheEntryDao {
    private final RoomDatabase __db;

    /**
     * INSERT OR ABORT means an insert whose id already exists fails with a constraint error
     * instead of replacing the stored row.
     */
    private final EntityInsertionAdapter<OneCacheEntry> __insertAdapterOfOneCacheEntry;

    /**
     * One compiled DELETE statement reused across calls; each acquire must be matched by a
     * release.
     */
    private final SharedSQLiteStatement __deleteAdapter;

    public OneCacheEntryDaoImpl(final RoomDatabase database) {
        this.__db = database;
        this.__insertAdapterOfOneCacheEntry = new EntityInsertionAdapter<OneCacheEntry>(database) {
            @Override
            protected String createQuery() {
                return "INSERT OR ABORT INTO `OneCacheEntry` (`id`,`url`,`json_string`) VALUES (?,?,?)";
            }

            @Override
            protected void bind(final SupportSQLiteStatement statement,
                    final OneCacheEntry entity) {
                statement.bindLong(1, entity.id);
                // Null url and jsonString are bound with bindNull, because SQLite's bindString
                // rejects a null value.
                if (entity.url == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.url);
                }
                if (entity.jsonString == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.jsonString);
                }
            }
        };
        this.__deleteAdapter = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // SQLite table names ignore case, so onecacheentry names the same table the insert
                // writes to.
                return "DELETE FROM onecacheentry WHERE id <= ?";
            }
        };
    }

    /**
     * The entity has only long and String fields, so Room needs no type converters here.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public void insert(final OneCacheEntry entity) {
        // Throws if a blocking call is made inside a coroutine-based transaction, where it could
        // deadlock.
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            this.__insertAdapterOfOneCacheEntry.insert(entity);
            // If the insert throws, this is skipped and endTransaction rolls the transaction back.
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void deleteUpTo(final long id) {
        this.__db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement stmt = this.__deleteAdapter.acquire();
        stmt.bindLong(1, id);
        try {
            this.__db.beginTransaction();
            try {
                stmt.executeUpdateDelete();
                this.__db.setTransactionSuccessful();
            } finally {
                this.__db.endTransaction();
            }
        } finally {
            // Kept in the outer finally so the shared statement is released even when
            // beginTransaction or the delete throws.
            this.__deleteAdapter.release(stmt);
        }
    }

    @Override
    public OneCacheEntry getFirst() {
        // Ordering by id and taking one row yields the entry with the smallest id.
        final String _sql = "SELECT * FROM onecacheentry ORDER BY id LIMIT 1";
        final RoomSQLiteQuery sqlQuery = RoomSQLiteQuery.acquire(_sql, 0);
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.__db, sqlQuery, false, null);
        try {
            // Columns are looked up by name, and a missing column throws rather than reading the
            // wrong field.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
            final int _cursorIndexOfJsonString = CursorUtil.getColumnIndexOrThrow(_cursor, "json_string");
            final OneCacheEntry _result;
            if (_cursor.moveToFirst()) {
                _result = new OneCacheEntry();
                _result.id = _cursor.getLong(_cursorIndexOfId);
                if (_cursor.isNull(_cursorIndexOfUrl)) {
                    _result.url = null;
                } else {
                    _result.url = _cursor.getString(_cursorIndexOfUrl);
                }
                if (_cursor.isNull(_cursorIndexOfJsonString)) {
                    _result.jsonString = null;
                } else {
                    _result.jsonString = _cursor.getString(_cursorIndexOfJsonString);
                }
            } else {
                // An empty table yields null, so callers must check the result.
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            // The cursor is closed and the pooled query released whether or not reading succeeds.
            sqlQuery.release();
        }
    }

    @Override
    public int getCount() {
        final String _sql = "SELECT count(*) FROM onecacheentry";
        final RoomSQLiteQuery sqlQuery = RoomSQLiteQuery.acquire(_sql, 0);
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.__db, sqlQuery, false, null);
        try {
            final int _result;
            // count(*) always returns one row, so the fallback of 0 only applies if the cursor is
            // unexpectedly empty.
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            sqlQuery.release();
        }
    }

}
