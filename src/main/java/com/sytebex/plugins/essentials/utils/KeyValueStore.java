package com.sytebex.plugins.essentials.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.sytebex.plugins.essentials.PluginLogger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.concurrent.ExecutorService;

/**
 * String keys and values kept in an SQLite database in the app's storage, so they survive a
 * restart. Every operation runs on the executor it is given, in submission order, and every SQL
 * value is passed as a parameter.
 */
public class KeyValueStore {

    private static final String TAG = "CustomLog.EssentialsPlugin.KeyValueStore";
    private static final String DATABASE_NAME = "essentials_kv_store.db";
    private static final String TABLE = "kv_store";

    private final SQLiteOpenHelper helper;
    private final ExecutorService executor;

    private interface Operation {
        void run(SQLiteDatabase db, PluginCall call);
    }

    public KeyValueStore(Context context, ExecutorService executor) {
        this.executor = executor;
        this.helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (key TEXT PRIMARY KEY NOT NULL, value TEXT NOT NULL)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Stores the call's "value" under its "key", replacing any value already there.
     * @param call The plugin call
     */
    public void setItem(PluginCall call) {
        run("setItem", call, (db, c) -> {
            ContentValues values = new ContentValues();
            values.put("key", c.getString("key"));
            values.put("value", c.getString("value"));
            db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            c.resolve();
        }, "key", "value");
    }

    /**
     * Resolves {value} with the value stored under the call's "key", null when there is none.
     * @param call The plugin call
     */
    public void getItem(PluginCall call) {
        run("getItem", call, (db, c) -> {
            Object value = JSONObject.NULL;
            try (Cursor cursor = db.query(TABLE, new String[] { "value" }, "key = ?",
                    new String[] { c.getString("key") }, null, null, null)) {
                if (cursor.moveToFirst()) {
                    value = cursor.getString(0);
                }
            }
            JSObject ret = new JSObject();
            ret.put("value", value);
            c.resolve(ret);
        }, "key");
    }

    /**
     * Deletes the value stored under the call's "key".
     * @param call The plugin call
     */
    public void removeItem(PluginCall call) {
        run("removeItem", call, (db, c) -> {
            db.delete(TABLE, "key = ?", new String[] { c.getString("key") });
            c.resolve();
        }, "key");
    }

    /**
     * Deletes every stored value.
     * @param call The plugin call
     */
    public void clear(PluginCall call) {
        run("clear", call, (db, c) -> {
            db.delete(TABLE, null, null);
            c.resolve();
        });
    }

    /**
     * Resolves {keys} with every stored key.
     * @param call The plugin call
     */
    public void getKeys(PluginCall call) {
        run("getKeys", call, (db, c) -> {
            JSONArray keys = new JSONArray();
            try (Cursor cursor = db.query(TABLE, new String[] { "key" }, null, null, null, null, "key")) {
                while (cursor.moveToNext()) {
                    keys.put(cursor.getString(0));
                }
            }
            JSObject ret = new JSObject();
            ret.put("keys", keys);
            c.resolve(ret);
        });
    }

    /** Closes the database once the operations already queued have run. */
    public void close() {
        executor.execute(helper::close);
    }

    /** Runs the operation on the executor; a missing required field rejects with its own key. */
    private void run(String method, PluginCall call, Operation operation, String... requiredFields) {
        PluginLogger.d(TAG + "." + method, method + " called");
        executor.execute(() -> {
            try {
                for (String field : requiredFields) {
                    if (call.getString(field) == null) {
                        String errorCode = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.KEY_VALUE_STORE." + field + "_required";
                        PluginLogger.e(TAG + "." + method, "The required field '" + field + "' is missing.");
                        call.reject(errorCode);
                        return;
                    }
                }
                operation.run(helper.getWritableDatabase(), call);
            } catch (Exception e) {
                String errorCode = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.KEY_VALUE_STORE.storage_operation_failed";
                PluginLogger.e(TAG + "." + method, "An unexpected error occurred in the key-value store.", e);
                call.reject(errorCode, e);
            }
        });
    }
}
