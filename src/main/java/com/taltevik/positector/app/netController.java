/*
 * Synchronises locally stored measurement batches with a remote server through a chain of
 * asynchronous HTTPS POSTs. syncStep1 uploads the list of local batch uids and applies the
 * server's reply (deleted and renamed batches). It then builds the body payloads for one batch,
 * which syncStep2 sends one at a time. syncStep3 then sends that batch's picture payloads the same
 * way, and after that takes the next uid from the static queue. Each success callback parses the
 * server's acknowledgements into the local sync flags before it starts the next request, and any
 * failure calls error, which ends the chain. The instance lists hold the pending payloads, and the
 * serial and key loaded by initNetController are sent with every body and picture upload.
 */
package com.taltevik.positector.app;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class netController {

    /**
     * Gates most console output of payloads and responses; the "parsed", "built" and "code:"
     * prints in the callbacks run regardless.
     */
    static boolean debug = false;

    public static String hostName = "cloud.example";

    /**
     * Batch uids waiting to be synced; syncStep3 takes the head once the current batch's pictures
     * are done. netTransferActiveBatch holds the uid taken from this queue and is reset to null
     * when the queue runs dry or error is called; syncStep1 does not set it.
     */
    public static List<String> netTransferQueue = new ArrayList<String>();
    public static String netTransferActiveBatch = null;


    /**
     * Pending payloads, consumed from index 0 and refilled from the database between phases.
     */
    List<String> picTransfers = new ArrayList<String>();
    List<String> bodyTransfers = new ArrayList<String>();

    /**
     * An empty key means the credentials have not been loaded yet, so initNetController queries
     * again.
     */
    String gagesn = "";
    String gagekey = "";

    /**
     * Reads the database only while the key is empty, using the first entry of the comma-separated
     * gage list. For example, a list "1234,5678" gives gagesn "1234" and the key from the probe
     * row with gage_sn=1234. An empty list splits to [""], so gagesn becomes "" and the method
     * returns false. If the key query returns "", the next call queries again.
     */
    public boolean initNetController() {

        if (gagekey.equals("")) {
            String netGageList = MainActivity.database.getNetGageList();
            gagesn = netGageList.split(",")[0];

            if (netGageList.length() > 0) {
                gagekey = MainActivity.database.queryForString("SELECT key FROM probe WHERE gage_sn="+netGageList.split(",")[0]+";","key");
            } else {
                return false;
            }
        }

        return true;
    }

    // escapes a value for use inside a single-quoted SQL literal
    private static String sqlQuote(String value) {
        // Doubles each quote, so O'Neil becomes O''Neil; null is passed through unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    // checks that a sequence number from a response is a plain integer
    private static boolean isSeqNo(String value) {
        // Accepts an optional minus and surrounding whitespace, so " 12 " passes but "12(0" does
        // not. The check is needed because the value is concatenated unquoted into SQL.
        return value != null && value.matches("\\s*-?\\d+\\s*");
    }

    /**
     * For local batches A and B this yields
     * "<gage>\nremote:app\n<batch_list>\nA\nB\n</batch_list>\n</gage>\n"; with no batches, the
     * tags are still sent.
     */
    public String buildBatchList() {
        String str = "";

        str += "<gage>\n";
        str += "remote:app\n";

        str += "<batch_list>\n";
        List<MenuActivity.menuBatch> batches = MainActivity.database.getBatchList();
        for (int i = 0; i < batches.size(); i++) {
            str += batches.get(i).batch_uid + "\n";
        }
        str += "</batch_list>\n";

        str += "</gage>\n";

        if (debug) { System.out.println( "---\n"+str+"\n---" ); }

        return str;
    }

    public void parseBatchLoaderAllResponse(String response) {

        Integer index;
        // Each line is handled on its own. The first token picks the action, and lines with
        // unknown tokens are ignored. Setting a flag to 'false' marks that row as acknowledged by
        // the server.
        String responseLines[] = response.split("\\r?\\n");

        index = 0;
        while ( index < responseLines.length ) {
            // Splitting on periods as well as colons breaks a decimal value into two items, so a
            // reading's value is re-extracted from the raw line below.
            String responseLineItems[] = responseLines[index].split(":|\\.");

            switch (responseLineItems[0]) {
                case "batch_header":
                    MainActivity.database.query("UPDATE rb SET net_sync = 'false' WHERE batch_uid = '" + sqlQuote(responseLineItems[2]) + "';");
                    break;
                case "readings":
                    if(responseLines[index].contains("(")){

                        // For a line such as "readings:x:y:U1:3(0.5)", the items are
                        // readings,x,y,U1,"3(0","5)". The heading is cut at the first colon, then
                        // the text after "(" is "0.5)", the last character is dropped to give
                        // "0.5", and the sequence number 3 is taken from "3(0".
                        String valueWithoutHeading = responseLines[index].substring(responseLines[index].indexOf(":"));
                        String valueWithoutSeq = valueWithoutHeading.substring(valueWithoutHeading.indexOf("(")+1); //0.5)
                        String value = valueWithoutSeq.substring(0,valueWithoutSeq.length()-1); //0.5
                        int seqNo = Integer.valueOf(responseLineItems[4].substring(0,responseLineItems[4].indexOf("(")));


                        // Compares the stored first value (value_no=0) with the echoed value. A
                        // match marks every value row of that reading as synced, and a mismatch
                        // sets the flag to 'true' so the reading is sent again.
                        if(MainActivity.database.queryForFloat("SELECT value FROM b WHERE batch_uid='"+sqlQuote(responseLineItems[3])+"' AND seq_no="+seqNo+" AND value_no=0","value") == Float.valueOf(value)){
                            MainActivity.database.query("UPDATE b SET net_sync = 'false' WHERE batch_uid = '" + sqlQuote(responseLineItems[3]) + "' AND seq_no="+seqNo+";");
                        if (debug) { System.out.println(".net the value acked was CORRECT"); }
                        }else{
                            MainActivity.database.query("UPDATE b SET net_sync = 'true' WHERE batch_uid = '" + sqlQuote(responseLineItems[3]) + "' AND seq_no="+seqNo+";");
                            if (debug) { System.out.println(".net the value acked was WRONG"); }
                        }
                    }else{
                        // A reading acknowledged without a value is taken as synced, as long as
                        // its sequence number is a plain integer.
                        if (responseLineItems.length > 3 && isSeqNo(responseLineItems[4])) {
                            MainActivity.database.query("UPDATE b SET net_sync = 'false' WHERE batch_uid = '" + sqlQuote(responseLineItems[3]) + "' AND seq_no="+responseLineItems[4]+";");
                            if (debug) { System.out.println(".net no value acked"); }
                        }
                    }
                    break;
                case "deleted_readings":
                    // The server has recorded the deletion, so the local deletion record for that
                    // reading is removed.
                    if (isSeqNo(responseLineItems[4])) {
                        MainActivity.database.query( "DELETE from deleted WHERE batch_uid='" + sqlQuote(responseLineItems[3]) + "' AND seq_no=" + responseLineItems[4] + ";");
                    }
                    break;
                case "pictures":
                    // Lines with fewer than five items clear the batch-level picture flag on rb,
                    // with the uid in item 3. Longer lines clear a single reading's picture flag
                    // on b, with the uid in item 4 and the sequence number in item 5.
                    if (responseLineItems[1].equals("picture")) {
                        if(responseLineItems.length < 5){
                            MainActivity.database.query("UPDATE rb SET net_pic_sync = 'false' WHERE batch_uid = '" + sqlQuote(responseLineItems[3]) + "';");
                        } else if (isSeqNo(responseLineItems[5])) {
                            MainActivity.database.query("UPDATE b SET net_pic_sync = 'false' WHERE batch_uid = '" + sqlQuote(responseLineItems[4]) + "' AND seq_no="+responseLineItems[5]+";");
                        }
                    }
                    break;
                case "reset_sync_flags":
                    MainActivity.database.query( "UPDATE rb SET net_sync='false' WHERE batch_uid='" + sqlQuote(responseLineItems[2]) + "';");
                    break;
            }

            index++;
        }
    }

    public void parseGetSyncDataResponse(String response) {

        Integer index;
        // Scans for block markers, and each block's following lines carry "key:value". Only the
        // text between the first and second colon is used, so a name containing a colon is cut
        // short.
        String responseLines[] = response.split("\\r?\\n");

        index = 0;
        while ( index < responseLines.length ) {

            switch (responseLines[index]) {
                case "<batch_deleted>":
                    // A deleted block spans the marker and one uid line; adding 2 here plus the
                    // increment at the loop's end moves past both.
                    String batch_uid = responseLines[index+1].split(":")[1];
                    MainActivity.database.netSetWholeBatchSync(true, batch_uid);
                    index += 2;
                    break;

                case "<batch_change>":
                    String batch_uid2 = responseLines[index+1].split(":")[1];
                    String batchChangeLineItems[] = responseLines[index+2].split(":");

                    // With no name item, the break leaves the switch before the skip, so the next
                    // lines are rescanned as possible markers.
                    if (batchChangeLineItems.length < 2) {
                        break;
                    }

                    String oldName = MainActivity.database.queryForString("SELECT batch_name FROM rb WHERE batch_uid='" + sqlQuote(batch_uid2) + "';", "batch_name");
                    String newName = batchChangeLineItems[1];

                    oldName.equals(newName);

                    // The name is applied unconditionally, and ble_name is set to 'new'.
                    MainActivity.database.query("UPDATE rb SET batch_name='"+sqlQuote(newName)+"', ble_name='new' WHERE batch_uid='"+sqlQuote(batch_uid2)+"';");

                    // update in real time
                    if (MainActivity.currentBatch != null) {
                        // The screen is redrawn only if the renamed batch is the one currently
                        // shown.
                        if (batch_uid2.equals(MainActivity.currentBatch.batch_uid)) {
                            ((MainActivity)MainActivity.context).updateUI_all();
                        }
                    }
                    index += 3;
            }

            index++;

        }

    }


    /**
     * This is the only step that fetches sync data, and it sends no serial or key. The bodies are
     * built only after the reply is parsed, so a deleted or renamed batch is already applied
     * locally before its payloads are built.
     */
    public void syncStep1 (final String batch_uid) {

        if(!initNetController()){
            return;
        }

        ((MainActivity)MainActivity.context).netTraffic();

        RequestParams params = new RequestParams();

        // The payload is uploaded as a stream under the field name "userfile", as are all later
        // transfers.
        params.put("userfile", new ByteArrayInputStream(buildBatchList().getBytes(StandardCharsets.UTF_8)));

        AsyncHttpClient client = new AsyncHttpClient();

        client.post("https://"+hostName+"/positector/gage/get_sync_data_revf.php", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                ((MainActivity)MainActivity.context).netTraffic();

                String response = "";
                try {
                    // If decoding throws, the response stays "", so parsing does nothing but the
                    // chain still continues.
                    response = new String(responseBody,"UTF-8");
                    if (debug) { System.out.println("Response[" + response + "]"); }
                } catch (UnsupportedEncodingException e) { e.printStackTrace(); }
                parseGetSyncDataResponse(response);
                System.out.println("parsed");
                netController.this.bodyTransfers = MainActivity.database.netbuildBody(batch_uid);
                System.out.println("built");
                syncStep2(batch_uid);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Ends the sync: no bodies are built, and no further step runs.
                netController.error(1);
            }

        });
    }

    public void syncStep2( final String batch_uid ) {

        // The head is removed before posting, so a payload whose request fails is not retried.
        // Each next call happens only inside the success callback, so the transfers run strictly
        // one after another.
        if(bodyTransfers.size()>0) {
            String code = bodyTransfers.get(0);
            bodyTransfers.remove(0);

            if (debug) { System.out.println("Transfer["+ code + "]");}

            RequestParams params = new RequestParams();

            params.put("GAGESN", gagesn);
            params.put("KEY", gagekey);

            params.put("userfile", new ByteArrayInputStream(code.getBytes(StandardCharsets.UTF_8)));

            AsyncHttpClient client = new AsyncHttpClient();
            if (debug) { System.out.println("HTTP URL: https://" + hostName + "/positector/gage/batch_loader_revf.php"); }
            // A 20-second connect timeout applies to body and picture uploads; syncStep1 uses the
            // client's default.
            client.setConnectTimeout(20000);
            client.post("https://" + hostName + "/positector/gage/batch_loader_revf.php", params, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    ((MainActivity)MainActivity.context).netTraffic();

                    String response = "";
                    try {
                        response = new String(responseBody, "UTF-8");
                        if (debug) {
                            System.out.println("Response[" + response + "]");
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    parseBatchLoaderAllResponse(response);
                    // Recursing after parsing ensures one transfer's flags are written before the
                    // next payload is sent.
                    syncStep2(batch_uid);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    netController.error(2);
                }
            });
        }else {
            //batch body syncs are complete, now pictures
            picTransfers = MainActivity.database.netPicStrings(batch_uid);

            syncStep3();
        }
    }

    public void syncStep3() {

        // Pictures go to the same endpoint as the bodies, and their replies are parsed the same
        // way.
        if(picTransfers.size() > 0) {
            String trans = picTransfers.get(0);
            picTransfers.remove(0);

            if (debug) { System.out.println("Transfer["+ trans + "]"); }

            RequestParams params = new RequestParams();

            params.put("GAGESN", gagesn);
            params.put("KEY", gagekey);

            params.put("userfile", new ByteArrayInputStream(trans.getBytes(StandardCharsets.UTF_8)));

            AsyncHttpClient client = new AsyncHttpClient();
            client.setConnectTimeout(20000);
            if (debug) { System.out.println("HTTP URL: https://" + hostName + "/positector/gage/batch_loader_revf.php"); }

            client.post("https://" + hostName + "/positector/gage/batch_loader_revf.php", params, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    ((MainActivity)MainActivity.context).netTraffic();

                    String response = "";
                    try {
                        response = new String(responseBody, "UTF-8");
                        if (debug) {
                            System.out.println("Response[" + response + "]");
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    parseBatchLoaderAllResponse(response);
                    syncStep3();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Prints the failed payload even when debug is off.
                    System.out.println("code:[" + trans + "]");
                    netController.error(3);
                }

            });
        }else{
            //pictures are complete
            if (netTransferQueue.size()>0) {
                // Queued batches go straight to the body phase, without the sync-data exchange
                // that syncStep1 performs.
                netTransferActiveBatch = netTransferQueue.get(0);
                netTransferQueue.remove(0);

                bodyTransfers = MainActivity.database.netbuildBody(netTransferActiveBatch);
                syncStep2(netTransferActiveBatch);
            } else {
                netTransferActiveBatch = null;
            }
        }
    }

    /**
     * The id tells which step failed (1 to 3). Uids still waiting in netTransferQueue stay queued.
     */
    public static void error(int id){
        if(debug) {System.out.println("There was an error in .net sync Process ["+id+"]" );}
        netTransferActiveBatch = null;
        ((MainActivity)MainActivity.context).netError();
    }



    static public class netMenuBatch {
        String batch_uid;
        String device;
        boolean exists;

        int gage_sn;
        int probe_sn;
        String text;
    }

}
