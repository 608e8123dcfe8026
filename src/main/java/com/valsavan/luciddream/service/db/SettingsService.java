/*
 * Keeps app settings as text values in a two-column SQLite table keyed by key.toString(), with a
 * read cache keyed by key.getNo(). Typed getters and setters convert through strings: booleans as
 * "true" or "false", numbers in decimal and dates with DF. getValue returns the sentinel NO_VALUE
 * for a missing key, and setValue relies on that to choose between update and insert. All access
 * goes through the getInstance singleton, so the cache stays in step with the table.
 */
package com.valsavan.luciddream.service.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseArray;

import com.valsavan.luciddream.service.SettingsKey;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SettingsService extends SQLiteOpenHelper {

    /**
     * Dates have second precision and no zone, so they are written and read in the device's
     * default time zone and milliseconds are dropped.
     */
    public static final DateFormat DF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    public static final String TABLE_NAME = "settings";

    public static final String SETTINGS_KEY = "settings_key";
    public static final String VALUE = "value";

    public static final String DATABASE_NAME = "LD.db.settings";

    public static final String NO_VALUE = "NO_VALUE";

    private static SettingsService instance;

    /**
     * Holds only values found in the table. Missing keys are not cached, so each lookup of one
     * queries the table again until it is set.
     */
    private final SparseArray<String> cache = new SparseArray<>();

    private SettingsService(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    /**
     * Only the exact texts "true" and "false" map to a Boolean; NO_VALUE and any other text give
     * null.
     */
    public Boolean getValueAsBoolean(SettingsKey key) {
        String value = getValue(key);
        switch (value) {
            case "true":
                return true;
            case "false":
                return false;
            case NO_VALUE: break;
        }
        return null;
    }

    /**
     * Returns null both when the key is missing and when the text is not a whole decimal number,
     * so callers cannot tell the two cases apart.
     */
    public Long getValueAsLong(SettingsKey key) {
        if (hasValue(key)) {
            String valueStr = getValue(key);
            try {
                return Long.parseLong(valueStr);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    public Date getValueAsDate(SettingsKey key) {
        if (hasValue(key)) {
            String valueStr = getValue(key);
            try {
                return DF.parse(valueStr);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    public String getValue(SettingsKey key) {

        // A cached value skips the query; the cache is filled here on a hit and in setValue on
        // every write.
        String value = cache.get(key.getNo());
        if (value != null) {
            return value;
        }

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery(String.format("Select * from %s where %s = '%s'" ,TABLE_NAME, SETTINGS_KEY, key.toString()), null);
        cursor.moveToFirst();
        if(!cursor.isAfterLast()) {
            value = cursor.getString(cursor.getColumnIndex(VALUE));
            cache.put(key.getNo(), value);
        } else {
            // NO_VALUE is not cached, so a key set later is found by the next lookup.
            value = NO_VALUE;
        }
        cursor.close();

        db.close();

        return value;
    }

    public boolean hasValue(SettingsKey key) {
        return !NO_VALUE.equals(getValue(key));
    }

    public void setValue(SettingsKey key, Date value) {
        setValue(key, DF.format(value));
    }


    public void setValue(SettingsKey key, int value) {
        setValue(key, String.valueOf(value));
    }

    public void setValue(SettingsKey key, boolean value) {
        setValue(key, String.valueOf(value));
    }

    private void clearValue(SettingsKey key) {
        SQLiteDatabase db = this.getWritableDatabase();
        String selection = String.format("%s = ? ", SETTINGS_KEY);
        String[] selectionArgs = { key.toString() };
        db.delete(TABLE_NAME, selection, selectionArgs);
        db.close();
        // Dropping the cached entry makes the next getValue see that the row is gone and return
        // NO_VALUE.
        cache.remove(key.getNo());
    }

    /**
     * Removes only the PIN and DIARY_REMINDER_TIME_EXECUTED entries; every other setting is kept.
     */
    public void clear() {
        clearValue(SettingsKey.PIN);
        clearValue(SettingsKey.DIARY_REMINDER_TIME_EXECUTED);
    }

    /**
     * hasValue looks the key up first, so an existing row is updated and a new key inserted,
     * keeping one row per key. The cache is then set to the new text.
     */
    public void setValue(SettingsKey key, String value) {

        if (hasValue(key)){
            update(key, value);
        } else {
            insert(key, value);
        }

        cache.put(key.getNo(), value);
    }

    private void update(SettingsKey key, String value) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put(VALUE, value);
        String selection = String.format("%s = ? ", SETTINGS_KEY);
        String[] selectionArgs = { key.toString() };

        db.update(TABLE_NAME,
                cv,
                selection,
                selectionArgs);
        db.close();
    }

    private void insert(SettingsKey key, String value) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(SETTINGS_KEY, key.toString());
        values.put(VALUE, value);

        db.insert(TABLE_NAME, null, values);
        db.close();
    }

    public static synchronized SettingsService getInstance(Context context) {
        if (instance == null) {
            instance = new SettingsService(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {

        // The key column is the primary key, so the table can hold only one row per setting.
        database.execSQL(String.format("create table %s (%s text primary key, %s text)", TABLE_NAME, SETTINGS_KEY , VALUE));

    }

    /**
     * Version 1 is the only version; an upgrade would drop every setting.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        database.execSQL(String.format("DROP TABLE IF EXISTS %s", TABLE_NAME));
        onCreate(database);
    }

}
