package com.taltevik.positector.app;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Contains function to control BLE communication.
 */

public class bleController {

    public final static byte data_byte = 0x0d;
    public final static byte start_byte = 0x02;
    public final static byte end_byte = 0x03;
    public final static byte ack_byte = 0x06;
    public final static byte nak_byte = 0x15;

    public boolean debug = true;

    public boolean transferStarted = false; //Indicates if currently transferring files or not
    private boolean transferDone = false; //Indicate if the transfer is done, which means that the next character should indicate the end of the transfer
    public int transferSize = 0; //Size of the current transfer (in bytes)
    private byte[] transferData; //Initialized transfer array
    private int transferIndex = 0; //Where currently in transferring
    int picCount; //Number of pictures transferred
    private List<byte[]> outputLevel1Queue = new ArrayList<>();//Queues for commands and readings being sent
    private List<byte[]> outputLevel2Queue = new ArrayList<>();//For non UX command related output
    private String ackType = ""; //If a non UX reading is received we need to acknowledge it

    //--Bluetooth Command handler--//
    public boolean txON = true;
    bleReadingParser rParse = new bleReadingParser();

    /**
     * Called if there is new data in either of the queues, and there is permission.  If either queue has data
     */
    public void nextTx() {
        if(!queuesEmpty()){//queuesEmpty turns txON off if it returns true, which it will only if both are empty
            byte[] pack2send = nextPacket();
            if(pack2send != null){
                sendTx(pack2send);
            }
        }
    }

    /**
     * Writes a single packet to the BLE characteristic.
     */
    public void sendTx(byte[] packet){
        if(packet != null) {
            if(debug){System.out.println("BLE COMMAND DATA:["+new String(packet)+"]");}
            MainActivity.mBluetoothLeService.writeCharacteristic(connectedDevice.UUID_Tx, packet);
        }
    }

    /**
     * Wrapper for when addtoQueue is called with string instead of byte[].
     * Useful for commands sent to Positector.
     * @param inp String input which will be converted to byte[]
     */
    public void addToQueue(String inp){
        addToQueue(inp.getBytes());
    }

    /**
     * Adds the byte[] to the Level 1 queue.  If level one queue is empty then the packets
     *      will be put into the level two queue.
     * @param inp byte[] to be added.  In general it is stored as byte[] already in the class
     */
    public void addToQueue(byte[] inp){
        //Add commands/readings (not UX commands)
        if(outputLevel1Queue.isEmpty()){
            outputLevel2Queue = data2packets(inp);
        }
        outputLevel1Queue.add(inp);
    }

    /**
     * Checks whether both queues are empty, and if they are, disables txON
     */
    public boolean queuesEmpty(){
        boolean empty = false;
        if(outputLevel2Queue.isEmpty() && outputLevel1Queue.isEmpty()){
            empty = true;
        }

        if(empty){
            txON = false;
            if(debug){System.out.println("TX is turned OFF");}
        }else{
            txON = true;
            if(debug){System.out.println("TX is turned ON");}
        }
        return empty;
    }

    /**
     * Gets next 20bytes of data to be sent over bluetooth, and returns it. This is mostly only usd
     *      if data has been stored in the queue
     * @return next packet to be sent over BLE value is [20] long, or if null it returns null
     */
    public byte[] nextPacket(){
        byte[] pack2send = null;
        if(outputLevel2Queue.isEmpty() || outputLevel2Queue == null){
            if(outputLevel1Queue.isEmpty()){
                if(debug){System.out.println("TX is off L1 & L2 queues are empty");}
                txON = false;
                return null;
            } else{
                if(debug){System.out.println("TX is waiting for an ACK for '" + (new String(outputLevel1Queue.get(0))) + "'");}
                txON = false;
            }
        }
        if(!outputLevel2Queue.isEmpty()){
            pack2send = outputLevel2Queue.get(0).clone();
            outputLevel2Queue.remove(0);
        }

        switch (new String(outputLevel1Queue.get(0))){
            //Remove the first thing in queue if the item ByteStr[0] had this value in the switch statement
            case "GET_STATE": //Commands
            case "GET_READINGS":
            case "NACK": //Variables as commands
            case "GET_ALL_DATA":
            case "GET_NEW_DATA":
            case "ACK_RB":
            case "ACK_RBHEAD":
            case "ACK_B":
            case "ACK_BHEAD":
            case "ACK_B_DEL":
                if(debug){System.out.println("Removing last command from L1 Queue");}
                outputLevel1Queue.remove(0);
                if(!outputLevel1Queue.isEmpty()){
                    outputLevel2Queue = data2packets(outputLevel1Queue.get(0));
                }
        }
        if(pack2send == null){
            txON = false;
            if(debug){System.out.println("TX is turned OFF (null)");}
        }
        return pack2send;
    }

