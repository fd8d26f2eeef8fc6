/*
 * Loads rows of a record class by reflection. find resolves the class's table name and its column
 * fields, creates the table if it is absent, runs the query and fills one new instance per row.
 * Each column is matched to its field by StringUtil.toSQLName, and readValue converts each cell
 * according to the field's Java type.
 */
package com.orm;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.orm.dsl.Table;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A record stored in a table named by its @Table annotation (or its class name as a SQL name),
 * one column per instance field, each named by StringUtil.toSQLName.
 */
public class SugarRecord<T> {
    protected Long id = null;

    public static <T> List<T> find(Class<T> type, String whereClause, String[] whereArgs,
                                   String groupBy, String orderBy, String limit) {
        SQLiteDatabase db = SugarApp.getDatabase();
        // The list includes fields inherited from superclasses up to Object, so subclasses also
        // get SugarRecord's id.
        List<Field> fields = getColumnFields(type);
        String table = getTableName(type);
        // The table is created before the query, so querying a class that has never been stored
        // gives an empty list instead of a missing-table error.
        createTableIfMissing(db, table, fields);

        List<T> result = new ArrayList<>();
        // A null column list reads every column; the having argument is always null here.
        Cursor cursor = db.query(table, null, whereClause, whereArgs, groupBy, null, orderBy, limit);
        try {
            while (cursor.moveToNext()) {
                // Each row needs a no-argument constructor that can be reached; failing that, it
                // becomes the IllegalArgumentException below.
                T record = type.newInstance();
                for (Field field : fields) {
                    int index = cursor.getColumnIndex(StringUtil.toSQLName(field.getName()));
                    // A field with no matching column, or whose cell is SQL NULL, keeps the value
                    // its constructor gave it; for example id stays null. The field packageName is
                    // looked up as column PACKAGE_NAME.
                    if (index >= 0 && !cursor.isNull(index)) {
                        field.set(record, readValue(cursor, index, field.getType()));
                    }
                }
                result.add(record);
            }
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalArgumentException("cannot create " + type.getName(), e);
        } finally {
            // The cursor is closed both when every row maps and when creating an instance fails
            // part way.
            cursor.close();
        }
        return result;
    }

    private static Object readValue(Cursor cursor, int index, Class<?> fieldType) {
        // The types are tested in this order; any field type not listed gets the cell read as a
        // String.
        if (fieldType == String.class) {
            return cursor.getString(index);
        } else if (fieldType == Date.class) {
            // A date column holds a long, which is read back as milliseconds since the epoch.
            return new Date(cursor.getLong(index));
        } else if (fieldType == Long.class || fieldType == long.class) {
            return cursor.getLong(index);
        } else if (fieldType == Integer.class || fieldType == int.class) {
            return cursor.getInt(index);
        } else if (fieldType == Boolean.class || fieldType == boolean.class) {
            // Booleans are stored as integers, and any non-zero value reads as true.
            return cursor.getInt(index) != 0;
        } else if (fieldType == Double.class || fieldType == double.class) {
            return cursor.getDouble(index);
        } else if (fieldType == Float.class || fieldType == float.class) {
            return cursor.getFloat(index);
        }
        return cursor.getString(index);
    }

    private static String getTableName(Class<?> type) {
        Table table = type.getAnnotation(Table.class);
        // Without @Table the simple class name is converted, so a class NoteItem gives the table
        // NOTE_ITEM.
        return table != null ? table.name() : StringUtil.toSQLName(type.getSimpleName());
    }

    private static List<Field> getColumnFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        // Walks from the class up through its superclasses, so the subclass's own fields come
        // first in the list.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)
                        && !field.isSynthetic()) {
                    // Makes private and protected fields readable and writable by find.
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static void createTableIfMissing(SQLiteDatabase db, String table, List<Field> fields) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table
                + " (ID INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : fields) {
            String name = StringUtil.toSQLName(field.getName());
            // ID is already declared as the autoincrement primary key, so a field whose SQL name
            // is ID (such as id) is skipped rather than declared twice.
            if (!name.equals("ID")) {
                Class<?> t = field.getType();
                // String maps to TEXT; float and double, boxed or not, map to REAL; other
                // primitives, Number subclasses, Boolean and Date map to INTEGER; anything else
                // maps to TEXT.
                String sqlType = t == String.class ? "TEXT"
                        : (t == Double.class || t == double.class || t == Float.class
                        || t == float.class) ? "REAL" : t.isPrimitive() || Number.class
                        .isAssignableFrom(t) || t == Boolean.class || t == Date.class
                        ? "INTEGER" : "TEXT";
                sql.append(", ").append(name).append(' ').append(sqlType);
            }
        }
        // IF NOT EXISTS keeps an existing table unchanged, so a field added later gets no column,
        // and find leaves it unset because getColumnIndex returns -1.
        db.execSQL(sql.append(')').toString());
    }
}
