/*
 * Stand-in for a gauge on Robolectric's Bluetooth shadows: a SmartLink ("WiEx") with its probe, a
 * PosiTector, or a CMMIS/DPMR recorder. It advertises under the name and address it is given,
 * accepts the app's GATT connection, answers reads, applies writes and sends what a run or test
 * hands it. All characteristics are in service 5347aac0-fb94-11e2-a8e4-f23c91aec05e:
 *   aac1 probe type   [0] index into probe.ProbeType, then the substrate as ASCII
 *   aac2 probe S/N, aacd gauge S/N, aace key, aacc lock key: 4-byte little-endian ints
 *   aacf firmware     ASCII
 *   aac5 battery      [0] percent
 *   aac7 reading      ASCII, the values of one reading separated by '|' (notified)
 *   aac8 modes        raw bytes: [0] units, [1] nLock, [2] fast, [3] scan, [4] hires, [5] tape, [6] linearize
 *   aac9 reset        write 1: back to factory state
 *   aaca cals state   20 slots: 0 free, 1 inactive, 3 active; writing 4 resets a slot's cal
 *   aacb cal ops      [0]=0,[1]=n zero cal over n readings, all 0 aborts; [0]=1/2 point cal with
 *                     start/target pairs as little-endian floats at 4, 8, 12, 16
 *   aad0 cal          [0] cal type, [1] active slot (1-based, 0 none), then 5 little-endian floats:
 *                     offset, start1, target1, start2, target2
 *   aad2 Tx / aad3 Rx 20-byte packets framed as bleController frames them (PosiTector, CMMIS, DPMR)
 * Over Tx/Rx a PosiTector answers GET_NEW_DATA/GET_ALL_DATA with the messages handed to transfer(),
 * one at a time, each after the app's ack of the one before (NACK resends it); it answers a batch
 * rename with ACK_RB. A CMMIS/DPMR answers GET_STATE with its state byte (4 ready, 2 recording,
 * 3 stopped with data), takes GO:<epoch>, STOP and INTERVAL:<minutes> (answering ACK), and answers
 * GET_READINGS with its log: start time and interval in minutes as big-endian ints, 4 spare bytes,
 * then 12 bytes a record: RH, temperature and a third value as little-endian floats.
 * Advertisement: manufacturer data of company MapViewActivity.ADVERT_ID, laid out as
 * MapViewActivity decodes it (serial, probe type, lock key, and RH/Ta/time for a 0x44 probe).
 */
