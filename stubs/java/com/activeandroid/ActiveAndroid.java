// Stand-in for ActiveAndroid's ActiveAndroid class, written from its callers.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Owns the app's SQLite database. Tables are created lazily, on a model class's first use.
 */
public final class ActiveAndroid {

    public static final String DATABASE_NAME = "activeandroid.db";

    private static SQLiteOpenHelper sHelper;

    /** Names of the tables already created in the current database. */
    static final Set<String> sCreatedTables = Collections.synchronizedSet(new HashSet<String>());

    private ActiveAndroid() {
    }

    /**
     * Opens the database in the context's files. Calling it again (a new Application, as in each
     * Robolectric test) closes the previous database and uses the new context's one.
     */
    public static synchronized void initialize(Context context) {
        if (sHelper != null) {
            sHelper.close();
        }
        sCreatedTables.clear();
        // Loaders of the previous database have nothing left to reload.
        Model.OBSERVERS.clear();
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sHelper = new SQLiteOpenHelper(app, DATABASE_NAME, null, 1) {
            @Override
            public void onConfigure(SQLiteDatabase db) {
                db.setForeignKeyConstraintsEnabled(true);
            }

            // Empty in this stub: tables come from TableInfo.ensureCreated. ActiveAndroid creates
            // every model's table here.
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (sHelper == null) {
            throw new IllegalStateException("ActiveAndroid.initialize(Context) was not called");
        }
        return sHelper.getWritableDatabase();
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        getDatabase().endTransaction();
        // A rolled back transaction also drops the tables created in it: check them again.
        sCreatedTables.clear();
    }
}
