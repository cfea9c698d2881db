/*
 * Connects to one gauge over BLE, turns its characteristic values into connectedDevice state and
 * each reading notification into rows of the open batch, and shows the batch, the latest reading
 * and optional statistics. A gauge comes from scan() or from a DEVICE_ADDRESS extra. connect()
 * builds a BluetoothLeService; onConnected queues a read of each identifying characteristic, and
 * deviceReady runs once all of them have come back. The static fields are state that other screens
 * read and set, and onResume acts on a mode set elsewhere. In connect_mode 1 a single reading is
 * returned as the activity result and the screen finishes.
 */
package com.taltevik.positector.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The main screen: connects to a gauge, shows the open batch and its readings, runs the cal
 * screens, and holds the state the other screens share.
 *
 * Gauge characteristics (all in service connectedDevice.UUID_SERV) as read here:
 * probe_type [0] index into probe.ProbeType, then the substrate as ASCII; probe_sn, sn (gage_sn),
 * key and lock_key 4-byte little-endian ints; rev ASCII; battery [0] percent; modes and cals_state
 * raw bytes; cal [0] calType, [1] calIndex, [2..21] calOffsets (5 little-endian floats); reading
 * ASCII, the values of one reading separated by '|', each with its decimals; Rx/Tx 20-byte
 * bleController packets.
 */
public class MainActivity extends Activity implements BluetoothLeService.Listener {

    /**
     * Set to the latest MainActivity to be created or resumed; keepAwake casts it to Activity and
     * netError shows its toast with it.
     */
    public static Context context;
    public static Database database;
    public static BluetoothLeService mBluetoothLeService;
    /**
     * Copy of the global key/value table; updateConfig writes both, so reading a key never touches
     * the database.
     */
    public static HashMap<String, String> configDict = new HashMap<>();
    /**
     * Null when no batch is open; readings are then shown but not stored. updateUI_all reloads it
     * from the database on each refresh.
     */
    public static batch currentBatch;
    /**
     * 0 normal, 2 hi/lo limit entry, 3 zero cal, 4 1-pt cal, 5/6 2-pt cal first/second point,
     * 7 new PA2 batch, 8 RTR zero cal, 9 CMMIS cal check.
     */
    public static int mode = 0;
    /**
     * 1 when the open batch has more than one set, which adds the ".s" suffix to the batch name;
     * set by openBatch and cleared by closeBatch.
     */
    public static int batch_mode = 0;
    /**
     * Zero-based; the screen shows currentSet + 1.
     */
    public static int currentSet = 0;
    /**
     * Running statistics over the first value of each reading; reset when a batch is opened or
     * closed, and created at the next reading with modeStats on.
     */
    public static stats currentStats;
    public static String force_units;
    /**
     * Type of the first gauge to become ready; once set, the scan ignores gauges advertising any
     * other of GAUGE_NAMES.
     */
    public static String initialDeviceType = "";

    /**
     * Advertised names the scan accepts; devices with any other name, or none, are ignored.
     */
    static final List<String> GAUGE_NAMES = Arrays.asList("WiEx", "PosiTector", "CMMIS", "DPMR", "ATA");
    static final netController net = new netController();
    /**
     * Suffix for the status line: "  !" after netError, cleared when the next transfer step
     * starts.
     */
    static String netStatus = "";

    /**
     * Replaced on each connect, so no packet state carries over from the previous gauge.
     */
    bleController mBleController = new bleController();
    calController mCalController;
    /**
     * 0 for the normal screen, 1 for a single measurement handed back to the caller; read from the
     * "connect_mode" extra.
     */
    int connectMode;
    /**
     * Non-null while a scan runs; scan() will not start a second one, and stopScan sets it back to
     * null.
     */
    ScanCallback scanCallback;
    String lastReading = "";
    /**
     * Values of the previous reading, used for the DPM trend arrows; null until the first reading
     * arrives.
     */
    String[] previousValues;
    boolean alarm;
    /**
     * Value 0 of each reading, in list order, so that a tapped list position maps back to its
     * seq_no.
     */
    List<reading> shownReadings = new ArrayList<>();
    ToneGenerator tone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        database = new Database(this);
        // Loaded before setContentView and the click handlers, so boolConfig and stringConfig see
        // stored values from the start.
        configDict = database.getGlobalConfig();
        setContentView(R.layout.activity_main);
        keepAwake();

