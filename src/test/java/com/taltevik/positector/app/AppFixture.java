package com.taltevik.positector.app;

import android.content.Intent;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** Starts each test from a clean app: the statics the screens share are put back as at launch. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppFixture {
    static final int FNS = 7, DPM = 25;

    Phone phone = new Phone();
    MainActivity main;

    @Before
    public void resetApp() {
        MainActivity.currentBatch = null;
        MainActivity.mode = 0;
        MainActivity.batch_mode = 0;
        MainActivity.currentSet = 0;
        MainActivity.currentStats = null;
        MainActivity.force_units = null;
        MainActivity.initalDeviceType = "";
        MainActivity.mBluetoothLeService = null;
        MainActivity.netStatus = "";
        netController.netTransferActiveBatch = null;
        netController.netTransferQueue.clear();
        MapViewActivity.availableDevices = new ArrayList<>();
        connectedDevice.disconnect();
    }

    /** Advertises the gauges, then launches the app, which connects to the first it finds. */
    MainActivity launch(Gauge... gauges) {
        for (Gauge g : gauges) g.advertise();
        main = phone.start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        return main;
    }

    /** The gauge sends a reading and the app takes it in. */
    void send(Gauge gauge, String... values) {
        gauge.reading(values);
        phone.settle();
    }

    Gauge thicknessGauge() {
        return Gauge.smartLink("00:11:22:33:44:55", FNS, 0, 1234, 5678);
    }
}
