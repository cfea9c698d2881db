/*
 * Holds one gauge's GATT link and lets callers queue characteristic writes, reads and notification
 * changes, plus marker callbacks, in call order. next() takes ops off the queue until one is
 * accepted, then sets busy; that op's completion callback posts done(), which clears busy and
 * calls next() again. Values and completions are posted through the main-looper handler, so the
 * callbacks change queue and busy only on the UI thread. A disconnect empties the queue and hands
 * the listener this service, so a caller can ignore a link it has already replaced.
 */
package com.taltevik.positector.app;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The GATT connection to one gauge. Android allows one outstanding GATT operation, so writes,
 * reads and notification changes are queued and issued one at a time. Every callback is handed to
 * the listener on the UI thread.
 */
public class BluetoothLeService {

    public interface Listener {
        void onConnected();
        void onDisconnected(BluetoothLeService service);
        void onCharacteristic(String uuid, byte[] value);
        void onWritten(String uuid);
    }

    /**
     * Every characteristic an op names is looked up in this one service.
     */
    static final UUID UUID_SERV = UUID.fromString(connectedDevice.UUID_SERV);
    /**
     * The standard Client Characteristic Configuration descriptor; writing it switches
     * notifications or indications on or off at the gauge.
     */
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * MARK never goes to the gauge; it only holds a Runnable in the queue. NOTIFY and INDICATE
     * take the same path in next().
     */
    private static final int WRITE = 0, READ = 1, NOTIFY = 2, INDICATE = 3, MARK = 4;

    /**
     * One queued step: value is the characteristic bytes for WRITE or the descriptor bytes for
     * NOTIFY and INDICATE; mark is set only for MARK.
     */
    private static class Op {
        int type;
        String uuid;
        byte[] value;
        Runnable mark;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Op> queue = new ArrayList<>();
    private final Listener listener;
    private BluetoothGatt gatt;
    /**
     * True from the moment an op is accepted until its completion callback's done() runs; while
     * true, next() starts nothing.
     */
    private boolean busy;

    public BluetoothLeService(Context context, BluetoothDevice device, Listener listener) {
        this.listener = listener;
        // autoConnect is false, so this is a direct connect attempt; the callback below drives
        // everything after it.
        gatt = device.connectGatt(context, false, callback);
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        // Work is posted so listener calls and queue changes happen on the UI thread. A connect
        // only starts service discovery; the listener hears of it in onServicesDiscovered.
        @Override
        public void onConnectionStateChange(final BluetoothGatt g, int status, final int newState) {
            handler.post(new Runnable() {
                public void run() {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        g.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // Pending ops, including markers, are dropped and busy is cleared; gatt
                        // itself is kept.
                        queue.clear();
                        busy = false;
                        listener.onDisconnected(BluetoothLeService.this);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(new Runnable() {
                public void run() {
                    // Only after discovery can next() find the service and its characteristics.
                    listener.onConnected();
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // deliver posts the value before done posts the queue step, so the listener sees the
            // read result before the next op starts.
            deliver(c, c.getValue());
            done();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            // Notifications are not queued ops, so they deliver without calling done().
            deliver(c, c.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, final BluetoothGattCharacteristic c, int status) {
            handler.post(new Runnable() {
                public void run() {
                    listener.onWritten(c.getUuid().toString());
                }
            });
            done();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            // Completes a NOTIFY or INDICATE op, which ends with the descriptor write.
            done();
        }
    };

    private void deliver(BluetoothGattCharacteristic c, byte[] value) {
        final String uuid = c.getUuid().toString();
        // The value is copied because the characteristic object is reused by later ops. A null
        // value becomes an empty array.
        final byte[] copy = value == null ? new byte[0] : value.clone();
        handler.post(new Runnable() {
            public void run() {
                listener.onCharacteristic(uuid, copy);
            }
        });
    }

    /**
     * Posted so busy and next() change only on the UI thread, in order after any deliveries posted
     * before.
     */
    private void done() {
        handler.post(new Runnable() {
            public void run() {
                busy = false;
                next();
            }
        });
    }

    private void add(int type, String uuid, byte[] value) {
        Op op = new Op();
        op.type = type;
        op.uuid = uuid;
        op.value = value;
        queue.add(op);
        next();
    }

    public void writeCharacteristic(String uuid, byte... value) {
        // The copy keeps later changes to the caller's array from reaching the queued write.
        add(WRITE, uuid, value.clone());
    }

    public void readCharacteristic(String uuid) {
        add(READ, uuid, null);
    }

    public void setCharacteristicNotification(String uuid, boolean enable) {
        // Enabling asks for indications and disabling writes the disable value; the type only
        // labels the op, since next() decides by the value.
        add(enable ? INDICATE : NOTIFY, uuid, enable ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
    }

    /** Notifications (rather than indications) for the characteristics that stream data. */
    public void enableNotification(String uuid) {
        add(NOTIFY, uuid, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    /** Runs r on the UI thread once every operation queued before it has completed. */
    public void whenDone(Runnable r) {
        Op op = new Op();
        op.type = MARK;
        op.mark = r;
        queue.add(op);
        next();
    }

    /** Disconnects once the operations queued before have gone out (a reset is written just before). */
    public void disconnect() {
        // Queued as a marker, so the link closes only after every earlier op has completed.
        whenDone(new Runnable() {
            public void run() {
                if (gatt != null) {
                    gatt.disconnect();
                    gatt.close();
                    gatt = null;
                }
            }
        });
    }

    private void next() {
        // Stops when an op has started, the queue is empty, or gatt is null; after disconnect()
        // ops stay queued and never run.
        while (!busy && !queue.isEmpty() && gatt != null) {
            Op op = queue.remove(0);
            if (op.type == MARK) {
                // Reaching a marker means every earlier op has completed. Posting runs it after
                // the current UI message, not inside next().
                handler.post(op.mark);
                continue;
            }
            BluetoothGattService service = gatt.getService(UUID_SERV);
            BluetoothGattCharacteristic c = service == null ? null : service.getCharacteristic(UUID.fromString(op.uuid));
            // An op whose service or characteristic is not found is dropped without a callback.
            if (c == null) continue;
            boolean started;
            if (op.type == WRITE) {
                c.setValue(op.value);
                started = gatt.writeCharacteristic(c);
            } else if (op.type == READ) {
                started = gatt.readCharacteristic(c);
            } else {
                // The enable flag is set only when the value is not that same disable constant
                // array.
                gatt.setCharacteristicNotification(c, op.value != BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                BluetoothGattDescriptor d = c.getDescriptor(CCCD);
                // Starting needs the descriptor to exist, setValue to succeed and writeDescriptor
                // to be accepted; a false at any step means not started.
                started = d != null && d.setValue(op.value) && gatt.writeDescriptor(d);
            }
            // An op that fails to start is dropped and the loop moves on to the next one.
            busy = started;
        }
    }
}
