/*
 * Holds one batch record, either blank or built from the connected gage's current state and its
 * next free batch number, and answers questions about its batch definition string. The definition
 * is tag-delimited text. parseBatchDefn fills the hi/lo fields from it and must run after
 * batch_defn is set. The other accessors take the text between a given opening tag and the next
 * '<'. batchLabels takes column labels from a <labels> entry or, failing that, from the probe's
 * report type.
 */
package com.taltevik.positector.app;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

//batch table
public class batch {

    public String   batch_uid;
    public String   batch_name;
    public String   timestamp;
    public String   coating;
    public String   substrate;
    public String   cal_name;
    public Integer  gagesn;
    public String   gage_type;
    public String   probe_type;
    public Integer  probe_sn;
    public Integer  vpr;
    public String   note_text;
    public String   picture;
    public String   batch_defn;
    public String   sync;
    public String   pic_sync;
    public int      nextSeqNo;
    //batch definition info
    public Float    hiloHigh;
    public Float    hiloLow;
    public Boolean  hiloOn;



    /**
     * Blank record: sync and pic_sync stay null and nextSeqNo 0, while vpr defaults to 1.
     */
    batch() {
        batch_uid   = "";
        batch_name  = "";
        timestamp   = "";
        coating     = "";
        substrate   = "";
        cal_name    = "";
        gagesn      = 0;
        gage_type   = "";
        probe_type  = "";
        probe_sn    = 0;
        vpr         = 1;
        note_text   = "";
        picture     = "";
        batch_defn  = "";
        hiloHigh    = 0.0f;
        hiloLow     = 0.0f;
        hiloOn      = false;
    }

    // new batch - from current device readings
    batch(boolean fromDevice) {

        // Takes the highest five-digit number at characters 2 to 6 of the batch_uid values in rb.
        // An empty table returns null, so the first batch gets number 1; a maximum of "00041"
        // gives 42.
        String maxBatch = MainActivity.database.queryForString("SELECT max(substr(batch_uid,2,5)) max FROM rb;","max");
        Integer batchno = Integer.valueOf(maxBatch == null ? "0" : maxBatch) + 1;
        // For batch 42 on gage 1234 this gives "B00042_0001234_" followed by the local date and
        // time in yyyyMMdd_HHmmss form.
        batch_uid   = String.format(Locale.ENGLISH,"B%05d_%07d_%s",batchno,connectedDevice.gage_sn,new SimpleDateFormat("yyyyMMdd_HHmmss",Locale.ENGLISH).format(new Date()));
        batch_name  = "B" + batchno;
        timestamp   = util.now();
        coating     = "" + connectedDevice.substrate;
        substrate   = "" + connectedDevice.substrate;
        gagesn      = connectedDevice.gage_sn;
        gage_type   = connectedDevice.gage_type;
        probe_type  = connectedDevice.probe().probename();
        // DPM probes and a calIndex below 1 get no calibration name; index 3 gives "Cal 3".
        cal_name    =  (probe_type.contains("DPM") || connectedDevice.calIndex < 1 ? "" : "Cal " + connectedDevice.calIndex);
        probe_sn    = connectedDevice.probe_sn;
        // The 6 matches the six labels that batchLabels gives the dpm report type.
        vpr         = (probe_type.contains("DPM") ? 6 : 1);
        note_text   = "";
        picture     = "";
        batch_defn  = "";
        hiloHigh    = 0.0f;
        hiloLow     = 0.0f;
        hiloOn      = false;
        sync        = "true";
        pic_sync    = "true";
        nextSeqNo   = 2;
    }

    public void parseBatchDefn() {

        if (batch_defn.startsWith("<")) {
            xmlParser x = new xmlParser(batch_defn);
            hiloHigh    = x.getFloat("HL_MAX");
            hiloLow     = x.getFloat("HL_MIN");
            // Limits are on only when at least one of them is nonzero and the definition has none
            // of the SETPOINT, PA2MIN or READ_PER_SPT markers.
            hiloOn      = !(hiloHigh == 0.0f && hiloLow == 0.0f) && !batch_defn.contains("SETPOINT") && !batch_defn.contains("PA2MIN") && !batch_defn.contains("READ_PER_SPT");
        } else {
            hiloHigh    = 0.0f;
            hiloLow     = 0.0f;
            hiloOn      = false;
        }
    }

