/*
 * Drives the calibration screens through the simulated phone against a simulated thickness gauge.
 * It then checks the calibration operations the gauge recorded in calOps, along with
 * MainActivity.mode and connectedDevice's calType afterwards. Each test launches the gauge,
 * reaches a menu entry with calMenu, reads the newest operation with lastCalOp and decodes its
 * float fields with floatAt.
 */
package com.taltevik.positector.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CalibrationTest extends AppFixture {

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own gauge with
     * its own calOps list.
     */
    Gauge gauge = thicknessGauge();

    /**
     * The taps must run in this order, since each one acts on the screen the tap before it opened.
     */
    void calMenu(String item) {
        phone.tap("Menu");
        phone.tap("Cal Settings");
        phone.tap(item);
    }

    /**
     * Reads the 4-byte float starting at byte offset at, in little-endian order; the tests use
     * offsets 4, 8 and 12 of an operation.
     */
    static float floatAt(byte[] b, int at) {
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getFloat(at);
    }

    /**
     * Throws IndexOutOfBoundsException if the gauge has recorded no operation yet.
     */
    byte[] lastCalOp() {
        return gauge.calOps.get(gauge.calOps.size() - 1);
    }

    @Test
    public void zeroCalSendsCountSetByButtons() {
        launch(gauge);
        calMenu("Zero Cal");
        assertEquals(View.VISIBLE, main.findViewById(R.id.calZeroView).getVisibility());
        // Opening Zero Cal already sends an operation, with a count of 1 in byte 1.
        assertEquals(1, lastCalOp()[1]);
        phone.tap("+");
        phone.tap("+");
        phone.tap("-");
        phone.tap("+");
        // The count goes 1, 2, 3, 2, 3 over the four taps, so both the screen and byte 1 of the
        // newest operation show 3.
        assertTrue(phone.screen().contains("x = 3"));
        assertEquals(3, lastCalOp()[1]);
        phone.tap("OK");
        assertEquals(View.GONE, main.findViewById(R.id.calZeroView).getVisibility());
        assertEquals(0, MainActivity.mode);
        assertEquals(5, connectedDevice.calType);
    }

    @Test
    public void onePointCalSendsAverageAndAdjustedAverage() {
        launch(gauge);
        calMenu("1 Pt Cal");
        for (String v : new String[]{"10.0", "10.2", "9.8"}) send(gauge, v);
        // Readings taken for the calibration are not stored under the empty batch uid.
        assertTrue(MainActivity.database.getReadings("").isEmpty());
        phone.tap("+");
        phone.tap("+");
        phone.tap("OK");
        // The readings average (10.0 + 10.2 + 9.8) / 3 = 10.0 at offset 4, and the two + taps
        // raise the adjusted value to 10.2 at offset 8, so the offset kept is 10.2 - 10.0 = 0.2.
        byte[] op = lastCalOp();
        assertEquals(1, op[0]);
        assertEquals(10.0f, floatAt(op, 4), 0.001f);
        assertEquals(10.2f, floatAt(op, 8), 0.001f);
        assertEquals(0, MainActivity.mode);
        assertEquals(6, connectedDevice.calType);
        assertEquals(0.2f, connectedDevice.getCalOffset(), 0.001f);
    }

    @Test
    public void twoPointCalSendsOnlyAfterBothPoints() {
        launch(gauge);
        calMenu("2 Pt Cal");
        send(gauge, "5.0");
        send(gauge, "5.2");
        // The first OK only moves to mode 6 for the second point; the unchanged calOps size shows
        // nothing was sent yet.
        int ops = gauge.calOps.size();
        phone.tap("OK");
        assertEquals(6, MainActivity.mode);
        assertEquals(ops, gauge.calOps.size());
        assertTrue(phone.screen().contains(main.getString(R.string.twoPtStringMessage1b)));
        send(gauge, "20.0");
        phone.tap("OK");
        // The first point is the average of 5.0 and 5.2, which is 5.1, at offset 4; the second
        // point, 20.0, goes at offset 12.
        byte[] op = lastCalOp();
        assertEquals(2, op[0]);
        assertEquals(5.1f, floatAt(op, 4), 0.001f);
        assertEquals(20.0f, floatAt(op, 12), 0.001f);
        assertEquals(0, MainActivity.mode);
        assertEquals(7, connectedDevice.calType);
    }

    @Test
    public void calLockBlocksCalLaunchers() {
        launch(gauge);
        phone.tap("Menu");
        phone.tap("Cal Settings");
        phone.tap("Lock Current Cal");
        assertTrue(MainActivity.boolConfig("calLock"));
        // With the lock on, neither 1 Pt Cal nor Zero Cal may send an operation, so the count
        // taken here must still hold at the end.
        int ops = gauge.calOps.size();
        phone.tap("1 Pt Cal");
        assertTrue(phone.screen().contains(main.getString(R.string.calLockedText)));
        phone.answer("OK");
        assertEquals(0, MainActivity.mode);
        phone.tap("Menu");
        phone.tap("Cal Settings");
        phone.tap("Zero Cal");
        phone.answer("OK");
        assertEquals(0, MainActivity.mode);
        assertEquals(ops, gauge.calOps.size());
    }

    @Test
    public void userCalsAreCreatedOpenedAndDeleted() {
        launch(gauge);
        calMenu("Cal Memory");
        phone.tap("New");
        phone.tap("New");
        // After two New taps, the gauge holds 1 and 3 in its first two cals slots and index 2 is
        // current; opening Cal 1 swaps those two slots.
        assertEquals(1, gauge.cals[0]);
        assertEquals(3, gauge.cals[1]);
        assertEquals(2, connectedDevice.calIndex);
        phone.tap("Open");
        assertTrue(phone.screen().contains("Cal 1\n  Cal 2\n"));
        phone.tap("Cal 1");
        assertEquals(3, gauge.cals[0]);
        assertEquals(1, gauge.cals[1]);
        calMenu("Cal Memory");
        phone.tap("Delete");
        // Only Cal 2 is offered for deletion, and deleting it empties the second slot and falls
        // back to index 1.
        assertTrue(phone.screen().contains("  Cal 2\n") && !phone.screen().contains("  Cal 1\n"));
        phone.tap("Cal 2");
        assertEquals(0, gauge.cals[1]);
        assertEquals(1, connectedDevice.calIndex);
    }

    @Test
    public void resetCurrentCalWithoutActiveCalDoesNotThrow() {
        launch(gauge);
        calMenu("Reset Current Cal");
        phone.answer("OK");
        // Reset with no user cal selected ends with calIndex 0 and calType 3, rather than
        // throwing.
        assertEquals(0, connectedDevice.calIndex);
        assertEquals(3, connectedDevice.calType);
    }
}
