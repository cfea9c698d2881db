/*
 * Tests the SmartLink path from connection to stored and displayed readings. Each test launches
 * the app against a Gauge object, pushes readings with send(gauge, values...), and drives menus
 * and dialogs through phone. It then checks the result in up to three places: connectedDevice
 * fields, rows in MainActivity.database, and the text or colour of main-screen views. Several
 * tests read shared static app state, such as MainActivity.currentBatch, and set config keys that
 * end in the probe serial 5678, which the thickness gauge reports on connect.
 */
package com.taltevik.positector.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;

import java.util.List;

public class SmartLinkTest extends AppFixture {

    @Test
    public void connectingFillsDeviceAndInfoMenu() {
        launch(thicknessGauge());
        assertTrue(connectedDevice.connected);
        assertEquals("WiEx", connectedDevice.gage_type);
        assertEquals(1234, connectedDevice.gage_sn);
        assertEquals(5678, connectedDevice.probe_sn);
        assertEquals("FNS", connectedDevice.probe().probename());
        assertEquals("Fe", connectedDevice.substrate);
        assertEquals(80, connectedDevice.battery);
        // The count must be exactly 1, so a second probe row for the same gage and probe serial
        // pair fails the test.
        assertEquals(1, MainActivity.database.queryForInt("SELECT count(*) n FROM probe WHERE gage_sn=1234 AND probe_sn=5678;", "n"));
        // Before any Change Units tap the device line shows mils; changeUnitsSendsToggledModes
        // expects microns after one tap.
        assertTrue(((TextView) main.findViewById(R.id.mainDeviceText)).getText().toString().contains("mils"));

        phone.tap("Menu");
        phone.tap("Setup");
        phone.tap("Info");
        String screen = phone.screen();
        // The screen text is the failure message, so it shows what was on screen when any of the
        // five substrings is missing.
        assertTrue(screen, screen.contains("S/N: 1234") && screen.contains("Key: 2234") && screen.contains("Rev: 1.0")
                && screen.contains("S/N: 5678") && screen.contains("Version: 1.0"));
    }

    @Test
    public void readingsGoIntoOpenBatchWithDigitsAndSet() {
        Gauge gauge = thicknessGauge();
        launch(gauge);
        memory("New Batch");
        send(gauge, "12.34");
        // After two New Sub-Batch presses, the next reading is expected in set 1, while the first
        // reading stays in set 0.
        for (int press = 0; press < 2; press++) {
            memory("New Sub-Batch");
        }
        send(gauge, "7.5");
        List<reading> stored = MainActivity.database.getReadings(MainActivity.currentBatch.batch_uid);
        assertEquals(2, stored.size());
        // "12.34" must be stored with significant 2 and "7.5" with 1, matching the digits after
        // the point.
        assertEquals(2, (int) stored.get(0).significant);
        assertEquals(0, (int) stored.get(0).set_no);
        assertEquals(1, (int) stored.get(1).significant);
        assertEquals(1, (int) stored.get(1).set_no);
        assertEquals("mils", stored.get(1).units);
        // This matches the exact spacing of the main-screen line, so a change to its field layout
        // breaks the assertion.
        assertTrue(phone.screen().contains("2.2   7.5 mils"));
    }

    @Test
    public void statisticsShowCountMeanMinMax() {
        Gauge gauge = thicknessGauge();
        launch(gauge);
        // Stats mode is turned on before any reading is sent, so all three readings are counted.
        MainActivity.updateConfig("modeStats:5678", "true");
        for (String v : new String[]{"2.0", "4.0", "6.0"}) send(gauge, v);
        String stats = ((TextView) main.findViewById(R.id.mainStatsText)).getText().toString();
        // Mean of 2.0, 4.0 and 6.0 is 12.0 / 3 = 4.0; the label is x followed by a combining
        // overline.
        assertTrue(stats, stats.contains("n = 3") && stats.contains("x\u0305 = 4.0") && stats.contains("min = 2.0") && stats.contains("max = 6.0"));
        phone.tap("Menu");
        phone.tap("Statistics");
        phone.tap("Clear");
        // Clear must leave the stats text empty, not show n = 0.
        assertEquals("", ((TextView) main.findViewById(R.id.mainStatsText)).getText().toString());
    }

