package com.zensadex.wifire;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zensadex.wifire.core.WiFireException;
import com.zensadex.wifire.interfaces.OnCompletionListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Local store of the login engine: its scripts by name and its version.
 */
public class ScriptDatabase extends SQLiteOpenHelper {
    /**
     * Told once when the next engine import ends, then cleared.
     */
    static OnCompletionListener completionListener;

    /**
     * Tells the waiting listener, if any, how the update ended (null on success), then clears it.
     */
    static void notifyCompletion(WiFireException exception) {
        // The listener is cleared after the call, so a later import tells no one unless a new
        // listener is set first.
        if (completionListener != null) {
            completionListener.onComplete(exception);
            completionListener = null;
        }
    }

    ScriptDatabase(Context context) {
        // Schema version 1. onUpgrade does nothing, so raising this number keeps the old tables as
        // they are.
        super(context, "loginEngine.db", null, 1);
    }

    /**
     * The Firebase options are kept hidden and no decoder ships, so the value is handed on as it is.
     */
    static String decrypt(String value) {
        return value;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // name is the primary key, so each name holds at most one script.
        db.execSQL("CREATE TABLE scripts (name TEXT PRIMARY KEY, script TEXT)");
        // This table holds at most one row, because saveScripts empties it before each insert.
        db.execSQL("CREATE TABLE engine (version INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Replaces all stored scripts with the given name-to-script object and records its version.
     */
    synchronized void saveScripts(JSONObject scripts, long version) throws JSONException {
        SQLiteDatabase db = getWritableDatabase();
        // Everything below is one transaction. A JSONException midway rolls it back, so the old
        // scripts and version stay.
        db.beginTransaction();
        try {
            db.delete("scripts", null, null);
            // Every name is stored, including "login_engine" and each SSID's page script.
            for (Iterator<String> names = scripts.keys(); names.hasNext(); ) {
                String name = names.next();
                ContentValues values = new ContentValues();
                values.put("name", name);
                values.put("script", scripts.getString(name));
                db.insert("scripts", null, values);
            }
            db.delete("engine", null, null);
            ContentValues values = new ContentValues();
            values.put("version", version);
            db.insert("engine", null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    String readScript(String name) {
        Cursor cursor = getReadableDatabase().query("scripts", new String[]{"script"}, "name = ?", new String[]{name}, null, null, null);
        try {
            // Null when no script has that name.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns the stored engine's version, or -1 when none is stored.
     */
    long readVersion() {
        Cursor cursor = getReadableDatabase().query("engine", new String[]{"version"}, null, null, null, null, null);
        try {
            // -1 cannot collide with the bundled engine's version 0.
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } finally {
            cursor.close();
        }
    }
}
