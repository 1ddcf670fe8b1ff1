// Stand-in for ActiveAndroid's From query part, written from its callers.
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A SELECT (from Select) or DELETE (from Delete) on a model's table. where() arguments may be
 * null; they are bound as TableInfo.sqlValue gives them (enum name(), boolean 1/0, Date millis,
 * model row id). Nothing runs until execute() or executeSingle().
 */
public final class From {

    private final Class<? extends Model> mType;
    private final String mColumns;
    private final List<Class<? extends Model>> mJoined = new ArrayList<>();
    private final StringBuilder mJoins = new StringBuilder();
    private final List<Object> mArgs = new ArrayList<>();
    private String mWhere;
    private String mOrderBy;

    /** columns null: a DELETE. */
    From(Class<? extends Model> type, String columns) {
        mType = type;
        mColumns = columns;
    }

    public Class<? extends Model> getModelType() {
        return mType;
    }

    public Join innerJoin(Class<? extends Model> table) {
        mJoined.add(table);
        mJoins.append(" INNER JOIN ").append(TableInfo.of(table).getName());
        return new Join();
    }

    /** A second where() is joined to the first with AND. */
    public From where(String clause, Object... args) {
        mWhere = mWhere == null ? clause : "(" + mWhere + ") AND (" + clause + ")";
        if (args != null) {
            for (Object arg : args) {
                mArgs.add(TableInfo.sqlValue(arg));
            }
        }
        return this;
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    /** The rows as models, never null. A DELETE deletes and returns an empty list. */
    public <T extends Model> List<T> execute() {
        return run(null);
    }

    /** The first row, or null. */
    public <T extends Model> T executeSingle() {
        List<T> rows = run(" LIMIT 1");
        return rows.isEmpty() ? null : rows.get(0);
    }

    private <T extends Model> List<T> run(String limit) {
        TableInfo info = TableInfo.of(mType);
        SQLiteDatabase db = info.ensureCreated();
        for (Class<? extends Model> joined : mJoined) {
            TableInfo.of(joined).ensureCreated();
        }
        StringBuilder sql = new StringBuilder(mColumns == null ? "DELETE" : "SELECT " + mColumns)
                .append(" FROM ").append(info.getName()).append(mJoins);
        if (mWhere != null) {
            sql.append(" WHERE ").append(mWhere);
        }
        if (mColumns == null) {
            db.execSQL(sql.toString(), mArgs.toArray());
            return Collections.emptyList();
        }
        if (mOrderBy != null) {
            sql.append(" ORDER BY ").append(mOrderBy);
        }
        if (limit != null) {
            sql.append(limit);
        }
        Cursor cursor = db.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable,
                                    SQLiteQuery query) {
                for (int i = 0; i < mArgs.size(); i++) {
                    Object arg = mArgs.get(i);
                    if (arg == null) {
                        query.bindNull(i + 1);
                    } else if (arg instanceof Long) {
                        query.bindLong(i + 1, (Long) arg);
                    } else if (arg instanceof Double) {
                        query.bindDouble(i + 1, (Double) arg);
                    } else {
                        query.bindString(i + 1, (String) arg);
                    }
                }
                return new SQLiteCursor(driver, editTable, query);
            }
        }, sql.toString(), null, null);
        try {
            return info.readAll(cursor);
        } finally {
            cursor.close();
        }
    }

    /** {@code innerJoin(X.class).on("A.x = B.Id")}. */
    public final class Join {

        private Join() {
        }

        public From on(String condition) {
            mJoins.append(" ON ").append(condition);
            return From.this;
        }
    }
}
