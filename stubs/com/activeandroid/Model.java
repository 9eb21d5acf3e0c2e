// Stand-in for ActiveAndroid's Model (com.activeandroid): a row of the table named by the subclass's @Table,
// with one column per @Column field and the key column Id. Dates are stored as milliseconds.
package com.activeandroid;

import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class Model {
    private Long mId;

    public final Long getId() {
        return mId;
    }

    /**
     * Inserts the row, or updates it when it already has an id. Returns the row id.
     */
    public Long save() {
        List<Field> fields = columns(getClass());
        Object[] args = new Object[fields.size() + (mId == null ? 0 : 1)];
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        StringBuilder sets = new StringBuilder();
        for (int i = 0; i < fields.size(); i++) {
            Field field = fields.get(i);
            String name = field.getAnnotation(Column.class).name();
            String separator = i == 0 ? "" : ", ";
            names.append(separator).append(name);
            marks.append(separator).append('?');
            sets.append(separator).append(name).append(" = ?");
            try {
                args[i] = field.get(this);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        String table = tableName(getClass());
        if (mId == null) {
            mId = ActiveAndroid.executeInsert("INSERT INTO " + table + " (" + names + ") VALUES (" + marks + ")", args);
        } else {
            args[fields.size()] = mId;
            ActiveAndroid.execSQL("UPDATE " + table + " SET " + sets + " WHERE Id = ?", args);
        }
        return mId;
    }

    /**
     * Fills the id and the column fields from the cursor's current row.
     */
    void load(Cursor cursor) {
        mId = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
        for (Field field : columns(getClass())) {
            int index = cursor.getColumnIndex(field.getAnnotation(Column.class).name());
            if (index < 0) {
                continue;
            }
            Class<?> type = field.getType();
            Object value;
            if (cursor.isNull(index)) {
                value = null;
            } else if (type == Date.class) {
                value = new Date(cursor.getLong(index));
            } else if (type == Long.class) {
                value = cursor.getLong(index);
            } else if (type == Integer.class) {
                value = cursor.getInt(index);
            } else if (type == Double.class) {
                value = cursor.getDouble(index);
            } else if (type == Boolean.class) {
                value = cursor.getInt(index) != 0;
            } else {
                // Every type not tested above is read as text here, while ActiveAndroid reads each
                // type it supports, primitives included, with that type's own cursor getter.
                value = cursor.getString(index);
            }
            try {
                field.set(this, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static String createTableSql(Class<? extends Model> type) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName(type))
                .append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : columns(type)) {
            sql.append(", ").append(field.getAnnotation(Column.class).name()).append(' ').append(sqlType(field.getType()));
        }
        return sql.append(')').toString();
    }

    /**
     * The value as SQLite stores it: a Date becomes its milliseconds, the rest bind as they are.
     */
    static Object toSqlValue(Object value) {
        return value instanceof Date ? ((Date) value).getTime() : value;
    }

    /**
     * Only String, Double, Long, Integer, Boolean and Date get a column type in this stub, and any
     * other field type throws IllegalArgumentException, unlike ActiveAndroid, which also maps
     * primitives, Float and more.
     */
    private static String sqlType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        }
        if (type == Double.class) {
            return "REAL";
        }
        if (type == Long.class || type == Integer.class || type == Boolean.class || type == Date.class) {
            return "INTEGER";
        }
        throw new IllegalArgumentException("unsupported column type " + type.getName());
    }

    private static String tableName(Class<?> type) {
        return type.getAnnotation(Table.class).name();
    }

    private static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }
}
