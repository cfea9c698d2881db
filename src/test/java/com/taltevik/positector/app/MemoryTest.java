/*
 * Exercises batch memory against a simulated thickness gauge: creating, closing and reopening
 * batches and their sub-batch sets, PA2 batches with their definition and report, and deletion.
 * Readings sent with send are stored in the database under MainActivity.currentBatch. The tests
 * read them back through MainActivity.database.
 */
package com.taltevik.positector.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

public class MemoryTest extends AppFixture {

    Gauge gauge = thicknessGauge();

    @Test
    public void newBatchIsOpenedAndTakesReadings() {
        launch(gauge);
        memory("New Batch");
        batch opened = MainActivity.currentBatch;
        assertEquals("B1", opened.batch_name);
        // New Batch also records the new batch in the probe table row for gauge serial 1234.
        assertEquals(opened.batch_uid, MainActivity.database.queryForString("SELECT batch_uid FROM probe WHERE gage_sn=1234;", "batch_uid"));
        send(gauge, "3.1");
        send(gauge, "3.3");
        List<reading> stored = MainActivity.database.getReadings(opened.batch_uid);
        assertEquals(2, stored.size());
        assertEquals(1, (int) stored.get(0).seq_no);
        assertEquals(2, (int) stored.get(1).seq_no);
        memory("Close");
        assertNull(MainActivity.currentBatch);
        // With no batch open, the reading is not stored, so the count stays at 2.
        send(gauge, "3.5");
        assertEquals(2, MainActivity.database.getReadings(opened.batch_uid).size());
    }

    @Test
    public void subBatchesGetSetsThatCanBeReopened() {
        launch(gauge);
        memory("New Batch");
        String uid = MainActivity.currentBatch.batch_uid;
        send(gauge, "1.0");
        memory("New Sub-Batch");
        assertEquals(1, MainActivity.batch_mode);
        send(gauge, "1.1");
        memory("New Sub-Batch");
        send(gauge, "2.0");
        memory("Close");

        memory("Open");
        phone.tap("B1 n=3");
        String sets = phone.screen();
        // The reading taken before the first sub-batch joins s1, so 1.0 and 1.1 give B1.s1 n=2,
        // and 2.0 gives B1.s2 n=1.
        assertTrue(sets, sets.contains("B1.s1 n=2") && sets.contains("B1.s2 n=1"));
        phone.tap("B1.s1 n=2");
        assertEquals(uid, MainActivity.currentBatch.batch_uid);
        assertEquals(0, MainActivity.currentSet);
        assertEquals(1, MainActivity.batch_mode);
        send(gauge, "1.2");
        List<reading> stored = MainActivity.database.getReadings(uid);
        assertEquals(4, stored.size());
        // Set s1 is set_no 0; index 2 holds the new 1.2 in that set with seq_no 4, so sequence
        // numbers continue after the batch's three earlier readings instead of restarting within
        // the set.
        assertEquals(0, (int) stored.get(2).set_no);
        assertEquals(4, (int) stored.get(2).seq_no);
    }

    /** Makes a PA2 batch from the dialog's six fields, takes three readings and returns its definition. */
    String pa2Batch(String... values) {
        memory("New PA2");
        // Fields are typed by the ids "0" to "5" in order, so the values must follow the dialog's
        // order, which the definition tags show as PA2MIN, PA2MAX, PA2READ, PA2SPOTS, PA2PMIN and
        // PA2PMAX.
        for (int i = 0; i < values.length; i++) phone.type("" + i, values[i]);
        phone.answer("OK");
        // Three readings make the n=3 row that report looks for.
        for (String v : new String[]{"4.0", "4.2", "4.4"}) send(gauge, v);
        return MainActivity.currentBatch.batch_defn;
    }

    String report() throws Exception {
        memory("Batch Report");
        // The row label is the batch name plus its reading count, so this matches only while the
        // batch holds exactly three readings.
        phone.tap(MainActivity.currentBatch.batch_name + " n=3");
        phone.tap("Generate Selected");
        return offeredPdfText();
    }

    @Test
    public void pa2BatchStoresDefinitionAndReportPrintsIt() throws Exception {
        launch(gauge);
        assertEquals("<BD><PA2MIN>2.0</PA2MIN><PA2MAX>6.0</PA2MAX><PA2READ>3</PA2READ><PA2SPOTS>5</PA2SPOTS><PA2PMIN>80</PA2PMIN><PA2PMAX>120</PA2PMAX></BD>",
                pa2Batch("2.0", "6.0", "3", "5", "80", "120"));
        assertEquals(0, MainActivity.mode);
        String pdf = report();
        assertTrue(pdf, pdf.contains("PA2 Parameters") && pdf.contains("PA2 Min:") && pdf.contains("120"));
    }

    @Test
    public void pa2FieldLeftEmptyGetsNoTagAndReportIsMade() throws Exception {
        launch(gauge);
        // The empty fifth value leaves out the PA2PMIN tag rather than writing an empty one, and
        // the report is still built.
        assertEquals("<BD><PA2MIN>2.0</PA2MIN><PA2MAX>6.0</PA2MAX><PA2READ>3</PA2READ><PA2SPOTS>5</PA2SPOTS><PA2PMAX>120</PA2PMAX></BD>",
                pa2Batch("2.0", "6.0", "3", "5", "", "120"));
        String pdf = report();
        assertTrue(pdf, pdf.contains("PA2 Parameters") && pdf.contains("PA2 % Max:"));
    }

    @Test
    public void deleteSelectedRemovesCheckedAndClosesOpenOnlyIfDeleted() {
        launch(gauge);
        memory("New Batch");
        send(gauge, "1.0");
        memory("New Batch");
        send(gauge, "2.0");
        memory("New Batch");
        // B1 and B2 hold one reading each, and B3, left open, holds none.
        String open = MainActivity.currentBatch.batch_uid;

        memory("Delete");
        phone.tap("B1 n=1");
        phone.tap("Delete Selected");
        phone.answer("OK");
        assertFalse(MainActivity.database.batchExists(MainActivity.database.queryForString("SELECT batch_uid FROM rb WHERE batch_name='B1';", "batch_uid")));
        assertEquals(2, MainActivity.database.queryForInt("SELECT count(*) n FROM rb;", "n"));
        // Deleting another batch leaves the open one open.
        assertNotNull(MainActivity.currentBatch);

        phone.back();
        phone.back();
        memory("Delete");
        phone.tap("B3 n=0");
        phone.tap("Delete Selected");
        phone.answer("OK");
        assertFalse(MainActivity.database.batchExists(open));
        // Deleting the open B3 closes it and leaves only B2 in rb.
        assertNull(MainActivity.currentBatch);
        assertEquals(1, MainActivity.database.queryForInt("SELECT count(*) n FROM rb;", "n"));
    }
}
