/*
 * Stores dream diary entries in a single SQLite table and keeps an in-memory list of them. getData
 * loads every row once, sorts the rows newest first and then keeps serving that same list.
 * persist, delete and clear change the table and the loaded list together, so the list matches the
 * table only while all writes go through this singleton. Title, content, lucid flag and date are
 * stored as text: the flag as "true" or "false" and the date through DateUtils.format. Each
 * operation opens the database and closes it before returning.
 */
package com.valsavan.luciddream.service.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valsavan.luciddream.model.DreamItem;
import com.valsavan.luciddream.utils.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class DiaryService extends SQLiteOpenHelper {

    public static final String TABLE_NAME = "diary";

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_CONTENT = "content";
    public static final String COLUMN_LD = "ld";
    public static final String COLUMN_DATE = "date";

    public static final String DATABASE_NAME = "LD.db.diary";

    private static DiaryService instance;

    /**
     * Null until the first getData. After that each write also edits this list, which is the same
     * object getData hands out, so callers see changes without reloading.
     */
    private List<DreamItem> cache = null;
    private DiaryService(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    /**
     * An item with no id is new and is inserted. One with an id, as read by getData or assigned by
     * insert, is updated in place.
     */
    public void persist(DreamItem dreamItem) {
        if (dreamItem.getId() != null) {
            update(dreamItem);
        } else {
            insert(dreamItem);
        }

    }

    private void insert(DreamItem dreamItem) {

        SQLiteDatabase database = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(COLUMN_CONTENT, dreamItem.getContent());
        values.put(COLUMN_TITLE, dreamItem.getTitle());
        values.put(COLUMN_LD, String.valueOf(dreamItem.isLd()));
        values.put(COLUMN_DATE, DateUtils.format(dreamItem.getDate()));
        // SQLite assigns the rowid to the integer primary key. Writing it back lets a later
        // persist of the same object take the update path.
        long id = database.insert(TABLE_NAME, null, values);
        dreamItem.setId(id);

        if (cache != null)
            cache.add(dreamItem);

        database.close();
    }

    private void update(DreamItem dreamItem) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_CONTENT, dreamItem.getContent());
        cv.put(COLUMN_TITLE, dreamItem.getTitle());
        cv.put(COLUMN_LD, String.valueOf(dreamItem.isLd()));
        cv.put(COLUMN_DATE, DateUtils.format(dreamItem.getDate()));
        String selection = COLUMN_ID + " = ? ";
        String[] selectionArgs = { Long.toString(dreamItem.getId()) };
        db.update(TABLE_NAME, cv, selection, selectionArgs);
        // The cached item with the matching id is edited field by field rather than replaced, so
        // references taken from an earlier getData stay current.
        if (cache != null) {
            for (int i = 0; i < cache.size(); i++) {
                if (cache.get(i).getId().equals(dreamItem.getId())) {
                    cache.get(i).setTitle(dreamItem.getTitle());
                    cache.get(i).setContent(dreamItem.getContent());
                    cache.get(i).setDate(dreamItem.getDate());
                    cache.get(i).setLd(dreamItem.isLd());
                }
            }
        }
        db.close();

    }

    public void clear() {
        SQLiteDatabase database = this.getWritableDatabase();
        // Dropping and recreating the table empties it and keeps the schema from onCreate.
        database.execSQL("DROP TABLE " + TABLE_NAME);
        onCreate(database);
        if (cache != null) {
            cache.clear();
        }
        database.close();
    }

    public void delete(DreamItem item) {
        SQLiteDatabase database = this.getWritableDatabase();

        String selection = COLUMN_ID + " = ? ";
        String[] selectionArgs = { Long.toString(item.getId()) };

        database.delete(TABLE_NAME, selection, selectionArgs);
        if (cache != null) {
            // List.remove finds the entry through DreamItem's equals.
            cache.remove(item);
        }
        database.close();
    }

    public List<DreamItem> getData() {
        // Once the list is loaded, later calls skip the database and re-sort the cache, since
        // insert appends new items at the end.
        if (cache != null) {
            Collections.sort(cache, new DreamDateComparator());
            return cache;
        }
        List<DreamItem> dreamItemList = new ArrayList<>();
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery(String.format("select * from %s", TABLE_NAME), null);
        // On an empty table isAfterLast is true at once, so an empty list is returned and cached.
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            String content = cursor.getString(cursor.getColumnIndex(COLUMN_CONTENT));
            String title = cursor.getString(cursor.getColumnIndex(COLUMN_TITLE));
            String ld = cursor.getString(cursor.getColumnIndex(COLUMN_LD));
            String date = cursor.getString(cursor.getColumnIndex(COLUMN_DATE));
            String id = cursor.getString(cursor.getColumnIndex(COLUMN_ID));
            // The id column is read as text and parsed. Boolean.parseBoolean turns "true" back
            // into true and any other text into false.
            dreamItemList.add(new DreamItem(Long.parseLong(id), title, content, Boolean.parseBoolean(ld), DateUtils.parse(date)));
            cursor.moveToNext();
        }
        cursor.close();
        Collections.sort(dreamItemList, new DreamDateComparator());
        cache = dreamItemList;
        database.close();
        return dreamItemList;
    }

    /**
     * Returns true when any entry's date formats the same as the current time under
     * DateUtils.format. It loads the cache first if needed.
     */
    public boolean presentForToday() {
        List<DreamItem> data = getData();
        String today = DateUtils.format(new Date());
        for (DreamItem item: data) {
            if (today.equals(DateUtils.format(item.getDate()))) {
                return true;
            }
        }
        return  false;
    }

    /**
     * Orders entries newest date first; entries with the same date put the higher id first.
     */
    class DreamDateComparator implements Comparator<DreamItem> {

        @Override
        public int compare(DreamItem o1, DreamItem o2) {
            if (o1.getDate().getTime() < o2.getDate().getTime()) {
                return 1;
            }
            if (o2.getDate().getTime() < o1.getDate().getTime()) {
                return -1;
            }
            if (o1.getId() < o2.getId()) {
                return 1;
            }
            return -1;
        }
    }

    /**
     * Lazily creates the one shared helper. It is synchronized so that concurrent first calls
     * still produce a single instance and cache.
     */
    public static synchronized DiaryService getInstance(Context context) {
        if (instance == null) {
            instance = new DiaryService(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(String.format("create table %s (%s integer primary key, %s text, %s text, %s text, %s text)",
                TABLE_NAME, COLUMN_ID , COLUMN_TITLE, COLUMN_CONTENT, COLUMN_LD, COLUMN_DATE));
    }

    /**
     * The only schema version is 1. An upgrade drops the diary with all its entries and recreates
     * an empty table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        database.execSQL(String.format("DROP TABLE IF EXISTS %s", TABLE_NAME));
        onCreate(database);
    }
}
