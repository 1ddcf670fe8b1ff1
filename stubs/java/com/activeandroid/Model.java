// Stand-in for ActiveAndroid's Model, written from its callers.
package com.activeandroid;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.activeandroid.query.Select;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A row of the table named by the subclass's @Table. Subclasses need a no-arg constructor.
 * getId() is the local row id (column "Id"), null until the first save.
 */
public abstract class Model {

    static final Map<Class<?>, CopyOnWriteArrayList<Runnable>> OBSERVERS =
            new ConcurrentHashMap<>();

    private Long mId;

    public Long getId() {
        return mId;
    }

    void setId(Long id) {
        mId = id;
    }

    public void save() {
        save(true);
    }

    /**
     * Inserts the row, or updates it once saved. A UNIQUE ... ON CONFLICT REPLACE column replaces
     * an existing row with the same key. A saved model whose row is gone is inserted again with
     * its Id.
     */
    public void save(boolean notify) {
        TableInfo info = TableInfo.of(getClass());
        SQLiteDatabase db = info.ensureCreated();
        ContentValues values = info.values(this);
        // Unlike this stub, ActiveAndroid only updates a saved model, so a deleted row is not
        // inserted again there.
        if (mId == null || db.update(info.getName(), values, "Id = ?", new String[]{mId.toString()}) == 0) {
            if (mId != null) {
                values.put("Id", mId);
            }
            long id = db.insert(info.getName(), null, values);
            if (id < 0) {
                Log.e("ActiveAndroid", "Cannot save " + getClass().getName());
            }
            mId = id < 0 ? null : id;
        }
        if (notify) {
            notifyChanged(getClass());
        }
    }

    public void delete() {
        delete(true);
    }

    /** Deletes the row (rows referencing it with ON DELETE CASCADE go too); getId() keeps its value. */
    public void delete(boolean notify) {
        if (mId != null) {
            TableInfo info = TableInfo.of(getClass());
            info.ensureCreated().delete(info.getName(), "Id = ?", new String[]{mId.toString()});
        }
        if (notify) {
            notifyChanged(getClass());
        }
    }

    /** The row with this Id, or null. */
    public static <T extends Model> T load(Class<T> type, long id) {
        return new Select().from(type).where("Id = ?", id).executeSingle();
    }

    /** Tells the observers of the class (ModelLoaders) that its table changed. Any thread. */
    public static void notifyChanged(Class<? extends Model> type) {
        CopyOnWriteArrayList<Runnable> observers = OBSERVERS.get(type);
        if (observers != null) {
            for (Runnable observer : observers) {
                observer.run();
            }
        }
    }

    static void addObserver(Class<? extends Model> type, Runnable observer) {
        CopyOnWriteArrayList<Runnable> observers = OBSERVERS.get(type);
        if (observers == null) {
            OBSERVERS.putIfAbsent(type, new CopyOnWriteArrayList<Runnable>());
            observers = OBSERVERS.get(type);
        }
        observers.addIfAbsent(observer);
    }

    static void removeObserver(Class<? extends Model> type, Runnable observer) {
        CopyOnWriteArrayList<Runnable> observers = OBSERVERS.get(type);
        if (observers != null) {
            observers.remove(observer);
        }
    }

    /** Saved models are equal when they have the same table and Id; unsaved ones only to themselves. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Model) || mId == null) {
            return false;
        }
        Model other = (Model) o;
        return mId.equals(other.mId)
                && TableInfo.of(getClass()).getName().equals(TableInfo.of(other.getClass()).getName());
    }

    @Override
    public int hashCode() {
        if (mId == null) {
            return System.identityHashCode(this);
        }
        return 31 * TableInfo.of(getClass()).getName().hashCode() + mId.hashCode();
    }
}