    @Test
    public void readingPastHiloLimitIsFlagged() {
        Gauge gauge = thicknessGauge();
        launch(gauge);
        memory("New Batch");
        MainActivity.updateConfig("modeHilo:5678", "true");
        phone.tap("Menu");
        phone.tap("Statistics");
        phone.tap("Hi/Lo Alarm Limit");
        // Dialog fields are addressed by index; the 5 typed into field 1 is expected in the batch
        // definition as HL_MAX 5.0.
        phone.type("0", "3");
        phone.type("1", "5");
        phone.answer("OK");
        assertTrue(MainActivity.currentBatch.batch_defn.contains("<HL_MAX>5.0</HL_MAX>"));
        TextView shown = main.findViewById(R.id.mainReadingText);
        send(gauge, "5.5");
        // 5.5 is above the 5.0 limit, so the reading turns opaque red (ARGB 0xFFD00000); 4.0 is
        // below it and turns back to opaque black.
        assertEquals(0xFFD00000, shown.getCurrentTextColor());
        send(gauge, "4.0");
        assertEquals(0xFF000000, shown.getCurrentTextColor());
    }

    @Test
    public void dpmReadingBelowDewPointMarginAlarmsAndRisingValuesShowTrend() {
        Gauge gauge = Gauge.smartLink("00:11:22:33:44:66", DPM, 4, 77, 88);
        launch(gauge);
        TextView shown = main.findViewById(R.id.mainReadingText);
        send(gauge, "21.5", "12.0", "60.0", "9.5", "2.5", "15.0");
        assertEquals(0xFFD00000, shown.getCurrentTextColor());
        send(gauge, "22.0", "19.0", "60.0", "9.1", "9.9", "14.0");
        assertEquals(0xFF000000, shown.getCurrentTextColor());
        // Arrows compare each value with the same position in the previous reading: 21.5 to 22.0
        // is up, 60.0 to 60.0 gets no arrow, 9.5 to 9.1 is down.
        assertEquals("22.0\u2191  19.0\u2191  60.0  9.1\u2193  9.9\u2191  14.0\u2193 \u00b0C", shown.getText().toString());
        phone.tap("Menu");
        phone.tap("Setup");
        phone.tap("Change Units");
        // These values are the °F forms of the earlier ones (22.0 °C × 9/5 + 32 = 71.6, 19.0 gives
        // 66.2, 14.0 gives 57.2), and they must raise the alarm again.
        send(gauge, "71.6", "66.2", "60.0", "61.0", "5.2", "57.2");
        assertEquals(0xFFD00000, shown.getCurrentTextColor());
    }

    @Test
    public void changeUnitsSendsToggledModes() {
        Gauge gauge = thicknessGauge();
        launch(gauge);
        phone.tap("Menu");
        phone.tap("Setup");
        phone.tap("Change Units");
        // The gauge's own modes[0] must read 1 afterwards, so the unit change has to reach the
        // gauge, not only the app.
        assertEquals(1, gauge.modes[0]);
        assertEquals("microns", connectedDevice.databaseUnits());
        assertTrue(((TextView) main.findViewById(R.id.mainDeviceText)).getText().toString().contains("microns"));
    }

    @Test
    public void lockThenUnlock() {
        Gauge gauge = thicknessGauge();
        launch(gauge);
        phone.tap("Menu");
        phone.tap("Setup");
        phone.tap("SmartLink Lock");
        // Locking must put the same nonzero key on the gauge and in the probe table; the second
        // tap must reset the gauge key to 0.
        assertNotEquals(0, gauge.lockKey);
        assertEquals(gauge.lockKey, MainActivity.database.queryForInt("SELECT lock_key FROM probe WHERE gage_sn=1234;", "lock_key"));
        assertTrue(connectedDevice.locked);
        // Back leaves the Setup screen, so the next taps start at Setup rather than Menu.
        phone.back();
        phone.tap("Setup");
        phone.tap("SmartLink Lock");
        assertEquals(0, gauge.lockKey);
        assertFalse(connectedDevice.locked);
    }

    @Test
    public void holeMeasurementReturnsRhTaUnits() {
        Gauge gauge = Gauge.smartLink("00:11:22:33:44:66", DPM, 4, 77, 88);
        gauge.advertise();
        // With connect_mode 1, MainActivity stays open until the first reading arrives and then
        // finishes with a result.
        Intent intent = new Intent().putExtra("DEVICE_NAME", "WiEx").putExtra("DEVICE_ADDRESS", gauge.address).putExtra("connect_mode", 1);
        MainActivity measuring = phone.start(MainActivity.class, intent);
        assertFalse(measuring.isFinishing());
        send(gauge, "21.5", "19.0", "45.2", "9.1", "9.9", "14.0");
        assertTrue(measuring.isFinishing());
        assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(measuring).getResultCode());
        Intent result = org.robolectric.Shadows.shadowOf(measuring).getResultIntent();
        // The result extras are taken by position from the reading: the third value 45.2 becomes
        // rh, the first value 21.5 becomes ta, and units is "C".
        assertEquals("45.2", result.getStringExtra("rh"));
        assertEquals("21.5", result.getStringExtra("ta"));
        assertEquals("C", result.getStringExtra("units"));
    }
}