        connectMode = getIntent().getIntExtra("connect_mode", 0);
        if (getIntent().hasExtra("units")) force_units = getIntent().getStringExtra("units");

        findViewById(R.id.mainMenuButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, MenuActivity.class).putExtra("DATA", 0));
            }
        });
        findViewById(R.id.mainProjectsButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, MenuActivity.class).putExtra("DATA", 60));
            }
        });
        findViewById(R.id.mainNoteButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (currentBatch != null) startActivity(new Intent(MainActivity.this, AnnotateBatchActivity.class));
            }
        });
        findViewById(R.id.mainPictureButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (currentBatch != null) startActivity(new Intent(MainActivity.this, AnnotateBatchPictureActivity.class));
            }
        });
        ((ListView) findViewById(R.id.mainReadingList)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (currentBatch == null) return;
                // The drawing screen gets the reading's picture id as batch_uid and seq_no joined
                // by a colon.
                startActivity(new Intent(MainActivity.this, AnnotateDrawingActivity.class)
                        .putExtra("picID", currentBatch.batch_uid + ":" + shownReadings.get(position).seq_no));
            }
        });
        // The cal buttons are wired once here; their panels stay hidden until onResume shows one
        // for mode 3, 4, 5 or 8.
        calButtons();

        String address = getIntent().getStringExtra("DEVICE_ADDRESS");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (address != null && adapter != null) {
            // A passed-in address connects at once; mBluetoothLeService is then set, so onResume
            // does not scan.
            connect(adapter.getRemoteDevice(address), getIntent().getStringExtra("DEVICE_NAME"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        context = this;
        // connect_mode 1 never scans, so it connects only through the DEVICE_ADDRESS extra.
        if (mBluetoothLeService == null && connectMode == 0) scan();
        // WiEx gauges never use the bleController packet exchange, here or in deviceReady.
        if (connectedDevice.connected && !connectedDevice.gage_type.equals("WiEx")) mBleController.nextTx();
        // Acts on a mode set before returning here: 2 and 7 open their dialog, which resets mode
        // to 0; 3 and 8 get the zero panel and 4 and 5 the point panel, each with a new
        // calController.
        switch (mode) {
            case 2:
                hiloDialog();
                break;
            case 3:
            case 8:
                mCalController = new calController();
                View zero = findViewById(R.id.calZeroView);
                zero.setVisibility(View.VISIBLE);
                if (mode == 8) mCalController.rtr_zero_initUI(zero);
                else mCalController.zero_initUI(zero);
                break;
            case 4:
            case 5:
                mCalController = new calController();
                findViewById(R.id.calPointView).setVisibility(View.VISIBLE);
                mCalController.point_initUI(findViewById(R.id.calPointView));
                break;
            case 7:
                pa2Dialog();
                break;
        }
        updateUI_all();
    }

    @Override
    protected void onDestroy() {
        stopScan();
        // Leaving a single-measurement screen without a reading still releases the gauge.
        if (connectMode == 1 && mBluetoothLeService != null) finishMeasuring();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back on a cal panel works like its Cancel button; back in cal check (9) returns to
        // normal mode and stays on this screen.
        if (mode == 3 || mode == 8 || mode == 4 || mode == 5 || mode == 6) {
            mCalController.reset();
            leaveCal();
        } else if (mode == 9) {
            mode = 0;
            updateUI_all();
        } else {
            super.onBackPressed();
        }
    }

    // ---------------------------------------------------------------- connection

    void scan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        // Nothing happens without an adapter or scanner, or while a scan is already running.
        if (scanner == null || scanCallback != null) return;
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                String name = result.getDevice().getName();
                // scanCallback is checked because results can still arrive after stopScan has
                // cleared it.
                if (scanCallback == null || name == null || !GAUGE_NAMES.contains(name)) return;
                // Once a gauge type has connected, later scans pick up only that type.
                if (!initialDeviceType.equals("") && !initialDeviceType.equals(name)) return;
                // The scan stops before connecting, so only the first matching result connects.
                stopScan();
                connect(result.getDevice(), name);
            }
        };
        scanner.startScan(scanCallback);
    }

    void stopScan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (scanCallback != null && adapter != null && adapter.getBluetoothLeScanner() != null) {
            adapter.getBluetoothLeScanner().stopScan(scanCallback);
        }
        scanCallback = null;
    }

    void connect(BluetoothDevice device, String name) {
        // The old link is closed first; its later onDisconnected is ignored because
        // mBluetoothLeService no longer refers to it.
        if (mBluetoothLeService != null) mBluetoothLeService.disconnect();
        connectedDevice.disconnect();
        // The given name wins; without one the device's own name is used, which becomes the text
        // "null" when the device has none.
        connectedDevice.gage_type = name != null ? name : "" + device.getName();
        mBleController = new bleController();
        mBluetoothLeService = new BluetoothLeService(this, device, this);
    }

    @Override
    public void onConnected() {
        // All reads go into the service queue, which runs them one at a time; each value reaches
        // onCharacteristic before the whenDone marker below runs.
        for (String uuid : new String[]{connectedDevice.UUID_probe_type, connectedDevice.UUID_probe_sn, connectedDevice.UUID_sn,
                connectedDevice.UUID_key, connectedDevice.UUID_rev, connectedDevice.UUID_battery, connectedDevice.UUID_modes,
                connectedDevice.UUID_cals_state, connectedDevice.UUID_cal, connectedDevice.UUID_lock_key}) {
            mBluetoothLeService.readCharacteristic(uuid);
        }
        mBluetoothLeService.enableNotification(connectedDevice.UUID_reading);
        mBluetoothLeService.enableNotification(connectedDevice.UUID_Rx);
        // deviceReady waits until every read and both notification setups have completed.
        mBluetoothLeService.whenDone(new Runnable() {
            public void run() {
                deviceReady();
            }
        });
    }

    void deviceReady() {
        connectedDevice.connected = true;
        if (initialDeviceType.equals("")) initialDeviceType = connectedDevice.gage_type;
        // A WiEx with probe type 0 cannot serve a single measurement, so the caller gets
        // RESULT_CANCELED.
        if (connectMode == 1 && connectedDevice.gage_type.equals("WiEx") && connectedDevice.probe_type == 0) {
            Toast.makeText(this, getString(R.string.probe_not_supported), Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finishMeasuring();
            return;
        }
        // Whether this gauge serial is already in the probe table decides below between fetching
        // only new data and fetching all data.
        boolean known = DatabaseUtils.longForQuery(database.dbHelper.getReadableDatabase(), "SELECT count(*) FROM probe WHERE gage_sn=?;",
                new String[]{String.valueOf(connectedDevice.gage_sn)}) > 0;
        String uid = database.insertProbe();
        // When insertProbe returns the uid of an existing batch, that batch opens in its last set.
        if (uid != null && database.batchExists(uid)) openBatch(uid, -1);
        // CMMIS and DPMR gauges are asked only for their state; other non-WiEx gauges are asked
        // for data and then sent each renamed batch.
        if (connectedDevice.gage_type.equals("CMMIS") || connectedDevice.gage_type.equals("DPMR")) {
            mBleController.addToQueue("GET_STATE");
        } else if (!connectedDevice.gage_type.equals("WiEx")) {
            mBleController.addToQueue(known ? "GET_NEW_DATA" : "GET_ALL_DATA");
            for (String rename : database.updatedBatchNames(connectedDevice.gage_sn)) mBleController.addToQueue(rename);
        }
        if (!connectedDevice.gage_type.equals("WiEx")) mBleController.nextTx();
        updateUI_all();
    }

    @Override
    public void onDisconnected(BluetoothLeService service) {
        // Ignores the drop of a link this screen has already replaced or released.
        if (service != mBluetoothLeService) return;
        connectedDevice.disconnect();
        mBluetoothLeService = null;
        updateUI_all();
    }

    @Override
    public void onWritten(String uuid) {
        // Each completed Tx write sends the next queued packet while transmission is on.
        if (uuid.equals(connectedDevice.UUID_Tx) && mBleController.txON) mBleController.nextTx();
    }

    /**
     * Reads the first 4 bytes as a little-endian int; {0x39, 0x30, 0, 0} gives 12345. A shorter
     * value gives its first byte unsigned, and an empty one gives 0.
     */
    static int leInt(byte[] v) {
        return v.length < 4 ? (v.length > 0 ? v[0] & 0xFF : 0) : ByteBuffer.wrap(v, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    @Override
    public void onCharacteristic(String uuid, byte[] v) {
        switch (uuid) {
            case connectedDevice.UUID_probe_type:
                // The first byte is read unsigned (0 to 255); the remaining bytes decode as text
                // in the platform charset.
                connectedDevice.probe_type = v[0] & 0xFF;
                connectedDevice.substrate = new String(v, 1, v.length - 1);
                break;
            case connectedDevice.UUID_probe_sn:
                connectedDevice.probe_sn = leInt(v);
                break;
            case connectedDevice.UUID_sn:
                connectedDevice.gage_sn = leInt(v);
                break;
            case connectedDevice.UUID_key:
                connectedDevice.key = leInt(v);
                break;
            case connectedDevice.UUID_lock_key:
                connectedDevice.lockkey = leInt(v);
                // Any non-zero lock key counts as locked.
                connectedDevice.locked = connectedDevice.lockkey != 0;
                break;
            case connectedDevice.UUID_rev:
                connectedDevice.firmware = new String(v);
                break;
            case connectedDevice.UUID_battery:
                connectedDevice.battery = v[0] & 0xFF;
                break;
            case connectedDevice.UUID_modes:
                connectedDevice.modes = v;
                break;
            case connectedDevice.UUID_cals_state:
                // The active slot (3) is the current cal; its contents come with the cal characteristic.
                connectedDevice.cals = v;
                connectedDevice.calIndex = 0;
                // calIndex becomes the 1-based position of the last slot holding 3, or 0 if none
                // does; {1, 3, 0} gives 2. The cal read queued next replaces it with the gauge's
                // own calIndex.
                for (int i = 0; i < v.length; i++) if (v[i] == 3) connectedDevice.calIndex = i + 1;
                if (mBluetoothLeService != null) mBluetoothLeService.readCharacteristic(connectedDevice.UUID_cal);
                break;
            case connectedDevice.UUID_cal:
                connectedDevice.calType = v[0];
                connectedDevice.calIndex = v[1];
                // Bytes 2 to 21 are kept raw, 20 bytes holding the five offsets.
                connectedDevice.calOffsets = Arrays.copyOfRange(v, 2, 22);
                break;
            case connectedDevice.UUID_reading:
                onReading(new String(v).trim());
                break;
            case connectedDevice.UUID_Rx:
                // When receive returns true, the next packet is sent.
                if (mBleController.receive(v)) mBleController.nextTx();
                break;
        }
        // Every value refreshes the status line, including values that change nothing shown.
        updateStatus();
    }

    // ---------------------------------------------------------------- readings

    void onReading(String text) {
        String[] values = text.split("\\|");
        // DPM values: Ta, Ts, RH, Td, Ts-Td, Tw. Trend marks each value that rose or fell since the last reading.
        boolean dpm = connectedDevice.probe().prefType(6).equals("dpm");
        // Trend needs a previous reading; the first reading after start shows no arrows.
        boolean trend = dpm && boolConfig("modeDPMTrend:" + connectedDevice.probe_sn) && previousValues != null;
        lastReading = "";
        for (int i = 0; i < values.length; i++) {
            // Compares each value with the one at the same index last time; 20.5 followed by 21.0
            // adds an up arrow, and an equal value adds none.
            float change = trend ? Float.valueOf(values[i]) - Float.valueOf(previousValues[i]) : 0;
            lastReading += (i > 0 ? "  " : "") + values[i] + (change > 0 ? "\u2191" : change < 0 ? "\u2193" : "");
        }
        lastReading += " " + connectedDevice.displayUnits();
        previousValues = values;
        // A single measurement is handed back and never stored.
        if (connectMode == 1) {
            measured(values);
            return;
        }
        // Point-cal modes pass only the first value to calController; nothing is stored.
        if (mode == 4 || mode == 5 || mode == 6) {
            mCalController.point_reading(Float.valueOf(values[0]), decimals(values[0]));
            return;
        }
        reading first = null;
        // All values of one reading share one seq_no, and the batch counter moves on once per
        // reading; with no batch the seq_no is 0.
        int seq = currentBatch == null ? 0 : currentBatch.nextSeqNo++;
        // An RTR reading's attr is "tape/value name", the tape as the Tape Grade dialog numbers it.
        int tape = connectedDevice.tapetype();
        // Tape 1 gives "XC/H", tape 2 "C/H" and any other tape "/H"; a probe that is not RTR gets
        // an empty attr.
        String attr = connectedDevice.probe().prefType(6).equals("rtr") ? (tape == 1 ? "XC" : tape == 2 ? "C" : "") + "/H" : "";
        for (int i = 0; i < values.length; i++) {
            // Each value gets its own row, with value_no i; DPM value 2 (RH) is stored in "%", and
            // every other value in the database units.
            reading r = new reading(currentBatch == null ? "" : currentBatch.batch_uid, seq, values[i], decimals(values[i]),
                    dpm && i == 2 ? "%" : connectedDevice.databaseUnits(), util.now(), i, currentSet, attr, "", "");
            r.ignored = "false";
            r.picture = "";
            r.rpic1 = "";
            r.rpic2 = "";
            r.location = "";
            r.pic_sync = "false";
            if (i == 0) first = r;
            // Cal check (mode 9) and a missing batch still show the reading but store nothing.
            if (currentBatch != null && mode != 9) database.insertReading(r);
        }
        // Statistics use only the first value of each reading.
        if (boolConfig("modeStats:" + connectedDevice.probe_sn)) {
            if (currentStats == null) currentStats = new stats();
            currentStats.addReading(first);
        }
        float value = Float.valueOf(values[0]);
        // The hi/lo alarm needs the switch, an open batch and hiloOn; with limits 2 to 5, a value
        // of 5.5 alarms. The DPM alarm fires when value 4 (Ts-Td) drops below 3, or below 5.4 when
        // the units are F, the same 3-degree Celsius spread.
        alarm = boolConfig("modeHilo:" + connectedDevice.probe_sn) && currentBatch != null && currentBatch.hiloOn
                && (value < currentBatch.hiloLow || value > currentBatch.hiloHigh)
                || dpm && boolConfig("modeDPMAlarm:" + connectedDevice.probe_sn)
                && Float.valueOf(values[4]) < (connectedDevice.databaseUnits().equals("F") ? 5.4f : 3f);
        // A 100 ms beep at volume 80; the generator is created at the first beep and kept.
        if (boolConfig("sound")) {
            if (tone == null) tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 100);
        }
        // Only stored readings start a sync.
        if (currentBatch != null && mode != 9) autoSync();
        updateUI_all();
    }

    static int decimals(String value) {
        // Counts the digits after the point: "12.30" gives 2 and "7" gives 0.
        return value.contains(".") ? value.length() - value.indexOf('.') - 1 : 0;
    }

    /** connect_mode 1: hands the first reading (Ta, Ts, RH, ...) back to the hole screen. */
    void measured(String[] values) {
        Intent data = new Intent();
        // Any units other than F are reported as C.
        data.putExtra("units", connectedDevice.databaseUnits().equals("F") ? "F" : "C");
        data.putExtra("ta", values[0]);
        // rh is value 2 of the reading; values shorter than three entries would throw here.
        data.putExtra("rh", values[2]);
        data.putExtra("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        setResult(RESULT_OK, data);
        finishMeasuring();
    }

    /** connect_mode 1 ends: the probe is let go before the screen below resumes and scans again. */
    void finishMeasuring() {
        // mBluetoothLeService is set to null right after the disconnect is queued, so the later
        // onDisconnected is ignored.
        if (mBluetoothLeService != null) mBluetoothLeService.disconnect();
        mBluetoothLeService = null;
        connectedDevice.disconnect();
        finish();
    }

    // ---------------------------------------------------------------- screen

    void updateStatus() {
        // Shows gauge, probe, battery and units only after deviceReady; a battery of -1 or lower
        // is left out.
        String device = connectedDevice.connected
                ? (connectedDevice.gage_type.equals("WiEx") ? "SmartLink" : connectedDevice.gage_type) + " S/N " + connectedDevice.gage_sn
                + "  " + getString(R.string.probe) + ": " + connectedDevice.probe().probename() + " S/N " + connectedDevice.probe_sn
                + (connectedDevice.battery > -1 ? "  " + connectedDevice.battery + "%" : "") + "  " + connectedDevice.displayUnits()
                : getString(R.string.noSmartLink);
        ((TextView) findViewById(R.id.mainDeviceText)).setText(device + (netController.netTransferActiveBatch != null ? "  \u21c5" : netStatus));
    }

    public void updateUI_all() {
        updateStatus();
        // Reloaded so that changes made by dialogs and other screens show here.
        if (currentBatch != null) currentBatch = database.getBatch(currentBatch.batch_uid);
        ((TextView) findViewById(R.id.mainBatchText)).setText(currentBatch == null ? "" :
                currentBatch.batch_name + (batch_mode == 1 ? " .s" + (currentSet + 1) : ""));
        TextView readingView = findViewById(R.id.mainReadingText);
        readingView.setText(mode == 9 ? "Cal Check\n" + lastReading : lastReading);
        // Red while the last reading is in alarm, black otherwise.
        readingView.setTextColor(alarm ? 0xFFD00000 : 0xFF000000);
        ((TextView) findViewById(R.id.mainStatsText)).setText(currentStats == null || !boolConfig("modeStats:" + connectedDevice.probe_sn) ? "" :
                "n = " + currentStats.getCount() + "  x\u0305 = " + currentStats.getMean() + "  min = " + currentStats.getMin()
                        + "  max = " + currentStats.getMax() + "  \u03c3 = " + currentStats.getStdev());

        List<String> rows = new ArrayList<>();
        shownReadings = new ArrayList<>();
        if (currentBatch != null) {
            for (reading r : database.getReadings(currentBatch.batch_uid)) {
                // Value 0 starts a list row and the later values of the same reading are appended
                // to it, so getReadings must return value 0 before the other values of each
                // reading.
                if (r.value_no == 0) {
                    shownReadings.add(r);
                    // Set 0, seq 4 shows as "1.4".
                    rows.add((r.set_no + 1) + "." + r.seq_no + "   " + r.valueAndUnits());
                } else {
                    rows.set(rows.size() - 1, rows.get(rows.size() - 1) + "  |  " + r.valueAndUnits());
                }
            }
        }
        ((ListView) findViewById(R.id.mainReadingList)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }

    public void bleRefresh() {
        updateUI_all();
    }

    /** A transfer step starts: "!" goes; the sign shows while a transfer is under way, checked again after this step. */
    public void netTraffic() {
        // A new step clears the error mark; the posted check runs after the current UI message,
        // once this step has had its chance to finish or fail.
        netStatus = "";
        updateStatus();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                updateStatus();
            }
        });
    }

    public void netError() {
        netStatus = "  !";
        updateStatus();
        Toast.makeText(context, "Network error", Toast.LENGTH_SHORT).show();
    }

    public static void keepAwake() {
        ((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // ---------------------------------------------------------------- config

    /** A switch that was never set is on, as in pdfGenerator; the database seeds those that start off. */
    public static boolean boolConfig(String key) {
        // A missing key is on; a stored value is on only when it is exactly "true", so "false" and
        // "1" are both off.
        return !configDict.containsKey(key) || "true".equals(configDict.get(key));
    }

    public static int intConfig(String key) {
        try {
            // A missing or non-numeric value gives 12.
            return Integer.valueOf(configDict.get(key));
        } catch (Exception e) {
            return 12;
        }
    }

    public static String stringConfig(String key) {
        String value = configDict.get(key);
        return value == null ? "" : value;
    }

    public static void updateConfig(String key, String value) {
        // REPLACE inserts or overwrites the key; the in-memory map follows the database write.
        database.dbHelper.getWritableDatabase().execSQL("REPLACE INTO global (KEY,VALUE) VALUES (?,?);", new Object[]{key, value});
        configDict.put(key, value);
    }

    // ---------------------------------------------------------------- batches and sync

    public static void openBatch(String uid, int set) {
        // A set of -1 or lower picks the last set, getBatchMaxSet minus 1 and at least 0;
        // statistics start fresh for each batch.
        currentBatch = database.getBatch(uid);
        database.openBatch(uid);
        batch_mode = database.getBatchSetCount(uid) > 1 ? 1 : 0;
        currentSet = set >= 0 ? set : Math.max(0, database.getBatchMaxSet(uid) - 1);
        currentStats = null;
    }

    public static void closeBatch() {
        currentBatch = null;
        // An empty uid is passed to record that no batch is open.
        database.openBatch("");
        batch_mode = 0;
        currentSet = 0;
        currentStats = null;
    }

    public static void autoSync() {
        if (boolConfig("autoSync")) syncNow("");
    }

    public static void syncNow(String uid) {
        // One transfer runs at a time; a uid requested during a transfer is queued once, and a
        // duplicate request is dropped. If initNetController fails, nothing starts.
        if (netController.netTransferActiveBatch == null) {
            if (!net.initNetController()) return;
            netController.netTransferActiveBatch = uid;
            net.syncStep1(uid);
        } else if (!netController.netTransferQueue.contains(uid)) {
            netController.netTransferQueue.add(uid);
        }
    }

    // ---------------------------------------------------------------- dialogs: hi/lo and PA2

    EditText field(LinearLayout layout, String hint) {
        EditText e = new EditText(this);
        e.setHint(hint);
        // Signed decimal numbers, for both limits and the PA2 fields.
        e.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        layout.addView(e);
        return e;
    }

    void hiloDialog() {
        // mode goes back to 0 first, so a later onResume does not open the dialog again, even
        // after a cancel.
        mode = 0;
        if (currentBatch == null) return;
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText low = field(layout, "Lo");
        final EditText high = field(layout, "Hi");
        new AlertDialog.Builder(this).setTitle(getString(R.string.hiloAlarmLimit)).setView(layout)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Any existing HL_MIN and HL_MAX tags are removed and new ones are
                        // inserted before </BD>; a definition without </BD> is replaced by one
                        // holding only the limits. net_sync is set so the change is uploaded.
                        String defn = currentBatch.batch_defn.replaceAll("<HL_MIN>[^<]*</HL_MIN>|<HL_MAX>[^<]*</HL_MAX>", "");
                        String tags = "<HL_MIN>" + number(low) + "</HL_MIN><HL_MAX>" + number(high) + "</HL_MAX>";
                        defn = defn.contains("</BD>") ? defn.replace("</BD>", tags + "</BD>") : "<BD>" + tags + "</BD>";
                        database.dbHelper.getWritableDatabase().execSQL("UPDATE rb SET batch_defn=?,net_sync='true' WHERE batch_uid=?;",
                                new Object[]{defn, currentBatch.batch_uid});
                        autoSync();
                        updateUI_all();
                    }
                }).setNegativeButton(getString(R.string.cancel), null).show();
    }

    static String number(EditText e) {
        String s = e.getText().toString().trim();
        // An empty field gives "0"; anything else goes through Float, so "5" is stored as "5.0".
        return s.equals("") ? "0" : String.valueOf(Float.valueOf(s));
    }

    void pa2Dialog() {
        mode = 0;
        final String[] tags = {"PA2MIN", "PA2MAX", "PA2READ", "PA2SPOTS", "PA2PMIN", "PA2PMAX"};
        final String[] hints = {"Min", "Max", "Readings per spot", "Spots", "% Min", "% Max"};
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText[] fields = new EditText[tags.length];
        for (int i = 0; i < tags.length; i++) fields[i] = field(layout, "PA2 " + hints[i]);
        new AlertDialog.Builder(this).setTitle(getString(R.string.newPa2)).setView(layout)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        batch b = new batch(true);
                        b.batch_defn = "<BD>";
                        // An empty field gets no tag: xmlParser reads a missing key as 0 (PA2MAX 0 is no
                        // maximum, no PA2MIN no PA2 check), where an empty tag would not parse as a number.
                        for (int i = 0; i < tags.length; i++) {
                            String value = fields[i].getText().toString().trim();
                            if (!value.isEmpty()) b.batch_defn += "<" + tags[i] + ">" + value + "</" + tags[i] + ">";
                        }
                        b.batch_defn += "</BD>";
                        database.insertBatch(b);
                        autoSync();
                        // The new batch opens at set 0 after it has been stored and a sync
                        // started.
                        openBatch(b.batch_uid, 0);
                        updateUI_all();
                    }
                }).setNegativeButton(getString(R.string.cancel), null).show();
    }

    // ---------------------------------------------------------------- calibration

    void calButtons() {
        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
                int id = v.getId();
                // One listener serves all nine buttons; the two Cancel buttons fall through to the
                // last branch.
                if (id == R.id.calZeroPlus) mCalController.zero_plus();
                else if (id == R.id.calZeroMinus) mCalController.zero_minus();
                else if (id == R.id.calPointPlus) mCalController.point_plus();
                else if (id == R.id.calPointMinus) mCalController.point_minus();
                else if (id == R.id.calPointClear) mCalController.clear();
                else if (id == R.id.calZeroOk) leaveCal();
                else if (id == R.id.calPointNext) {
                    // The mode is saved before next() runs; only the first point of a two-point
                    // cal (mode 5) keeps the panel open for the second point.
                    int point = mode;
                    mCalController.next();
                    if (point != 5) leaveCal();
                } else {
                    mCalController.reset();
                    leaveCal();
                }
            }
        };
        // These views exist in the activity layout, so the calls are made even while the panels
        // are hidden.
        for (int id : new int[]{R.id.calZeroPlus, R.id.calZeroMinus, R.id.calZeroOk, R.id.calZeroCancel, R.id.calPointPlus,
                R.id.calPointMinus, R.id.calPointClear, R.id.calPointNext, R.id.calPointCancel}) {
            findViewById(id).setOnClickListener(listener);
        }
    }

    /** Back to the normal screen after a cal was sent or cancelled, and the cal state read again. */
    void leaveCal() {
        mode = 0;
        findViewById(R.id.calZeroView).setVisibility(View.GONE);
        findViewById(R.id.calPointView).setVisibility(View.GONE);
        // Reading cals_state also queues a fresh read of cal through onCharacteristic, so the new
        // cal shows.
        if (mBluetoothLeService != null) mBluetoothLeService.readCharacteristic(connectedDevice.UUID_cals_state);
        updateUI_all();
    }
}
