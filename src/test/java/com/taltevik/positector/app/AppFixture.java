package com.taltevik.positector.app;

import android.content.Intent;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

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
        MainActivity.initialDeviceType = "";
        MainActivity.mBluetoothLeService = null;
        MainActivity.netStatus = "";
        netController.netTransferActiveBatch = null;
        netController.netTransferQueue.clear();
        MapViewActivity.availableDevices = new ArrayList<>();
        connectedDevice.disconnect();
        // Auto Sync starts on; a test syncs only when it asks, with its own server (CloudTest).
        MainActivity.database = new Database(org.robolectric.RuntimeEnvironment.getApplication());
        MainActivity.updateConfig("autoSync", "false");
        // FileProvider keeps its roots in a static cache, and each test has its own files dir.
        org.robolectric.util.ReflectionHelpers.setStaticField(android.support.v4.content.FileProvider.class, "sCache", new java.util.HashMap<>());
    }

    /** Advertises the gauges, then launches the app, which connects to the first it finds. */
    MainActivity launch(Gauge... gauges) {
        for (Gauge g : gauges) g.advertise();
        main = phone.start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        return main;
    }

    /** Opens Menu > Memory and taps the item. */
    void memory(String item) {
        phone.tap("Menu");
        phone.tap("Memory");
        phone.tap(item);
    }

    /** The gauge sends a reading and the app takes it in. */
    void send(Gauge gauge, String... values) {
        gauge.reading(values);
        phone.settle();
    }

    /** The text of the PDF the app last offered to a viewer or sender. */
    String offeredPdfText() throws Exception {
        java.io.File file = phone.offeredFile(phone.offered.get(phone.offered.size() - 1));
        com.itextpdf.text.pdf.PdfReader reader = new com.itextpdf.text.pdf.PdfReader(file.getPath());
        StringBuilder text = new StringBuilder();
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            text.append(com.itextpdf.text.pdf.parser.PdfTextExtractor.getTextFromPage(reader, page)).append('\n');
        }
        reader.close();
        return text.toString();
    }

    static final String B1 = "B00001_0004321_20240101_120000", B2 = "B00002_0004321_20240102_120000";

    /** A PosiTector that transfers two batches with readings, then deletes reading 2 of B1. */
    Gauge posiTector() {
        Gauge g = new Gauge("PosiTector", "00:11:22:33:44:77");
        g.gageSn = 4321;
        g.transfer.addAll(Arrays.asList(
                "<rbhead>\nbatch_uid,batch_name,timestamp,probe_type,probe_sn,vpr\n</rbhead>\n<rb>\n" + B1 + ",Pipe A,1704110400,FNS,99,1\n</rb>",
                "<rb>\n" + B2 + ",Pipe B,1704196800,FNS,99,1\n</rb>",
                "<bhead>\nbatch_uid,seq_no,value_no,set_no,value,significant,units,timestamp\n</bhead>\n<b>\n"
                        + B1 + ",1,0,0,3.2,1,mils,1704110500\n" + B1 + ",2,0,0,3.4,1,mils,1704110600\n" + B2 + ",1,0,0,5.0,1,mils,1704196900\n</b>",
                "<b_delhead>\nbatch_uid,seq_no\n</b_delhead>\n<b_del>\n" + B1 + ",2\n</b_del>"));
        return g;
    }

    Gauge thicknessGauge() {
        return Gauge.smartLink("00:11:22:33:44:55", FNS, 0, 1234, 5678);
    }
}
