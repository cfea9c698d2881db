/*
 * Runs the cloud sync and network copy menus against a local CloudServer that is started before
 * each test and stopped after it. Tests tap memory menu entries and wait on the background
 * transfers with phone.waitFor. They then compare the server's batches and readings maps with the
 * local tables rb, b and deleted. The posiTector fixture supplies batches B1 and B2, named Pipe A
 * and Pipe B.
 */
package com.taltevik.positector.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CloudTest extends AppFixture {

    CloudServer server;

    @Before
    public void startServer() throws Exception {
        server = new CloudServer().start();
    }

    @After
    public void stopServer() {
        // JUnit runs this even when the test fails, so a failing test does not leave the server
        // running.
        server.stop();
    }

    void syncNow() {
        memory("Sync Now");
        // The transfer runs in the background; waiting until no batch is active keeps the
        // assertions from racing the upload.
        phone.waitFor(() -> netController.netTransferActiveBatch == null);
    }

    int count(String sql) {
        return MainActivity.database.queryForInt(sql, "n");
    }

    @Test
    public void syncNowUploadsBatchAndClearsSyncFlags() {
        launch(posiTector());
        syncNow();
        // After a full sync, the device text no longer carries the up-down arrows mark.
        assertFalse(((android.widget.TextView) main.findViewById(R.id.mainDeviceText)).getText().toString().contains("\u21c5"));
        assertEquals("Pipe A", server.batches.get(B1).get("batch_name"));
        // Server readings are keyed like "1:0", and values arrive with six decimals, so 3.2 is
        // stored as 3.200000.
        assertEquals("3.200000", server.readings.get(B1).get("1:0").get("value"));
        assertFalse(server.readings.get(B1).containsKey("2:0"));
        assertEquals(1, server.readings.get(B2).size());
        // A completed sync clears net_sync on readings and batches and empties the deleted table.
        assertEquals(0, count("SELECT count(*) n FROM rb WHERE net_sync='true';"));
        assertEquals(0, count("SELECT count(*) n FROM b WHERE net_sync='true';"));
        assertEquals(0, count("SELECT count(*) n FROM deleted;"));
    }

    @Test
    public void batchRenamedOnServerArrivesRenamed() {
        launch(posiTector());
        syncNow();
        server.rename(B2, "Pipe Z");
        syncNow();
        assertEquals("Pipe Z", MainActivity.database.getBatch(B2).batch_name);
        // The second sync pulls the server's rename into the local batch, and its rb row's
        // ble_name then reads new.
        assertEquals("new", MainActivity.database.queryForString("SELECT ble_name FROM rb WHERE batch_uid='" + B2 + "';", "ble_name"));
    }

    @Test
    public void copyFromNetworkBringsServerBatch() {
        launch(posiTector());
        syncNow();
        // Emptying b and rb locally means anything present afterwards came from the server.
        MainActivity.database.query("DELETE FROM b;");
        MainActivity.database.query("DELETE FROM rb;");
        memory("Copy from Network");
        // The batch list loads in the background, so the test waits for it before tapping a row.
        phone.waitFor(() -> phone.top() instanceof NetCopyFromMenuActivity && ((NetCopyFromMenuActivity) phone.top()).batchList != null);
        phone.tap("Pipe B n=1");
        phone.tap("OK");
        phone.waitFor(() -> MainActivity.database.batchExists(B2));
        phone.waitFor(() -> !(phone.top() instanceof NetCopyFromMenuActivity));
        assertEquals("Pipe B", MainActivity.database.getBatch(B2).batch_name);
        assertEquals(5.0f, Float.parseFloat(MainActivity.database.getReadings(B2).get(0).value), 0.001f);
        // Only the chosen batch comes back, and it arrives with sync set to false.
        assertFalse(MainActivity.database.batchExists(B1));
        assertEquals("false", MainActivity.database.getBatch(B2).sync);
    }

    @Test
    public void copyFromNetworkThatFailsKeepsLocalBatch() {
        launch(posiTector());
        syncNow();
        // The local value is changed to 5.5 so it can be told apart from the server's 5.0;
        // removing value_no from the server reading makes the copy fail.
        MainActivity.database.query("UPDATE b SET value='5.5' WHERE batch_uid='" + B2 + "';");
        server.readings.get(B2).get("1:0").remove("value_no");
        memory("Copy from Network");
        phone.waitFor(() -> phone.top() instanceof NetCopyFromMenuActivity && ((NetCopyFromMenuActivity) phone.top()).batchList != null);
        phone.tap("Pipe B n=1");
        phone.tap("OK");
        phone.answer("OK");
        phone.waitFor(() -> !(phone.top() instanceof NetCopyFromMenuActivity));
        assertEquals(5.5f, Float.parseFloat(MainActivity.database.getReadings(B2).get(0).value), 0.001f);
        // After the failure, the local 5.5 is kept and netStatus shows the "  !" mark.
        assertEquals("  !", MainActivity.netStatus);
    }

    @Test
    public void copyToNetworkUploadsCheckedBatch() {
        Gauge gauge = thicknessGauge();
        launch(gauge);
        memory("New Batch");
        send(gauge, "4.4");
        String uid = MainActivity.currentBatch.batch_uid;
        memory("Copy to Network");
        phone.waitFor(() -> phone.top() instanceof NetCopyToMenuActivity && ((NetCopyToMenuActivity) phone.top()).batchList != null);
        phone.tap("B1 n=1");
        phone.tap("OK");
        // Waits both for the readings to reach the server and for the transfer to finish.
        phone.waitFor(() -> server.readings.containsKey(uid) && netController.netTransferActiveBatch == null);
        assertEquals("B1", server.batches.get(uid).get("batch_name"));
        assertEquals("1234", server.batches.get(uid).get("gagesn"));
        assertTrue(server.readings.get(uid).containsKey("1:0"));
    }

    @Test
    public void copyMenusCloseSpinnerWhenServerIsDown() {
        launch(posiTector());
        server.stop();
        memory("Copy from Network");
        phone.waitFor(() -> MainActivity.netStatus.equals("  !"));
        assertTrue(phone.screen(), phone.top() instanceof NetCopyFromMenuActivity && !phone.screen().contains("== dialog"));
        phone.back();
        // Resets the status so that the second wait is met only by the Copy to Network failure,
        // not by the mark left from the first one.
        MainActivity.netStatus = "";
        memory("Copy to Network");
        phone.waitFor(() -> MainActivity.netStatus.equals("  !"));
        assertTrue(phone.screen(), phone.top() instanceof NetCopyToMenuActivity && !phone.screen().contains("== dialog"));
    }

    @Test
    public void noRequestWithoutGauge() {
        launch();
        syncNow();
        memory("Copy to Network");
        // Waits with a limit of 1000 for any request to reach the server; with no gauge connected
        // none should, and no dialog may be left open.
        phone.waitFor(() -> server.requests > 0, 1000);
        assertEquals(0, server.requests);
        assertTrue(phone.screen(), !phone.screen().contains("== dialog"));
    }
}
