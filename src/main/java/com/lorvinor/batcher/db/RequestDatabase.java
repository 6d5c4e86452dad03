/*
 * Stores outgoing requests as rows of one SQLite table and groups them into batches, one or more
 * per URL. insertRequest writes rows with the request's status. createBatches takes rows that are
 * NEW or FAILED in chunks of at most BATCH_PER_REQUEST per URL, tags each chunk with a fresh UUID
 * in request_id and marks it SENDING. getStoredRequest joins a chunk's data into one JSON array
 * payload, and setStatusByRequestId or deleteByRequestId then act on every row carrying that UUID.
 * open() must run first, because every query goes through the database field that it sets.
 */
package com.lorvinor.batcher.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.lorvinor.logging.core.AppLog;
import com.lorvinor.batcher.Batcher;
import com.lorvinor.batcher.model.PendingRequest;
import com.lorvinor.batcher.model.StoredRequest;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SQLiteOpenHelper compares DATABASE_VERSION with the version stored on disk and calls onCreate or
 * onUpgrade from getWritableDatabase, which runs inside open().
 */
public class RequestDatabase extends SQLiteOpenHelper {

    /**
     * Raising this means adding a case to onUpgrade for the version being left, or opening an old
     * database throws.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String TABLE_REQUEST = "request";
    private static final String DATABASE_NAME = "ConnectDb";

    private static final String KEY_ID = "id";
    private static final String KEY_REQ_ID = "request_id";
    private static final String KEY_URL = "url";
    private static final String KEY_METHOD = "method";
    private static final String KEY_DATA = "data";
    private static final String KEY_STATUS = "status";
    private static final String KEY_IS_IMMEDIATE = "is_immediate";
    private static final String KEY_CREATED_AT = "created_at";
    private static final String KEY_IS_COMPRESSED = "is_compressed";
    /**
     * Maximum number of rows tagged with one request id; createBatches needs ceil(count / 50)
     * batches per URL.
     */
    private final static int BATCH_PER_REQUEST = 50;

    /**
     * is_compressed defaults to 0, so rows inserted without the flag read back as not compressed.
     */
    private static final String createTableSql = String.format(Locale.ENGLISH, "CREATE TABLE if not exists %s(%s INTEGER PRIMARY KEY AUTOINCREMENT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s INTEGER,%s INTEGER,%s INTEGER,%s INTEGER DEFAULT 0)",
            TABLE_REQUEST, KEY_ID, KEY_REQ_ID, KEY_URL, KEY_METHOD, KEY_DATA, KEY_STATUS, KEY_IS_IMMEDIATE, KEY_CREATED_AT, KEY_IS_COMPRESSED);

    /**
     * Null until open() assigns it, so every data method needs open() called before it.
     */
    SQLiteDatabase database;

