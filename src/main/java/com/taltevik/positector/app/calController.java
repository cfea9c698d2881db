/*
 * Holds the state of a gauge calibration run and sends it to the gauge over BLE. Zero steps keep a
 * count that is shown and sent in byte 1 of a 20-byte write; point steps accumulate readings into
 * sum and count, let the user shift the average by an offset and show the result with the widest
 * digit count seen. next() stores average and average+offset in a slot pair chosen by
 * MainActivity.mode: in mode 5 it moves to mode 6 and clears for a second point, and in any other
 * mode it sends all four values. Views update only when their layout is currently found in
 * MainActivity.
 */
package com.taltevik.positector.app;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class calController {

    /**
     * Number of zero readings requested; the count cast to a byte keeps only the low 8 bits, so
     * 256 is sent as 0.
     */
    int  zeroCount = 1;
    float sum = 0;
    int count = 0;
    float offset = 0;
    int digits = 0;
    /**
     * Slots 0 and 1 hold the first point's average and adjusted value, slots 2 and 3 the second
     * point's.
     */
    float calValues[] = new float[4];

    calController(){

    }

    /**
     * Does nothing when the zero view is not in the current layout.
     */
    public void zero_updateUI(){
        View cV = ((MainActivity) MainActivity.context).findViewById(R.id.calZeroView);
        if(cV!=null) zero_initUI(cV);
    }

    public void zero_initUI(View cV){
        ((TextView) cV.findViewById(R.id.calZeroCount)).setText("x = " + zeroCount);
    }

    public void rtr_zero_initUI(View cV){
        cV.findViewById(R.id.calZeroCount).setVisibility(View.GONE);
        cV.findViewById(R.id.calZeroText).setVisibility(View.INVISIBLE);
        cV.findViewById(R.id.calZeroImage).setVisibility(View.VISIBLE);
        ((ImageView)cV.findViewById(R.id.calZeroImage)).setImageResource(R.drawable.rtr_zero_down);
    }

    /**
     * Only byte 1 of the 20-byte write is set, carrying the new count; every other byte stays
     * zero.
     */
    public void zero_plus(){
        zeroCount++;
        zero_updateUI();
        byte[] buffer = new byte[20];
        buffer[1] = (byte) zeroCount;
        if(MainActivity.mBluetoothLeService != null) MainActivity.mBluetoothLeService.writeCharacteristic(connectedDevice.UUID_cal_ops,buffer);
    }

    public void zero_minus(){
        zeroCount--;
        zero_updateUI();
        byte[] buffer = new byte[20];
        buffer[1] = (byte) zeroCount;
        if(MainActivity.mBluetoothLeService != null) MainActivity.mBluetoothLeService.writeCharacteristic(connectedDevice.UUID_cal_ops,buffer);
    }

    public void point_updateUI(){
        View cV = ((MainActivity) MainActivity.context).findViewById(R.id.calPointView);
        if(cV!=null) point_initUI(cV);
    }

    /**
     * Starts a new point; digits is kept, so the display precision stays at the widest seen so
     * far.
     */
    public void clear(){
        sum=0;
        count=0;
        offset=0;
        point_updateUI();
    }

    /**
     * Sends 20 zero bytes to the calibration characteristic.
     */
    public void reset(){
        byte[] buffer = new byte[20];
        if(MainActivity.mBluetoothLeService != null) MainActivity.mBluetoothLeService.writeCharacteristic(connectedDevice.UUID_cal_ops,buffer);
    }

    /**
     * With count 0 the float division yields NaN, which is then sent or stored. In mode 5 the
     * first point fills slots 0 and 1 and nothing is sent; the next call, now in mode 6, fills
     * slots 2 and 3 and sends with two steps. Mode 4 sends with one step, leaving slots 2 and 3 as
     * they were.
     */
    public void next(){
        //fixup cal values
        if(MainActivity.mode == 4 || MainActivity.mode == 5){
            calValues[0] = sum/count;
            calValues[1] = calValues[0] + offset;
        }else {
            calValues[2] = sum/count;
            calValues[3] = calValues[2] + offset;
        }

        if(MainActivity.mode != 5){
            int calsteps = 2;
            if(MainActivity.mode == 4) calsteps = 1;
            byte[] f1 = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(calValues[0]).array();
            byte[] f2 = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(calValues[1]).array();
            byte[] f3 = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(calValues[2]).array();
            byte[] f4 = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(calValues[3]).array();
            // Layout: byte 0 is the step count, bytes 1 to 3 are zero, then four little-endian
            // floats at offsets 4, 8, 12 and 16, filling exactly 20 bytes.
            byte[] buffer = {(byte) calsteps,0,0,0,
                    f1[0],f1[1],f1[2],f1[3],
                    f2[0],f2[1],f2[2],f2[3],
                    f3[0],f3[1],f3[2],f3[3],
                    f4[0],f4[1],f4[2],f4[3]};
            if(MainActivity.mBluetoothLeService != null) MainActivity.mBluetoothLeService.writeCharacteristic(connectedDevice.UUID_cal_ops, buffer);
        }
        else{
            MainActivity.mode = 6;
            clear();
        }

    }

    /**
     * The format precision is built from digits, so digits 2 gives "%.2f" and an average of 12.345
     * shows as 12.35 (or 12,35 in a locale using a decimal comma).
     */
    public void point_initUI(View cV){
        ((TextView) cV.findViewById(R.id.calPointCount)).setText("n = " + count);
        ((TextView) cV.findViewById(R.id.calPointAverage)).setText(String.format("x\u0305 = %."+digits+"f", (sum/count)));
        ((TextView) cV.findViewById(R.id.calPointAdjustedAverage)).setText(String.format("%."+digits+"f",((sum/count) + offset)));
        ((TextView) cV.findViewById(R.id.calPointOffset)).setText(String.format("%."+digits+"f",offset));
        if(MainActivity.mode == 4) {
            ((TextView) cV.findViewById(R.id.calPointText)).setText(MainActivity.context.getString(R.string.onePtStringMessage1));
            ((TextView) cV.findViewById(R.id.calPointAverageLabel)).setText(MainActivity.context.getString(R.string.onePtStringMessage2));
        }else if(MainActivity.mode == 5){
            ((TextView) cV.findViewById(R.id.calPointText)).setText(MainActivity.context.getString(R.string.twoPtStringMessage1));
            ((TextView) cV.findViewById(R.id.calPointAverageLabel)).setText(MainActivity.context.getString(R.string.twoPtStringMessage2));
        }else{
            ((TextView) cV.findViewById(R.id.calPointText)).setText(MainActivity.context.getString(R.string.twoPtStringMessage1b));
            ((TextView) cV.findViewById(R.id.calPointAverageLabel)).setText(MainActivity.context.getString(R.string.twoPtStringMessage2b));
        }
    }

    /**
     * Keeps the largest decimal count among the readings, so mixed precision never hides digits.
     */
    public void point_reading(float value,int digs) {
        count++;
        sum = sum + value;
        if(digs > digits) digits = digs;
        point_updateUI();
    }

    public void point_plus(){
        System.out.println("plus");
        // The step is 10/10^(digits+1), one unit in the last shown digit: with digits 2 the offset
        // moves by 0.01, with digits 0 by 1.
        offset = (float) (offset + 10/Math.pow(10,(digits + 1)));
        this.point_updateUI();
    }

    public void point_minus(){
        System.out.println("minus");
        offset = (float) (offset - 10/Math.pow(10,(digits + 1)));
        this.point_updateUI();
    }
}
