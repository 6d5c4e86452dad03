/*
 * Robolectric tests of RequestDatabase opened on the application context. createBatches groups
 * pending rows by URL and splits each group into batches of up to 50, storing each batch's bodies
 * as one JSON array. Inserting past 5000 rows trims the table. A new store is opened before each
 * test.
 */
package com.lorvinor.batcher.db;

import static org.junit.Assert.assertEquals;

import android.database.DatabaseUtils;

import com.lorvinor.batcher.model.PendingRequest;
import com.lorvinor.batcher.model.StoredRequest;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The store the Batcher rests on: batches of at most 50 rows of one URL, and the trim past 5000
 * rows.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestDatabaseTest {

    private RequestDatabase store;

    @Before
    public void open() {
        store = new RequestDatabase(RuntimeEnvironment.getApplication());
        store.open();
    }

    private void insert(String url, int count) {
        // Wraps each call's inserts in one transaction, so thousands of rows insert quickly.
        store.database.beginTransaction();
        for (int i = 0; i < count; i++) {
            // Each body is a distinct one-element object like {"n":7}, so a batch's element count
            // equals its row count.
            store.insertRequest(new PendingRequest(url, "POST", "{\"n\":" + i + "}", false, false));
        }
        store.database.setTransactionSuccessful();
        store.database.endTransaction();
    }

    @Test
    public void batchesHoldAtMostFiftyRowsOfOneUrl() throws Exception {
        insert("https://a", 51);
        insert("https://b", 2);

        List<String> batches = store.createBatches();

        assertEquals(3, batches.size());
        Set<String> sizes = new HashSet<>();
        for (String id : batches) {
            StoredRequest batch = store.getStoredRequest(id);
            // Records each batch's URL with its element count. A set makes the check independent
            // of batch order.
            sizes.add(batch.getUrl() + " " + new JSONArray(new String(batch.getData(), "UTF-8")).length());
        }
        assertEquals(Set.of("https://a 50", "https://a 1", "https://b 2"), sizes);
    }

    @Test
    public void pastFiveThousandRowsOnlyTheNewestHundredStay() {
        insert("https://a", 5000);
        // Exactly 5000 rows do not yet trigger a trim.
        assertEquals(5000, DatabaseUtils.queryNumEntries(store.database, "request"));

        insert("https://a", 1);

        // The 5001st insert shrinks the table to 100 rows.
        assertEquals(100, DatabaseUtils.queryNumEntries(store.database, "request"));
    }
}
