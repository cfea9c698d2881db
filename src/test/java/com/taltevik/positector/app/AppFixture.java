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

    /** The text of the PDF the app last offered to a viewer or sender. */
    String offeredPdfText() throws Exception {
        Intent offered = phone.offered.get(phone.offered.size() - 1);
        android.net.Uri uri = offered.getData() != null ? offered.getData() : (android.net.Uri) offered.getParcelableExtra(Intent.EXTRA_STREAM);
        java.io.File file = new java.io.File(main.getExternalFilesDir(null), uri.getLastPathSegment());
        com.itextpdf.text.pdf.PdfReader reader = new com.itextpdf.text.pdf.PdfReader(file.getPath());
        StringBuilder text = new StringBuilder();
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            text.append(com.itextpdf.text.pdf.parser.PdfTextExtractor.getTextFromPage(reader, page)).append('\n');
        }
        reader.close();
        return text.toString();
    }

    Gauge thicknessGauge() {
        return Gauge.smartLink("00:11:22:33:44:55", FNS, 0, 1234, 5678);
    }
}
