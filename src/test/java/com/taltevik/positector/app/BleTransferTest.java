package com.taltevik.positector.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class BleTransferTest extends AppFixture {

    @Test
    public void posiTectorTransferLandsInDatabaseAndIsAcked() {
        Gauge gauge = posiTector();
        launch(gauge);
        assertEquals("GET_ALL_DATA", gauge.received.get(0));
        assertEquals(Arrays.asList("ACK_RB", "ACK_RB", "ACK_B", "ACK_B_DEL"), gauge.acks);
        assertEquals("Pipe A", MainActivity.database.getBatch(B1).batch_name);
        assertEquals(4321, (int) MainActivity.database.getBatch(B2).gagesn);
        List<reading> b1 = MainActivity.database.getReadings(B1);
        assertEquals(1, b1.size());
        assertEquals("3.2", b1.get(0).value);
        assertEquals(1, MainActivity.database.getReadings(B2).size());
        assertEquals(1, MainActivity.database.queryForInt("SELECT count(*) n FROM deleted WHERE batch_uid='" + B1 + "' AND seq_no=2;", "n"));
    }

    @Test
    public void renameReachesGaugeAndIsAcked() {
        Gauge gauge = posiTector();
        launch(gauge);
        memory("Open");
        phone.tap("Pipe A n=1");
        phone.tap("Batch Note");
        phone.type("annotateBatchNameView", "Pipe C");
        phone.back();
        assertEquals("<rbhead>batch_uid,batch_name</rbhead><rb>" + B1 + ",Pipe C</rb>", gauge.renames.get(gauge.renames.size() - 1));
        assertEquals("true", MainActivity.database.queryForString("SELECT ble_name FROM rb WHERE batch_uid='" + B1 + "';", "ble_name"));
        assertTrue(phone.screen().contains("Pipe C"));
    }

    @Test
    public void recorderLogBecomesOpenedBatch() {
        Gauge gauge = new Gauge("DPMR", "00:11:22:33:44:88");
        gauge.probeType = 69;
        gauge.probeSn = 555;
        gauge.modes[0] = 4;
        gauge.interval = 15;
        gauge.log.add(new float[]{45.5f, 21.5f, 40.5f});
        gauge.log.add(new float[]{47.0f, 20.5f, 42.0f});
        launch(gauge);
        assertEquals(4, connectedDevice.state);
        phone.tap("Menu");
        phone.tap("Start Recording");
        assertEquals(2, gauge.state);
        assertEquals(2, connectedDevice.state);
        batch log = MainActivity.currentBatch;
        assertEquals("DPMR", log.probe_type);
        assertEquals(String.valueOf(gauge.logStart), log.timestamp);
        List<reading> readings = MainActivity.database.getReadings(log.batch_uid);
        assertEquals(14, readings.size());
        assertEquals("21.5", readings.get(0).value.replace(",", "."));
        assertEquals("C", readings.get(0).units);
        assertEquals("45.5", readings.get(1).value);
        assertEquals("40.5", readings.get(2).value);
        assertEquals(String.valueOf(gauge.logStart + 15 * 60), readings.get(7).timestamp);
    }

    @Test
    public void fourteenBytePayloadIsFramedWithEndByte() {
        bleController sender = new bleController();
        List<byte[]> packets = sender.data2packets("INTERVAL:12345".getBytes());
        assertEquals(2, packets.size());
        assertEquals(bleController.end_byte, packets.get(1)[1]);
        connectedDevice.gage_type = "PosiTector";
        bleController receiver = new bleController();
        assertFalse(receiver.receive(packets.get(0)));
        assertTrue(receiver.receive(packets.get(1)));
        assertTrue(receiver.queuesEmpty());
        assertArrayEquals(new byte[]{0x0D, 0x02, 0, 0, 0, 14, 'I', 'N'}, Arrays.copyOf(packets.get(0), 8));
    }

    @Test
    public void nackOfPlainCommandLeavesQueueIntact() {
        connectedDevice.gage_type = "PosiTector";
        bleController controller = new bleController();
        controller.addToQueue("GET_STATE");
        controller.nextPacket();
        for (byte[] packet : controller.data2packets("NACK".getBytes())) controller.receive(packet);
        assertTrue(controller.queuesEmpty());
    }
}