    // dpm ir emissivity: second field of the <emissivity> entry
    public String emissivityDPMIR() {

        // The 12 skips the "<emissivity>" tag itself. The entry is split on '|' keeping empty
        // fields, and an entry with fewer than two fields throws ArrayIndexOutOfBoundsException.
        String v0 = batch_defn.substring(batch_defn.indexOf("<emissivity>")+12);
        String v1 = v0.substring(0,v0.indexOf("<")).trim().split("\\|",-1)[1];
        return v1.trim();
    }

    // true if val appears in the <values> list
    public boolean valueOn(String val)  {

        String v0 = batch_defn.substring(batch_defn.indexOf("<values>")+8);
        // This is a plain substring test, so val also matches when it sits inside a longer entry
        // of the list.
        return v0.substring(0,v0.indexOf("<")).contains(val);
    }

    public int valueOnCount() {

        String v0 = batch_defn.substring(batch_defn.indexOf("<values>")+8);
        String v1 = v0.substring(0,v0.indexOf("<"));
        // An empty list still counts as 1, because splitting "" yields one element.
        return v1.split("\\|").length;
    }

    public String valuesOn() {

        String v0 = batch_defn.substring(batch_defn.indexOf("<values>") + 8);
        return v0.substring(0, v0.indexOf("<"));
    }

    public boolean valueOnRTR3D(String val)  {
        String v0 = batch_defn.substring(batch_defn.indexOf("<values>")+8);
        // The trailing '|' lets the last entry match as well. In "Sa|Sq", "Sq|" is found only
        // after it is appended.
        String v1 = v0.substring(0,v0.indexOf("<")).trim() + "|";
        return v1.contains(val + "|");
    }

    public String timestamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The field holds Unix seconds, which are scaled to milliseconds and always formatted in
        // UTC regardless of the device zone.
        return sdf.format(1000l * Long.valueOf(timestamp));
    }

    public String[] v2labels() {
        return v2labelText().split("\\|");
    }

    public String v2labelText() {
        // The 8 skips the "<labels>" tag. The text up to the next '<' is the '|'-separated label
        // list that v2labels splits.
        String v0 = batch_defn.substring(batch_defn.indexOf("<labels>")+8);
        return v0.substring(0,v0.indexOf("<")).trim();
    }


    public String[] batchLabels() {
        String[] lbls;
        // A <labels> entry in the definition overrides every per-report-type default below.
        if (batch_defn.contains("<labels>")) {
            return v2labels();
        }
        switch (probe.reportType(probe_type, vpr, batch_defn)) {

            case("6000"):
                lbls = new String[]{MainActivity.context.getString(R.string.thickness)};
                break;

            case("6000stat"):
                // Empty strings hold column positions that carry no label, so the thickness label
                // lands in the third slot.
                lbls = new String[]{"", "", MainActivity.context.getString(R.string.thickness), "", ""};
                break;

            case("utg"):
                lbls = new String[]{MainActivity.context.getString(R.string.thickness)};
                break;

            case("spg"):
                lbls = new String[]{MainActivity.context.getString(R.string.surfaceProfile)};
                break;

            case("dpm"):
                lbls = new String[]{"Ta", "Ts", "RH", "Td", "Ts-Td", "Tw"};
                break;

            case("dpma"):
                lbls = new String[]{"Ta", "Ts", "RH", "Td", "Ts-Td", "Tw", "v"};
                break;

            case("200"):
                lbls = new String[]{"Layer 1 Thickness", "Layer 2 Thickness", "Layer 3 Thickness"};
                break;

            case("rtr"):
                lbls = new String[]{MainActivity.context.getString(R.string.surfaceProfile), "Pd"};
                break;

            case("rtr3d"):
                lbls = new String[]{"H", "Spd", "Sa", "Sq", "Sz", "Sp", "Sv", "Ra", "Rq", "Rz", "Rp", "Rv", "Rt", "Rpc"};
                break;

            case("duplex"):
                lbls = new String[]{"N", "Zn"};
                break;

            case("shd"):
                lbls = new String[]{"Hardness", ""};
                break;

            case("sst"):
                lbls = new String[]{"\u03B3", ""};
                break;

            case("sst8"):
                lbls = new String[]{"", "", "", "", "", "\u0394\u03B3", "\u03C1A", ""};
                break;


            // An unknown report type gets a single empty label.
            default:
                lbls = new String[]{""};
                break;
        }
        return lbls;
    }
}
