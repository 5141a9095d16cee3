/*
 * Checks the one-time move of a legacy transfer.db into transfer_history when the SDK first
 * starts. The test writes the old schema and one row into Robolectric's app, starts the SDK and
 * reads the row back through TransferHistoryTable; the @After method releases the SDK after each
 * test.
 */
package com.lanlazo.sdk.transfer.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.lanlazo.sdk.transfer.database.TransferHistoryTable;
import com.lanlazo.sdk.transfer.type.TransferState;

import java.text.SimpleDateFormat;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TransferStoreTest {

    @After
    public void release() {
        com.lanlazo.sdk.transfer.TransferSdk.release();
    }

    /** Job 2: a legacy transfer.db is copied into transfer_history on the first start and renamed transfer.db_. */
    @Test
    public void initializeMigratesLegacyTransferDatabase() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Mode 0 is Context.MODE_PRIVATE; the file name and columns are the ones the migration
        // reads.
        SQLiteDatabase legacy = app.openOrCreateDatabase("transfer.db", 0, null);
        legacy.execSQL("create table transfer (transfer_id text, key text, link text, mode text, transfer_type text,"
                + " expires_datetime text, state text, detailed_state text, error text, peer_device_id text,"
                + " is_cancelled_by_other integer, start_datetime text, finish_datetime text)");
        // One row: peer web_uploader and is_cancelled_by_other 1, checked below as a null peer and
        // cancelByOpponent true.
        legacy.execSQL("insert into transfer values (?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{
                "t-1", "123456", null, "SEND_DIRECTLY", "DIRECT", "2024-01-02 03:04:05", "FINISHED",
                "FINISHED_SUCCESS", null, "web_uploader", 1, "2024-01-02 03:00:00", "2024-01-02 03:01:00"});
        legacy.close();

        // Both init steps run, the fully qualified TransferSdk first; the checks follow at once,
        // so the migration has finished by the time initialize returns.
        com.lanlazo.sdk.transfer.TransferSdk.init(app, "test-key");
        TransferSdk.initialize(app);

        TransferHistoryTable table = TransferSdk.getInstance().transferStore.database.getTransferHistoryTable();
        List<TransferHistoryTable.TransferRecord> records = table.getTransfers(EnumSet.of(TransferState.SEND_DIRECTLY), true);
        assertEquals(1, records.size());
        TransferHistoryTable.TransferRecord record = records.get(0);
        assertEquals("t-1", record.transferId);
        assertEquals("123456", record.key);
        assertNull(record.peerDeviceId);
        assertTrue(record.cancelByOpponent);
        // SimpleDateFormat parses in the default time zone, so this passes only if the migration
        // reads finish_datetime the same way.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        assertEquals(format.parse("2024-01-02 03:01:00").getTime(), record.finishTime);
        // The old file is renamed rather than deleted, so a later start no longer finds
        // transfer.db.
        assertFalse(app.getDatabasePath("transfer.db").exists());
        assertTrue(app.getDatabasePath("transfer.db_").exists());
    }
}