    /**
     * Converts Android Bitmap into byte[]
     * @param bitmap The image we want to convert
     * @return A byte[] representation of the image
     */
    public byte[] bitmap2byteStream(Bitmap bitmap){
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        //Use jpeg compression with quality 90 and load the compressed stream into "bytestream"
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
        return outStream.toByteArray();
    }

    /**
     * Converts byte[] into the 20 byte packets needed for transfer
     * @param data data
     * @return data as arraylist
     */
    public List<byte[]> data2packets(byte[] data){
        List<byte[]> packets = new ArrayList<>();
        byte[] datalen = intToByteArray(data.length); //Used to convert the data size (in bytes), into a byte array to be sent

        int cont=0, packetnum=0;
        boolean complete = false; //Set once the end byte is written, which may need one more packet
        while(!complete){ //Loop until all data and the end byte are passed to outputBytes
            //Has MAX 1 start_byte, 1 end_byte, and 4 data size bytes, and multiple data_bytes
            byte[] packet = new byte[20]; //The packet to be sent
            int tmp_index = 1;
            packet[0] = data_byte; //Every packet begins with the data byte


            if(packetnum == 0){ //Indicates this is the first packet
                packet[1] = start_byte;
                packet[2] = datalen[0]; //Add the 4 bytes indicating data size
                packet[3] = datalen[1];
                packet[4] = datalen[2];
                packet[5] = datalen[3];
                tmp_index += 5;
            }
            while(tmp_index < 20){
                if (!complete){
                    if(data.length-1 < cont){ //Makes sure that the data has not been fully been passed on
                        packet[tmp_index] = end_byte;
                        complete = true;
                    }else{
                        packet[tmp_index] = data[cont];
                        cont++;    //Increment the total data sent iterator
                    }
                }else{//Pad the rest of the packet with zeros
                    packet[tmp_index] = 0;
                }
                tmp_index++;    //Increment my index for where I am in this packet
            }

            packets.add(packet);
            packetnum++;    //Increment which packet number im in
        }
        return packets;
    }

    /**
     * Converts Bitmap to byte[][] (20byte packets) via the data2packet function
     * @param bitmap
     * @return bitmap as byte[][] (packets for bluetooth)
     */
    public List<byte[]> bitmap2packets(Bitmap bitmap){
        byte[] data = bitmap2byteStream(bitmap);

        return data2packets(data);
    }

    /**
     * Converts an int value to its 4 byte big-endian byte[] representation
     * @param value decimal value
     * @return byte value
     */
    public static byte[] intToByteArray(int value) {
        byte[] b = new byte[4];
        b[0] = (byte) (value >>> 24);
        b[1] = (byte) (value >>> 16);
        b[2] = (byte) (value >>> 8);
        b[3] = (byte) value;
        return b;
    }