package com.taltevik.positector.app;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Gauge {
    static final String BASE = "-fb94-11e2-a8e4-f23c91aec05e";

    public final String name;
    public final String address;
    public int probeType, probeSn, gageSn, key, lockKey, battery = 80;
    public String firmware = "1.0", substrate = "Fe";
    public byte[] modes = new byte[8];
    public byte[] cals = new byte[20];
    public int calType = 3, calIndex = 0;
    public float[] calOffsets = new float[5];
    int[] slotType = new int[20];
    float[][] slotOffsets = new float[20][5];
    int typeBeforeZero;
    /** Every cal_ops write, in order. */
    public final List<byte[]> calOps = new ArrayList<>();
    /** Every whole message the app sent over Tx. */
    public final List<String> received = new ArrayList<>();
    /** Advertised values of a 0x44 probe; advertRh null means it advertises no reading. */
    public Float advertRh, advertTa;
    public long advertTime;
    public boolean connected;
    /** PosiTector: the messages still to send, and the acks the app sent back. */
    public final List<String> transfer = new ArrayList<>();
    public final List<String> acks = new ArrayList<>();
    /** Batch renames the app pushed, as sent. */
    public final List<String> renames = new ArrayList<>();
    /** CMMIS/DPMR recorder state, and its log: start time, interval (minutes), {RH, Ta, third value} records. */
    public int state = 4, interval = 5;
    public long logStart;
    public final List<float[]> log = new ArrayList<>();
    String lastSent;
    ByteArrayOutputStream incoming;
    int incomingLength;
    boolean awaitingEnd;

    BluetoothDevice device;
    BluetoothGatt gatt;
    BluetoothGattCallback app;
    BluetoothGattService service;

    public Gauge(String name, String address) {
        this.name = name;
        this.address = address;
    }

    /** A SmartLink with a probe of the given ProbeType index, showing units index units. */
    public static Gauge smartLink(String address, int probeType, int units, int gageSn, int probeSn) {
        Gauge g = new Gauge("WiEx", address);
        g.probeType = probeType;
        g.modes[0] = (byte) units;
        g.modes[5] = 1; // tape grade X-Coarse (RTR probes)
        g.gageSn = gageSn;
        g.probeSn = probeSn;
        g.key = 1000 + gageSn;
        return g;
    }

    static String uuid(String shortId) {
        return "5347" + shortId + BASE;
    }

    static byte[] le(int v) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array();
    }

    public Gauge advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        ScanResult result = scanResult();
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(1, result);
        }
        return this;
    }

    ScanResult scanResult() {
        ByteBuffer data = ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN);
        data.putInt(probeSn).put((byte) probeType).putInt(lockKey);
        int length = 9;
        if (advertRh != null) {
            data.putFloat(advertRh).putFloat(advertTa).putInt((int) advertTime);
            length = 21;
        }
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(length + 3);
        record.write(0xFF);
        record.write(MapViewActivity.ADVERT_ID & 0xFF);
        record.write(MapViewActivity.ADVERT_ID >> 8);
        record.write(data.array(), 0, length);
        return new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), -50, System.nanoTime());
    }

    // ------------------------------------------------------------ the GATT side

    void accept(BluetoothGatt g) {
        gatt = g;
        ShadowBluetoothGatt shadow = shadowOf(g);
        service = new BluetoothGattService(UUID.fromString(uuid("aac0")), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String id : new String[]{"aac1", "aac2", "aac3", "aac4", "aac5", "aac6", "aac7", "aac8", "aac9", "aaca", "aacb",
                "aacc", "aacd", "aace", "aacf", "aad0", "aad1", "aad2", "aad3"}) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid(id)),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            c.addDescriptor(new BluetoothGattDescriptor(BluetoothLeService.CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            c.setValue(new byte[1]);
            service.addCharacteristic(c);
            shadow.allowCharacteristicNotification(c);
        }
        shadow.addDiscoverableService(service);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        refresh();
        connected = true;
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(address));
    }

    BluetoothGattCharacteristic characteristic(String id) {
        return service.getCharacteristic(UUID.fromString(uuid(id)));
    }

    /** Puts the gauge's state into the readable characteristics. */
    void refresh() {
        ByteBuffer p = ByteBuffer.allocate(1 + substrate.length());
        p.put((byte) probeType).put(substrate.getBytes());
        characteristic("aac1").setValue(p.array());
        characteristic("aac2").setValue(le(probeSn));
        characteristic("aacd").setValue(le(gageSn));
        characteristic("aace").setValue(le(key));
        characteristic("aacc").setValue(le(lockKey));
        characteristic("aacf").setValue(firmware.getBytes());
        characteristic("aac5").setValue(new byte[]{(byte) battery});
        characteristic("aac8").setValue(modes.clone());
        characteristic("aaca").setValue(cals.clone());
        ByteBuffer cal = ByteBuffer.allocate(22).order(ByteOrder.LITTLE_ENDIAN);
        cal.put((byte) calType).put((byte) calIndex);
        for (float f : calOffsets) cal.putFloat(f);
        characteristic("aad0").setValue(cal.array());
    }

    /** The gauge's end of one connection: sees the app's writes before the app hears of them. */
    class Link extends BluetoothGattCallback {
        /** This connection's own callback, as each BluetoothGatt has its own on a phone. */
        final BluetoothGattCallback app = Gauge.this.app;

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            written(c.getUuid().toString().substring(4, 8), c.getValue().clone());
            refresh();
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            app.onCharacteristicChanged(g, c);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }
    }

    void written(String id, byte[] v) {
        switch (id) {
            case "aac8":
                modes = v;
                break;
            case "aacc":
                lockKey = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN).getInt();
                break;
            case "aac9":
                if (v[0] == 1) factoryReset();
                break;
            case "aaca":
                writeCals(v);
                break;
            case "aacb":
                calOps.add(v);
                calOp(v);
                break;
            case "aad2":
                packet(v);
                break;
        }
    }

    /** Collects the app's Tx packets: 0x0D, then 0x02 and a big-endian length, the payload, 0x03. */
    void packet(byte[] p) {
        if (p[0] != 0x0D) return;
        int from = 1;
        if (incoming == null) {
            if (p[1] != 0x02) return;
            incomingLength = ByteBuffer.wrap(p, 2, 4).getInt();
            incoming = new ByteArrayOutputStream();
            from = 6;
        }
        for (int i = from; i < 20; i++) {
            if (incoming.size() < incomingLength) {
                incoming.write(p[i]);
            } else {
                boolean ended = p[i] == 0x03;
                String message = new String(incoming.toByteArray());
                incoming = null;
                if (ended) message(message);
                return;
            }
        }
    }

    void message(String m) {
        received.add(m);
        if (m.equals("GET_NEW_DATA") || m.equals("GET_ALL_DATA")) {
            sendNextTransfer();
        } else if (m.startsWith("ACK_")) {
            acks.add(m);
            sendNextTransfer();
        } else if (m.equals("NACK")) {
            if (lastSent != null) send(lastSent.getBytes());
        } else if (m.startsWith("<rbhead>")) {
            renames.add(m);
            send("ACK_RB".getBytes());
        } else if (m.equals("GET_STATE")) {
            send(new byte[]{(byte) state});
        } else if (m.startsWith("GO:")) {
            logStart = Long.parseLong(m.substring(3));
            state = 2;
            send("ACK".getBytes());
        } else if (m.equals("STOP")) {
            state = 3;
            send("ACK".getBytes());
        } else if (m.startsWith("INTERVAL:")) {
            interval = Integer.parseInt(m.substring(9));
            send("ACK".getBytes());
        } else if (m.equals("GET_READINGS")) {
            ByteBuffer out = ByteBuffer.allocate(12 + 12 * log.size());
            out.putInt((int) logStart).putInt(interval).putInt(0);
            out.order(ByteOrder.LITTLE_ENDIAN);
            for (float[] record : log) out.putFloat(record[0]).putFloat(record[1]).putFloat(record[2]);
            send(out.array());
        }
    }

    void sendNextTransfer() {
        if (transfer.isEmpty()) return;
        lastSent = transfer.remove(0);
        send(lastSent.getBytes());
    }

    /** Frames a message as the app's bleController expects it and notifies it on Rx, packet by packet. */
    void send(byte[] payload) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(0x02);
        stream.writeBytes(ByteBuffer.allocate(4).putInt(payload.length).array());
        stream.writeBytes(payload);
        stream.write(0x03);
        byte[] all = stream.toByteArray();
        for (int at = 0; at < all.length; at += 19) {
            byte[] packet = new byte[20];
            packet[0] = 0x0D;
            System.arraycopy(all, at, packet, 1, Math.min(19, all.length - at));
            notify("aad3", packet);
        }
    }

    void factoryReset() {
        modes = new byte[]{modes[0], 0, 0, 0, 0, 0, 0, 0};
        cals = new byte[20];
        slotType = new int[20];
        slotOffsets = new float[20][5];
        calType = 3;
        calIndex = 0;
        calOffsets = new float[5];
        lockKey = 0;
    }

    void writeCals(byte[] v) {
        calIndex = 0;
        for (int i = 0; i < 20; i++) {
            if (v[i] == 0 || v[i] == 4) {
                slotType[i] = 3;
                slotOffsets[i] = new float[5];
            }
            cals[i] = v[i] == 4 ? (byte) (cals[i] == 3 ? 3 : 1) : v[i];
            if (cals[i] == 3) calIndex = i + 1;
        }
        calType = calIndex > 0 ? slotType[calIndex - 1] : 3;
        calOffsets = calIndex > 0 ? slotOffsets[calIndex - 1].clone() : new float[5];
    }

    void calOp(byte[] v) {
        ByteBuffer f = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN);
        boolean zeroed = calType == 5 || calType == 8 || calType == 9;
        if (v[0] == 0) {
            boolean abort = true;
            for (byte b : v) abort &= b == 0;
            if (abort) {
                calType = typeBeforeZero;
            } else if (calType != 5) {
                typeBeforeZero = calType;
                calType = 5;
            }
        } else if (v[0] == 1) {
            calType = zeroed ? 8 : 6;
            calOffsets = new float[]{f.getFloat(8) - f.getFloat(4), f.getFloat(4), f.getFloat(8), 0, 0};
        } else {
            calType = zeroed ? 9 : 7;
            calOffsets = new float[]{0, f.getFloat(4), f.getFloat(8), f.getFloat(12), f.getFloat(16)};
        }
        if (calIndex > 0) {
            slotType[calIndex - 1] = calType;
            slotOffsets[calIndex - 1] = calOffsets.clone();
        }
    }

    // ------------------------------------------------------------ what the gauge sends

    void notify(String id, byte[] value) {
        BluetoothGattCharacteristic c = characteristic(id);
        c.setValue(value);
        app.onCharacteristicChanged(gatt, c);
    }

    /** Sends one reading: its values, in value_no order, as the gauge shows them. */
    public void reading(String... values) {
        notify("aac7", String.join("|", values).getBytes());
    }
}
