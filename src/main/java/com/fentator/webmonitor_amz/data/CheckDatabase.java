/*
 * Stores URL checks in a SQLite table named checks and mirrors them in a static in-memory map
 * keyed by id, which every instance shares. loadChecks reads all rows into the map once, and later
 * calls answer from it. insertCheck, deleteCheck and the cache-aware getCheck keep the map and the
 * table in step, while saveCheck sends unsaved checks (id 0) to insertCheck and updates stored
 * ones in place. toContentValues maps a check to columns, and loadChecks reads those columns back
 * by position, so both must agree on order and encodings. Ids come from the static lastId counter,
 * not from SQLite.
 */
package com.fentator.webmonitor_amz.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import co.com.fentator.commons.utils.LogUtils;

import com.fentator.webmonitor_amz.model.UrlEntry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class CheckDatabase extends SQLiteOpenHelper {

    /**
     * Shared by all instances and holding every check loaded or inserted, keyed by id; once filled
     * it is the source loadChecks answers from.
     */
    private static HashMap<Integer, UrlEntry> checkCache = new HashMap<Integer, UrlEntry>();
    /**
     * Highest id seen so far, which also serves as the "cache loaded" flag; with an empty table it
     * stays 0, so loadChecks queries the database on every call until the first insert.
     */
    private static int lastId = 0;

    public CheckDatabase(Context context) {
        super(context, "URLChecker.db", null, 5);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order matters because loadChecks reads columns by index 0 to 12 in exactly this
        // order; booleans are kept as the text true or false, and last_checked as epoch
        // milliseconds in text.
        String CREATE_CHECKS_TABLE = "CREATE TABLE checks"
                + "(id INTEGER PRIMARY KEY,"
                + "storeName TEXT,"
                + "url TEXT,"
                + "icon TEXT,"
                + "name TEXT,"
                + "validation_type TEXT,"
                + "validation_enabled TEXT,"
                + "validation_period INTEGER,"
                + "wifi_validation_enabled TEXT,"
                + "only_once TEXT,"
                + "validation_string TEXT,"
                + "last_checked STRING,"
                + "last_result STRING)";
        db.execSQL(CREATE_CHECKS_TABLE);
    }

    // Schema changes between versions are not migrated
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Filters the full list from loadChecks by isPassing, so it goes through the same cache and
     * returns a new list; an empty table gives an empty list.
     */
    public List<UrlEntry> getSuccessfulChecks() {
        List<UrlEntry> successfulChecks = new ArrayList<UrlEntry>();

        for (UrlEntry entry : loadChecks()) {
            if (entry.isPassing()) {
                successfulChecks.add(entry);
            }
        }

        LogUtils.debug("DataBaseHandler", "Returning " + successfulChecks.size() + " successful checks");
        return successfulChecks;
    }

    public List<UrlEntry> loadChecks() {

        // A non-zero id means the cache has already been filled
        if (lastId>0) {
            // Returns a copy of the values so callers can change the list without touching the
            // cache; the order follows the HashMap, not the ids.
            return new ArrayList<UrlEntry>(checkCache.values());
        }

        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // 2. build query
        Cursor cursor =
                db.rawQuery("SELECT  * FROM checks", null);

        // 3. go over each row, build the check and add it to the cache
        UrlEntry entry = null;
        if (cursor.moveToFirst()) {
            do {
                entry = new UrlEntry();

                // Tracks the largest stored id: rows with ids 3 and 7 leave lastId at 7, so the
                // next insert gets 8.
                entry.setId(Integer.parseInt(cursor.getString(0)));
                if (entry.getId()>lastId) {
                    lastId = entry.getId();
                }

                entry.setDescription( cursor.getString(1));
                entry.setUrl( cursor.getString(2));
                entry.setIcon( cursor.getString(3));
                entry.setName( cursor.getString(4));
                entry.setModeByName(cursor.getString(5));
                // Boolean.parseBoolean gives true only for the text true in any case, and false
                // for anything else including null.
                entry.setEnabled( Boolean.parseBoolean(cursor.getString(6)));
                entry.setIntervalMinutes( Integer.parseInt(cursor.getString(7)));
                entry.setWifiOnly( Boolean.parseBoolean(cursor.getString(8)));
                entry.setOnlyOnce( Boolean.parseBoolean(cursor.getString(9)));
                entry.setRegex( cursor.getString(10));

                // Read as text holding epoch milliseconds; null means the check never ran, and the
                // entry keeps its default.
                final String lastChecked = cursor.getString(11);
                if (lastChecked!=null) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(Long.parseLong(lastChecked));
                    entry.setLastChecked(cal);
                }

                final String lastResult = cursor.getString(12);
                if (lastResult!=null) {
                    entry.setStatusByName(lastResult);
                }

                LogUtils.debug("DataBaseHandler", "Loaded " + entry);
                checkCache.put(entry.getId(), entry);
            } while (cursor.moveToNext());
        }

        // Cursor and database are closed after the one load; later calls are served from the
        // cache.
        cursor.close();
        db.close();

        return new ArrayList<UrlEntry>(checkCache.values());
    }

    /**
     * The id is assigned here from lastId and never by SQLite, so the cache is loaded first; else
     * lastId may be 0 and the new id can collide with a stored row.
     */
    public void insertCheck(UrlEntry check) {
        if (lastId==0) {
            loadChecks();
        }
        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // 2. create ContentValues to add key "column"/value
        ContentValues values = toContentValues(check);

        // Pre-increment, so the check carries its new id before the row is written and before it
        // enters the cache.
        check.setId(++lastId);
        LogUtils.debug("DataBaseHandler","Inserting Check: " + check.getId());

        values.put("id", check.getId());

        // 3. insert
        db.insert("checks", // table
                null, //nullColumnHack
                values);
        // 4. close
        db.close();

        // The map holds the same object the caller passed in.
        checkCache.put(check.getId(), check);
    }

    /**
     * Returns 1 for a new check sent to insertCheck, otherwise the number of updated rows, which
     * is 0 when no row has that id; only the table is written here, not the map.
     */
    public int saveCheck(UrlEntry check) {
        LogUtils.debug("DataBaseHandler","Updating Check: " + check.getId());

        if (check.getId()==0) {
            insertCheck(check);
            return 1;
        }

        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // 2. create ContentValues to add key "column"/value
        ContentValues values = toContentValues(check);

        // 3. updating row
        int i = db.update("checks", //table
                values, // column/value
                "id = ?", // selections
                new String[] { String.valueOf(check.getId()) }); //selection args

        // 4. close
        db.close();

        return i;

    }

    /**
     * Builds every column except id, which insertCheck adds and an update leaves alone; nullable
     * fields get explicit nulls, so an update clears old values.
     */
    private ContentValues toContentValues(UrlEntry check) {
        ContentValues values = new ContentValues();
        values.put("storeName", check.getDescription());
        values.put("url", check.getUrl());
        values.put("icon", check.getIcon());
        values.put("name", check.getName());

        values.put("validation_type",check.getMode().toString());
        // Written as text so loadChecks can read it back with Boolean.parseBoolean.
        values.put("validation_enabled",check.isEnabled() ? "true":"false");
        values.put("validation_period",check.getIntervalMinutes());
        values.put("wifi_validation_enabled",check.isWifiOnly() ? "true":"false");
        values.put("only_once",check.isOnlyOnce() ? "true":"false");
        if (check.getRegex()==null) {
            values.putNull("validation_string");
        }else {
            values.put("validation_string",check.getRegex());
        }

        if (check.getLastChecked()==null){
            values.putNull("last_checked");
        }else{
            // Epoch milliseconds as text, matching the Long.parseLong read in loadChecks.
            values.put("last_checked", String.valueOf(check.getLastChecked().getTimeInMillis()));
        }

        if (check.getStatus()==null) {
            values.putNull("last_result");
        }else {
            values.put("last_result", check.getStatus().toString());
        }
        return values;
    }

    public void deleteCheck(UrlEntry check) {
        LogUtils.debug("DataBaseHandler", "Deleting Check: " + check.getId());
        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // 2. delete
        db.delete("checks", //table name
                "id = ?",  // selections
                new String[] { String.valueOf(check.getId()) }); //selections args

        // 3. close
        db.close();

        // The removed id is not reused: lastId keeps its value, so later inserts continue above
        // it.
        checkCache.remove(check.getId());
    }

    /**
     * Fills the cache on first use and returns null when no check has that id.
     */
    public UrlEntry getCheck(int id) {
        if (lastId==0) {
            loadChecks();
        }
        return checkCache.get(id);
    }
}
