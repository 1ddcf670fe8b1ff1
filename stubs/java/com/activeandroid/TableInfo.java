// Stand-in for ActiveAndroid's table mapping, written from its callers.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * How a Model class maps to its table: the @Table name and the @Column fields of the class and
 * its superclasses. Values are stored as: int/long/boolean (0/1)/Date (epoch millis)/model
 * reference (row id) INTEGER, double/float REAL, String/enum (name()) TEXT.
 */
public final class TableInfo {

    private static final Map<Class<?>, TableInfo> INFOS = new ConcurrentHashMap<>();

    private final Class<? extends Model> mType;
    private final String mName;
    private final List<Field> mFields = new ArrayList<>();

    private TableInfo(Class<? extends Model> type) {
        mType = type;
        Table table = type.getAnnotation(Table.class);
        mName = table != null ? table.name() : type.getSimpleName();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class)) {
                    field.setAccessible(true);
                    mFields.add(field);
                }
            }
        }
    }

    public static TableInfo of(Class<? extends Model> type) {
        TableInfo info = INFOS.get(type);
        if (info == null) {
            info = new TableInfo(type);
            INFOS.put(type, info);
        }
        return info;
    }

    public String getName() {
        return mName;
    }

    private static String columnName(Field field) {
        String name = field.getAnnotation(Column.class).name();
        return name.isEmpty() ? field.getName() : name;
    }

    /** Creates this table (and the tables it references, first) unless done already. */
    public SQLiteDatabase ensureCreated() {
        // Tables here are created lazily, on a model class's first save, delete or read.
        // ActiveAndroid itself creates the tables of all its models when the database is created.
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        create(db, new HashSet<Class<?>>());
        return db;
    }

    @SuppressWarnings("unchecked")
    private void create(SQLiteDatabase db, Set<Class<?>> visiting) {
        if (ActiveAndroid.sCreatedTables.contains(mName) || !visiting.add(mType)) {
            return;
        }
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(mName)
                .append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : mFields) {
            Class<?> t = field.getType();
            Column column = field.getAnnotation(Column.class);
            sql.append(", ").append(columnName(field)).append(' ').append(sqlType(t));
            if (column.unique()) {
                sql.append(" UNIQUE ON CONFLICT ").append(column.onUniqueConflict().name());
            }
            if (Model.class.isAssignableFrom(t)) {
                TableInfo target = of((Class<? extends Model>) t);
                target.create(db, visiting);
                if (column.onDelete() != Column.ForeignKeyAction.NO_ACTION) {
                    sql.append(" REFERENCES ").append(target.mName).append("(Id) ON DELETE ")
                            .append(column.onDelete().name().replace('_', ' '));
                }
            }
        }
        db.execSQL(sql.append(')').toString());
        ActiveAndroid.sCreatedTables.add(mName);
    }

    private static String sqlType(Class<?> t) {
        if (t == double.class || t == Double.class || t == float.class || t == Float.class) {
            return "REAL";
        }
        if (t == String.class || t.isEnum()) {
            return "TEXT";
        }
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class
                || t == boolean.class || t == Boolean.class || t == Date.class
                || Model.class.isAssignableFrom(t)) {
            return "INTEGER";
        }
        throw new IllegalArgumentException("Unsupported column type " + t.getName());
    }

    /**
     * The SQL value of a field or query argument: null, Long, Double or String. Enums give
     * name(), booleans 1/0, Dates epoch millis, models their row id.
     */
    public static Object sqlValue(Object v) {
        if (v == null || v instanceof String || v instanceof Long || v instanceof Double) {
            return v;
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        if (v instanceof Model) {
            return ((Model) v).getId();
        }
        if (v instanceof Float) {
            return ((Float) v).doubleValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v.toString();
    }

    ContentValues values(Model model) {
        ContentValues values = new ContentValues();
        for (Field field : mFields) {
            Object v;
            try {
                v = sqlValue(field.get(model));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            String name = columnName(field);
            if (v == null) {
                values.putNull(name);
            } else if (v instanceof Long) {
                values.put(name, (Long) v);
            } else if (v instanceof Double) {
                values.put(name, (Double) v);
            } else {
                values.put(name, (String) v);
            }
        }
        return values;
    }

    /**
     * Reads every row of the cursor into a new instance of the model class. A column name that
     * appears more than once (SELECT * over a join) maps its first occurrence. Model references
     * are loaded at once (each a new instance).
     */
    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> readAll(Cursor cursor) {
        Map<String, Integer> index = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        String[] names = cursor.getColumnNames();
        for (int i = names.length - 1; i >= 0; i--) {
            index.put(names[i], i);
        }
        List<T> result = new ArrayList<>();
        try {
            Constructor<? extends Model> constructor = mType.getDeclaredConstructor();
            constructor.setAccessible(true);
            while (cursor.moveToNext()) {
                Model model = constructor.newInstance();
                Integer id = index.get("Id");
                model.setId(id == null || cursor.isNull(id) ? null : cursor.getLong(id));
                for (Field field : mFields) {
                    Integer i = index.get(columnName(field));
                    if (i == null) {
                        continue;
                    }
                    Object v = read(field.getType(), cursor, i);
                    if (v != null || !field.getType().isPrimitive()) {
                        field.set(model, v);
                    }
                }
                result.add((T) model);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot read " + mType.getName(), e);
        }
        return result;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object read(Class<?> t, Cursor c, int i) {
        if (c.isNull(i)) {
            return null;
        }
        if (t == int.class || t == Integer.class) {
            return c.getInt(i);
        }
        if (t == long.class || t == Long.class) {
            return c.getLong(i);
        }
        if (t == double.class || t == Double.class) {
            return c.getDouble(i);
        }
        if (t == float.class || t == Float.class) {
            return c.getFloat(i);
        }
        if (t == boolean.class || t == Boolean.class) {
            return c.getInt(i) != 0;
        }
        if (t == Date.class) {
            return new Date(c.getLong(i));
        }
        if (t.isEnum()) {
            try {
                return Enum.valueOf((Class<? extends Enum>) t, c.getString(i));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        if (Model.class.isAssignableFrom(t)) {
            return Model.load((Class<? extends Model>) t, c.getLong(i));
        }
        return c.getString(i);
    }
}
