// Stand-in for ActiveAndroid (com.activeandroid), the annotation-driven ORM: a small working replacement
// on android.database.sqlite. All database work runs under one lock, so any thread may call it.
package com.activeandroid;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ActiveAndroid {
    private static final String TAG = "ActiveAndroid";
    private static final Object LOCK = new Object();
    private static SQLiteOpenHelper helper;
    private static boolean logging;

    private ActiveAndroid() {
    }

    /**
     * Opens the database and creates a table for each registered model class that has none yet.
     */
    public static void initialize(Configuration configuration, boolean loggingEnabled) {
        synchronized (LOCK) {
            // Calling initialize again closes and reopens the database in this stub, whereas
            // ActiveAndroid returns early once it has been initialized.
            if (helper != null) {
                helper.close();
            }
            logging = loggingEnabled;
            helper = new Helper(configuration.context);
            for (Class<? extends Model> type : configuration.modelClasses) {
                execSQL(Model.createTableSql(type));
            }
        }
    }

    /**
     * Runs a statement that returns no rows, with args bound as parameters.
     */
    public static void execSQL(String sql, Object... args) {
        synchronized (LOCK) {
            SQLiteStatement statement = compile(sql, args);
            try {
                statement.execute();
            } finally {
                statement.close();
            }
        }
    }

    /**
     * Runs a SELECT with args bound as parameters and returns one populated model per row.
     */
    public static <T extends Model> List<T> rawQuery(Class<T> type, String sql, final Object... args) {
        synchronized (LOCK) {
            log(sql, args);
            Cursor cursor = database().rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
                @Override
                public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
                    bind(query, args);
                    return new SQLiteCursor(driver, editTable, query);
                }
            }, sql, null, null);
            try {
                List<T> models = new ArrayList<>();
                while (cursor.moveToNext()) {
                    T model = type.getDeclaredConstructor().newInstance();
                    model.load(cursor);
                    models.add(model);
                }
                return models;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + type.getName(), e);
            } finally {
                cursor.close();
            }
        }
    }

    static long executeInsert(String sql, Object[] args) {
        synchronized (LOCK) {
            SQLiteStatement statement = compile(sql, args);
            try {
                return statement.executeInsert();
            } finally {
                statement.close();
            }
        }
    }

    private static SQLiteStatement compile(String sql, Object[] args) {
        log(sql, args);
        SQLiteStatement statement = database().compileStatement(sql);
        bind(statement, args);
        return statement;
    }

    private static void bind(SQLiteProgram program, Object[] args) {
        for (int i = 0; i < args.length; i++) {
            DatabaseUtils.bindObjectToProgram(program, i + 1, Model.toSqlValue(args[i]));
        }
    }

    private static SQLiteDatabase database() {
        if (helper == null) {
            throw new IllegalStateException("ActiveAndroid.initialize has not run");
        }
        return helper.getWritableDatabase();
    }

    private static void log(String sql, Object[] args) {
        if (logging) {
            Log.v(TAG, sql + (args.length > 0 ? " " + Arrays.toString(args) : ""));
        }
    }

    /**
     * Tables are created by initialize from the registered classes, so there is nothing to do here.
     */
    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            // The schema version is fixed at 1 and onCreate and onUpgrade do nothing, so, unlike
            // ActiveAndroid, no configured version or migration scripts apply.
            super(context, Configuration.DATABASE_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