    public RequestDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase sqLiteDatabase) {

        sqLiteDatabase.execSQL(createTableSql);

        // After each insert, once the table holds more than 5000 rows, keep only the newest 100
        String deleteTrigger = "CREATE TRIGGER IF NOT EXISTS delete_trigger " +
                "AFTER INSERT ON " + TABLE_REQUEST + " " +
                "WHEN (SELECT COUNT(*) FROM " + TABLE_REQUEST + ") > 5000 " +
                "BEGIN " +
                "delete From " + TABLE_REQUEST + " where id not in(select id from " + TABLE_REQUEST + " order by " + KEY_ID + " desc limit 100);" +
                " END;";
        // The trim runs inside SQLite on every insert and ignores status, so SENDING or FAILED
        // rows older than the newest 100 are dropped as well.
        sqLiteDatabase.execSQL(deleteTrigger);

    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // onCreate uses IF NOT EXISTS for the table and the trigger, so calling it here is
        // harmless on an existing table, but it adds no column to one.
        onCreate(db);
        // upgrade sql just to add a new column
        switch (oldVersion) {
            case 1:
                db.execSQL("ALTER TABLE " + TABLE_REQUEST + " add column " + KEY_IS_COMPRESSED + " INTEGER DEFAULT 0");
                // Leaves no NULL in is_compressed, so the == 1 test in getStoredRequest reads old
                // rows as 0.
                db.execSQL("UPDATE " + TABLE_REQUEST + " SET " + KEY_IS_COMPRESSED + "=0 WHERE " + KEY_IS_COMPRESSED + " IS NULL");
                break;
            default:
                // Only version 1 is handled; any other old version throws, so getWritableDatabase
                // and open() fail.
                throw new IllegalStateException("onUpgrade() with unknown oldVersion" + oldVersion);
        }
    }

    public void insertRequest(final PendingRequest request) {
        insertRow(request.getUrl(), request.getMethod(), request.getData(), request.getStatus(), request.isImmediate(), request.isCompressed());
    }

    private void insertRow(String url, String method, String data, int status, boolean isImmediate, boolean isCompressed) {
        ContentValues values = new ContentValues();
        values.put(KEY_URL, url);
        values.put(KEY_METHOD, method);
        values.put(KEY_DATA, data);
        values.put(KEY_STATUS, status);
        values.put(KEY_IS_IMMEDIATE, isImmediate ? 1 : 0);
        // created_at is wall-clock milliseconds at insert time, not time of sending.
        values.put(KEY_CREATED_AT, System.currentTimeMillis());
        values.put(KEY_IS_COMPRESSED, isCompressed ? 1 : 0);
        database.insert(TABLE_REQUEST, null, values);
    }


    /**
     * Maps each URL to a comma-separated id list of its immediate rows that are NEW or FAILED; for
     * example, ids 3 and 5 for one URL give an entry with value "3,5". The result is null only if
     * rawQuery returns no cursor and empty when no rows match.
     */
    public HashMap<String, String> getUrlRequestIds() {

        String selectQuery = String.format(Locale.ENGLISH, "select %s, Group_Concat(%s) from %s where (%s=%d OR %s=%d) AND %s=1 group by %s", KEY_URL, KEY_ID, TABLE_REQUEST, KEY_STATUS,
                Batcher.RequestStatus.NEW.getCode(), KEY_STATUS, Batcher.RequestStatus.FAILED.getCode(), KEY_IS_IMMEDIATE, KEY_URL);

        Cursor cursor = database.rawQuery(selectQuery, null);
        HashMap<String, String> urlRequests = null;
        if (cursor != null) {
            urlRequests = new HashMap<>();
            if (cursor.moveToFirst()) {
                do {
                    // The column is looked up by the text "Group_Concat(id)", which SQLite uses as
                    // the name of an unaliased expression, so the query text and this key must
                    // change together.
                    urlRequests.put(cursor.getString(cursor.getColumnIndex(KEY_URL)),
                            cursor.getString(cursor.getColumnIndex("Group_Concat(" + KEY_ID + ")")));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return urlRequests;
    }


    public List<String> createBatches() {

        Map<String, Integer> urlRequestCount = new HashMap<String, Integer>();
        List<String> batchIds = new ArrayList<String>();

        String selectQuery = String.format(Locale.ENGLISH, "select count(*),%s from %s where %s=%d OR %s=%d  group by %s", KEY_URL, TABLE_REQUEST, KEY_STATUS, Batcher.RequestStatus.NEW.getCode(), KEY_STATUS,
                Batcher.RequestStatus.FAILED.getCode(), KEY_URL);
        Cursor cursor = database.rawQuery(selectQuery, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // Integer count over a double divisor, rounded up: 120 rows give 120 / 50.0 =
                    // 2.4, so 3 batches.
                    int batches = (int) Math.ceil(cursor.getInt(cursor.getColumnIndex("count(*)")) / (double) BATCH_PER_REQUEST);
                    urlRequestCount.put(cursor.getString(cursor.getColumnIndex(KEY_URL)), batches);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        for (Map.Entry<String, Integer> entry : urlRequestCount.entrySet()) {
            // Each pass reselects with LIMIT 50 from rows still NEW or FAILED; this only moves on
            // because markBatchSending sets the picked rows to SENDING before the next pass, so
            // without it the same 50 ids would be tagged again. With 120 rows, the passes take 50,
            // 50 and 20.
            for (int count = 1; count <= entry.getValue(); count++) {
                String batchQuery = String.format(Locale.ENGLISH, "select Group_Concat(%s) from (SELECT %s from %s where (%s=%d OR %s=%d) AND %s=? LIMIT %d)", KEY_ID, KEY_ID, TABLE_REQUEST, KEY_STATUS, Batcher.RequestStatus.NEW.getCode(), KEY_STATUS, Batcher.RequestStatus.FAILED.getCode(),
                        KEY_URL, BATCH_PER_REQUEST);
                Cursor cursorBatches = database.rawQuery(batchQuery, new String[]{String.valueOf(entry.getKey())});
                if (cursorBatches != null) {
                    if (cursorBatches.moveToFirst()) {
                        // A fresh UUID per batch; it becomes the request_id shared by every row of
                        // that batch.
                        String requestId = UUID.randomUUID().toString();
                        markBatchSending(cursorBatches.getString(cursorBatches.getColumnIndex("Group_Concat(" + KEY_ID + ")")), requestId);
                        batchIds.add(requestId);
                    }
                    cursorBatches.close();
                }
            }
        }
        return batchIds;
    }


    /**
     * Every row, SENDING ones included, goes back to NEW while keeping its request_id, so
     * createBatches later gives those rows a new id.
     */
    public void resetAllToNew() {
        ContentValues values = new ContentValues();
        values.put(KEY_STATUS, Batcher.RequestStatus.NEW.getCode());
        database.update(TABLE_REQUEST, values, null, null);
    }


    /**
     * ids must be a comma-separated list of integer row ids, such as the Group_Concat output used
     * by createBatches, because it is placed into the SQL text rather than bound.
     */
    public void markBatchSending(String ids, String requestId) {
        // ids is a comma-separated list of row ids, filled into the template's IN clause
        String sqlTemplate = String.format(Locale.ENGLISH, "UPDATE %s SET %s=? , %s= %d WHERE id IN (%%s);",
                TABLE_REQUEST, KEY_REQ_ID, KEY_STATUS, Batcher.RequestStatus.SENDING.getCode());

        // The first format turned %%s into %s, so this second format fills the IN list; ids
        // "4,7,9" give "WHERE id IN (4,7,9)", and requestId is bound to the ?.
        String sql = String.format(Locale.ENGLISH, sqlTemplate, ids);
        database.execSQL(sql, new Object[]{requestId});
    }


    public void setStatusByRequestId(String requestId, Batcher.RequestStatus status) {
        // The status code is written into the SQL as a number, while the request id is bound, so
        // every row of that batch is updated together.
        String updateSql = String.format(Locale.ENGLISH, "UPDATE %s SET %s = %d WHERE %s = ?", TABLE_REQUEST,
                RequestDatabase.KEY_STATUS, status.getCode(), RequestDatabase.KEY_REQ_ID);
        database.execSQL(updateSql, new Object[]{String.valueOf(requestId)});
    }

    public List<String> getRequestIdsByStatus(Batcher.RequestStatus status) {
        List<String> requestIds;
        // Yields one entry per row, so a batch of 50 rows puts its id in the list 50 times, and
        // rows never batched add null.
        String selectQuery = String.format(Locale.ENGLISH, "select %s from %s where %s=%d", KEY_REQ_ID, TABLE_REQUEST, KEY_STATUS, status.getCode());
        Cursor cursor = database.rawQuery(selectQuery, null);
        requestIds = new ArrayList<String>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    requestIds.add(cursor.getString(cursor.getColumnIndex(KEY_REQ_ID)));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return requestIds;
    }


    /**
     * Builds one payload from every row tagged reqId, or returns null when none is found, because
     * url then stays "".
     */
    public StoredRequest getStoredRequest(String reqId) {

        String selectQuery = String.format(Locale.ENGLISH, "select %s,%s,%s,%s from %s where %s = ?", KEY_URL, KEY_METHOD,
                KEY_DATA, KEY_IS_COMPRESSED, TABLE_REQUEST, KEY_REQ_ID);
        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(reqId)});
        String url = "", method = "";
        JSONArray requestArray = new JSONArray();
        boolean isCompressed = false;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    url = cursor.getString(cursor.getColumnIndex(KEY_URL));
                    method = cursor.getString(cursor.getColumnIndex(KEY_METHOD));
                    // url, method and the compression flag are overwritten on each row, so the
                    // last row's values are used; rows of one batch share a URL because
                    // createBatches groups by URL.
                    isCompressed = cursor.getInt(cursor.getColumnIndex(KEY_IS_COMPRESSED)) == 1;
                    try {
                        // A data string that is not a JSON object is skipped, so the payload can
                        // hold fewer entries than the batch has rows.
                        requestArray.put(new JSONObject(cursor.getString(cursor.getColumnIndex(KEY_DATA))));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        StoredRequest storedRequest = null;
        if (!TextUtils.isEmpty(url)) {
            byte[] dataBytes = new byte[]{};
            try {
                // The payload is the array text in UTF-8; two rows with data {"a":1} and {"b":2}
                // give [{"a":1},{"b":2}]. The isCompressed flag is passed on, but no compression
                // happens here.
                dataBytes = requestArray.toString().getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            storedRequest = new StoredRequest(reqId, url, method, dataBytes, isCompressed);
        }
        return storedRequest;
    }


    public void deleteByRequestId(String reqId) {
        // Removes every row of the batch, whatever its status.
        database.delete(TABLE_REQUEST, KEY_REQ_ID + "=?", new String[]{reqId});
    }

    public void open() {
        database = openDatabaseWithRetry();
    }

    /**
     * Tries getWritableDatabase twice; a SQLiteException on the second attempt propagates out of
     * open().
     */
    private SQLiteDatabase openDatabaseWithRetry() throws SQLiteException {
        SQLiteDatabase sqLiteDatabase;
        try {
            AppLog.warn("Batcher 1st attempt try");
            sqLiteDatabase = getWritableDatabase();
            AppLog.warn("Batcher 1st attempt success");
        } catch (SQLiteException e) {
            AppLog.warn("Batcher  2nd attempt try");
            sqLiteDatabase = getWritableDatabase();
            AppLog.warn("Batcher  2nd attempt success");
        }
        return sqLiteDatabase;
    }
}