    /**
     * *Called when data is received over Bluetooth*
     * Collects BLE packets into the transfer buffer
     * @param data The characters directly received over bluetooth (usually byte[20])
     * @return true when the transfer has ended (received or failed), false while data is still being received
     */
    public boolean receive(byte[] data) {

        System.out.println("START");
        for (int i = 0; i < data.length; i++) {
            System.out.println(i + ":" + data[i] + " ");
        }
        System.out.println("\nEND");
        int start_index = 0;

        // Does packet contain any actual data we need to put in buffer?
        if (data[0] == data_byte) {
            if (!transferStarted) {//We haven't started transfer yet
                if(data[1] != start_byte){//The start tag is incorrect
                    error();
                    if (outputLevel2Queue.isEmpty()){
                        return true;
                    }else{
                        return false;
                    }
                }
                transferStarted = true; //Indicate that we have received the start byte, so now the received data is to be stored in the transfer buffer
                //Get the transfer size from the next 4 data bytes given
                transferSize = (data[5] & 0xFF) | ((data[4] & 0xFF) << 8) | ((data[3] & 0xFF) << 16) | ((data[2] & 0xFF) << 24);   //Bitwise AND and OR (bit shifts the byte gathered from data to fill up an integers size)
                if (transferSize < 0) { //A negative size cannot describe a transfer
                    error();
                    return true;
                }
                try {
                    transferData = new byte[transferSize];  //Set aside memory to store the received data
                } catch (OutOfMemoryError e) {
                    error();
                    return true;
                }
                transferIndex = 0;  //Indicate which transfer buffer I am current writing to
                start_index = 6;    //Data starts after the data byte, start byte and the 4 size bytes
                System.out.println("Transfer size: " + transferSize + " bytes");
                if (transferSize == 0){
                    //If the transfer is empty, the next byte must be the end_byte
                    transferDone = true;
                }
            }else{
                System.out.println("transfer index:"+transferIndex);
                start_index = 1;    //Continuation packets only have the data byte before the data
            }
            if (transferDone) { //IF we are done with transfer, then check if we got an end_byte
                transferDone = false;   //reset transferDone so the next transfer works
                if ((data[start_index] == end_byte)) {  //We want to make sure we are working with an actual end byte
                    dataReceived();
                    return true;
                } else {
                    // Invalid data received
                    error();
                    return true;
                }
            } else {
                for (; start_index < 20; start_index++) {   //Copy the data bytes of this packet into the transfer buffer
                    transferData[transferIndex] = data[start_index];
                    transferIndex++;
                    if (transferIndex == transferSize){ //Are we at the end of the transfer buffer? That means that we are expecting an end byte next
                        if(start_index != 19){
                            if (data[start_index + 1] == end_byte) {    //This checks if the next byte is an end_byte
                                dataReceived();
                                return true;
                            } else {
                                error();
                                return true;
                            }
                        }
                        else{
                            transferDone = true;    //Now that we reached the end, the next received byte will be an end_byte!
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * This is the function to call when a full string of data has been received from Positector.
     */
    private void dataReceived(){
        transferStarted = false;
        if(debug){System.out.println("Successfully received " + transferSize + " bytes.");}
            if(debug){System.out.println(new String(transferData));}
            if(connectedDevice.gage_type.equals("CMMIS") || connectedDevice.gage_type.equals("DPMR")){
                cmmisParse(transferData);
            }else {
                readingsParse(new String(transferData));
            }
            if(!ackType.equals("")) {addToQueue(ackType);}
            ackType = "";
    }

    public void cmmisParse(byte[] data){
        if(data.length==1){
            int stat = new BigInteger(data).intValue();
            connectedDevice.state=stat;
            if((stat==4 || stat ==1)){
                if (MainActivity.force_units!=null) {
                    byte[] modes = connectedDevice.modes.clone();
                    if (MainActivity.force_units.equals("F")) {
                        modes[0] = 5;
                    } else {
                        modes[0] = 4;
                    }

                    MainActivity.force_units = null;

                    if (MainActivity.mBluetoothLeService != null) {
                        MainActivity.mBluetoothLeService.writeCharacteristic(connectedDevice.UUID_modes, modes);
                    }
                    if (MainActivity.mBluetoothLeService != null) {
                        MainActivity.mBluetoothLeService.readCharacteristic(connectedDevice.UUID_modes);
                    }
                }
            }
            System.out.println("State:"+connectedDevice.state);
        }else if ((new String(Arrays.copyOfRange(data,0,3))).equals("ACK")){
            System.out.println(new String(data)+" recieved");
        }else{
            System.out.println("size:"+data.length);
            System.out.println("timestamp:"+new BigInteger((Arrays.copyOfRange(data,0,4))).intValue());
            System.out.println("interval:"+new BigInteger((Arrays.copyOfRange(data,4,8))).intValue());
            batch b = new batch(true);
            b.timestamp = ""+new BigInteger((Arrays.copyOfRange(data,0,4))).intValue();
            b.gagesn=connectedDevice.probe_sn;
            b.probe_type="DPMR";
            b.nextSeqNo=0;
            b.batch_defn="<BD><values>Ta|Ts|RH</values></BD>";
            b.vpr=7;
            String batch_q ="SELECT batch_uid FROM rb WHERE gagesn="+b.gagesn+" AND probe_sn="+b.probe_sn+" AND timestamp="+b.timestamp+";";
            String tmp =MainActivity.database.queryForString(batch_q, "batch_uid");
            if(tmp!=null && !(tmp.equals("0"))){
                b.batch_uid = tmp;
            }else {
                MainActivity.database.insertBatch(b);
            }
            int batItem=Integer.valueOf(b.timestamp);
            int interval = (new BigInteger((Arrays.copyOfRange(data,4,8)))).intValue();
            List<reading> rb = new ArrayList<>();
            for(int spot=8+4;spot<data.length-11;spot=spot+12) {
                //check if reading already imported
                if (!MainActivity.database.readingExists(b.batch_uid, "" + b.nextSeqNo, "0")) {
                    int temp_val = ((data[spot + 4] & 0xFF) | ((data[spot + 5] & 0xFF) << 8) | ((data[spot + 6] & 0xFF) << 16) | ((data[spot + 7] & 0xFF) << 24));

                    reading r = new reading(b.batch_uid, b.nextSeqNo, String.format(Locale.US, "%.1f",Float.intBitsToFloat(temp_val)), 1, connectedDevice.databaseUnits(), "" + batItem, 0, 0, "", "", "");
                    rb.add(r);

                    int humidity_val = ((data[spot] & 0xFF) | ((data[spot + 1] & 0xFF) << 8) | ((data[spot + 2] & 0xFF) << 16) | ((data[spot + 3] & 0xFF) << 24));
                    r = new reading(b.batch_uid, b.nextSeqNo, String.format(Locale.US, "%.1f",Float.intBitsToFloat(humidity_val)), 1, "%", "" + batItem, 1, 0, "", "", "");
                    rb.add(r);
                    humidity_val = ((data[spot + 8] & 0xFF) | ((data[spot + 9] & 0xFF) << 8) | ((data[spot + 10] & 0xFF) << 16) | ((data[spot + 11] & 0xFF) << 24));
                    r = new reading(b.batch_uid, b.nextSeqNo, String.format(Locale.US, "%.1f",Float.intBitsToFloat(humidity_val)), 1, "%", "" + batItem, 2, 0, "", "", "");
                    rb.add(r);
                    r = new reading(b.batch_uid, b.nextSeqNo, "0.0", 1, "%", "" + batItem, 3, 0, "", "", "");
                    rb.add(r);
                    r = new reading(b.batch_uid, b.nextSeqNo, "0.0", 1, "%", "" + batItem, 4, 0, "", "", "");
                    rb.add(r);
                    r = new reading(b.batch_uid, b.nextSeqNo, "0.0", 1, "%", "" + batItem, 5, 0, "", "", "");
                    rb.add(r);
                    r = new reading(b.batch_uid, b.nextSeqNo, "0.0", 1, "%", "" + batItem, 6, 0, "", "", "");
                    rb.add(r);

                    if (rb.size() > 100) {
                        MainActivity.database.insertReadings(rb);
                        rb.clear();
                    }
                }
                batItem=batItem+(interval*60);
                b.nextSeqNo=b.nextSeqNo+1;
            }
            if(rb.size()>0){
                MainActivity.database.insertReadings(rb);
            }
            MainActivity.openBatch(b.batch_uid, -1);
            ((MainActivity)( MainActivity.context)).updateUI_all();
            System.out.println("Batch Transfered Successfully");

        }
    }

    /**
     * Called by receive if there is an error
     * It stops the transfer and queues a NACK
     */
    public void error() {
        transferStarted = false;//The transfer failed, so lets restart when we get a new start byte
        addToQueue("NACK");
        if(debug){System.out.println("Error in data transfer");}
    }

    /**
     * Converts a string into the data2packet format, but only return the first command.
     * Should be used to convert strings to commands for Positector
     * @param str string of data to be converted
     * @return command byte[20]
     */
    public byte[] stringToCommand(String str){
        return data2packets(str.getBytes()).get(0);
    }

    /**
     * Writes data to a file.
     */
    public void writeFile(byte[] data, String filename) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(filename)) {
            fos.write(data);
        }
    }

    /**
     * outputs the bitmap that was transferred to gallery
     */
    public void outputBitmap() {
        picCount++; //Indicate which picture number this transfer corresponds to

        try{
            writeFile(transferData,Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/transfer" + picCount + ".jpeg"); //Now save in jpeg format
            if(debug){System.out.println("Success outputting file");}
        }catch(Exception e){
            if(debug){System.out.println("Error outputting file");}
        }
    }

    /**
     * takes string list of String read in from Positector, and calls the appropriate function
     */
    public void readingsParse(String instring){
        Integer i = 0;
        String[] inputData = instring.split("\\r?\\n");//Get each line
        while (i< inputData.length) {//For every line do
            switch (inputData[i]) {
                case("<bhead>"):
                    rParse.bheadParse(inputData[i+1]);  //Parses the header information (index for the header information is 1
                    ackType = "ACK_BHEAD";
                    i += 3;
                    continue;
                case("<rbhead>"):
                    rParse.rbheadParse(inputData[i+1]);  //Parses the header information (index for the header information is 1
                    ackType = "ACK_RBHEAD";
                    i += 3;
                    continue;
                case("<rb>"):
                    if(rParse.rbParse(inputData[i+1])){  //Parses the header information (index for the header information is 1
                        ackType = "ACK_RB";
                    }else {
                        ackType = "GET_NEW_DATA";
                    }
                    i += 3;
                    continue;
                case("<b>"):
                    Integer index = i+1;
                    while(!inputData[index].equals("</b>")) {  //Parses every line until the footer
                        if(rParse.bParse(inputData[index])){
                            ackType = "ACK_B";
                        }else {
                            ackType = "GET_NEW_DATA";
                        }
                        index++;
                    }
                    i=index+1;
                    continue;
                case("<b_delhead>"):
                    rParse.delheadParse(inputData[i+1]);  //Parse the delheader information
                    rParse.delParse(inputData[i+4]);  //Parse the delete information
                    ackType = "ACK_B_DEL";
                    i += 6;
                    continue;
                case("ACK_RBHEAD"):  //Last transmission was an acknowledgment to rbhead, nothing to do
                    i +=1;
                    continue;
                case("ACK_RB"): //Last transmission was an acknowledgment of acquiring batch, so update RB databases
                    String orig = new String(outputLevel1Queue.get(0));
                    orig = orig.substring(orig.indexOf("<rb>")+4, orig.length()-1);
                    orig = orig.substring(0,orig.indexOf(","));
                    if(debug){System.out.println("Acknowledgement received for batch " + orig);}
                    MainActivity.database.query("UPDATE rb SET ble_name=\"true\" WHERE batch_uid=\""+orig+"\";"); //set the ble_name value for the rb that was acknowledged
                    outputLevel1Queue.remove(0);
                    if(!outputLevel1Queue.isEmpty()){
                        outputLevel2Queue = data2packets(outputLevel1Queue.get(0));
                    }
                    i +=1;
                    continue;
                case("NACK"):
                    // A plain command left the level 1 queue when it was sent, so only a queued item is sent again.
                    if (!outputLevel1Queue.isEmpty())
                        outputLevel2Queue = data2packets(outputLevel1Queue.get(0));
                    i +=1;
                    continue;
                case("ACK_SN"):
                    System.out.println("SN acked");
                    i +=1;
                    continue;
                default:
                    if(debug){System.out.println("PARSE ERROR: " + inputData[i]);}
                    i += 1;
                    continue;
            }
        }

    }
}
