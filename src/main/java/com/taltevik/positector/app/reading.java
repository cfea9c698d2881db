/*
 * Represents one stored reading, with every field public and most values kept as strings. Its
 * helpers turn those strings into display text: decimal separators, unit symbols, roughness
 * attributes, pull-test status, pass/fail and layer lists, durations and UTC timestamps.
 */
package com.taltevik.positector.app;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class reading implements Serializable {
    public String batch_uid;
    public Integer seq_no;
    public String value;
    public Integer significant;
    public String units;
    public String timestamp;
    public Integer value_no;
    public Integer set_no;
    public String attr;
    public String note_text;
    public String cal_adjustment;
    public String sync;
    public String ignored;
    public String location;

    public String pic_sync;
    public String picture;

    public String rpic1;
    public String rpic2;

    /**
     * Turns a comma decimal separator into a dot so that Float.valueOf and Double.valueOf can
     * parse the value; the other helpers that do arithmetic go through it.
     */
    public String valueNoLocale(){return this.value.replace(",",".");}

    public String valueAndUnits(){return this.value + " " + this.units();}

    /**
     * Boolean.valueOf is true only for "true", ignoring case, so null or any other text counts as
     * not ignored.
     */
    public boolean ignored(){return Boolean.valueOf(ignored);}
    public String ignoredOneZero(){return Boolean.valueOf(ignored)?"1":"0";}
    /**
     * A single space means no units. C and F gain a degree sign, and both "^2" and the HTML entity
     * become a superscript two, so "mm^2" shows as "mm²". A null units field throws in the switch.
     */
    public String units() {
        switch(this.units) {
            case " ":   return "";
            case "C":
            case "F":   return "\u00B0" + this.units;
            default:    return this.units.replace("^2", "\u00B2").replace("&#x00b2;","\u00B2");
        }
    }

    /**
     * Like units() but maps "microns" to the micro sign, without the degree or blank-space cases.
     */
    public String unitsRTR3D() {
        switch(this.units) {
            case "microns":   return "\u00B5m";
            default:    return this.units.replace("^2", "\u00B2").replace("&#x00b2;","\u00B2");
        }
    }

    /**
     * Expects attr shaped like "prefix/rest". "XC/3" becomes "X-Coarse/3" and "C/3" becomes
     * "Coarse/3"; any other prefix returns attr unchanged.
     */
    public String rtrAttr() {
        final String s[] = this.attr.split("/");
        switch (s[0]){
            case "XC": return "X-Coarse/" + s[1];
            case "C": return "Coarse/" + s[1];
        }
        return this.attr;
    }

    /**
     * Reads localized text through the static MainActivity.context, so that context must be set
     * before this is called. "1" and "2" have their own strings, and everything else, including an
     * empty value, is treated as not pulled.
     */
    public String ataStatus() {
        switch (this.value) {
            case "1":
                return MainActivity.context.getString(R.string.pulled);
            case "2":
                return MainActivity.context.getString(R.string.cancel);
            default:
                return MainActivity.context.getString(R.string.noPull);
        }
    }

    public String ataDollySize() {
        if(this.value.equals("5050")) return "50 x 50";
        return this.value;
    }

    public String ataPassFail() {
        // A value that does not parse throws NumberFormatException; "0,0" becomes 0 and so fails.
        float val = Float.valueOf(valueNoLocale());
        if(val == 0) return MainActivity.context.getString(R.string.fail);
        return MainActivity.context.getString(R.string.pass);
    }

    public Boolean ataPassFailBoolean() {
        float val = Float.valueOf(valueNoLocale());
        return val != 0;
    }


    public String durationString(){
        // value is read as whole seconds, so 125 gives minutes "2" and seconds "5", shown as
        // "2:05".
        String mins=(Integer.valueOf(this.value) / 60) + "";
        String secs=(Integer.valueOf(this.value) % 60)+ "";
        if (secs.length()==1){
            return mins+":0"+secs;
        }else{
            return mins+":"+secs;
        }
    }

    public String timestamp(){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // timestamp holds epoch seconds and is printed in UTC, so "0" gives "1970-01-01 00:00:00"
        // regardless of the device zone.
        return sdf.format(Long.valueOf(this.timestamp) * 1000);
    }

    public reading(String batch_uid, Integer seq_no, String value, Integer significant, String units, String timestamp, Integer value_no, Integer set_no, String attr, String note_text, String cal_adjustment) {
        this.batch_uid=batch_uid;
        this.seq_no=seq_no;
        this.value=value;
        this.significant=significant;
        this.units=units;
        this.timestamp=timestamp;
        this.value_no=value_no;
        this.set_no=set_no;
        this.attr=attr;
        this.note_text=note_text;
        this.cal_adjustment=cal_adjustment;
        // Readings built with this constructor start with both sync flags "true", while the
        // no-argument constructor leaves them null.
        this.sync="true";
        this.pic_sync="true";
    }

    public reading(){

    }

    public String ataLayersCSV() {
        // attr holds space-separated tokens: a layer count n, then two values per coat (its own
        // value and the value of its interface with the next coat).
        String s[] = this.attr.split(" ");
        int layers = Integer.valueOf(s[0]);
        String layersCSV = "";
        List<String> coats = new ArrayList<String>();
        coats.add("A");
        if(layers > 0) coats.add("B");
        if(layers > 1) coats.add("C");
        if(layers > 2) coats.add("D");
        if(layers > 3) coats.add("E");
        if(layers > 4) coats.add("F");
        // The coat list is A, then B to F as n allows, then Y and Z, so n from 0 to 5 gives n+4
        // names and Z is only ever named as an interface partner.
        coats.add("Y");
        coats.add("Z");
        // each coat contributes its own value and the value of its interface with the next coat
        for(int i=0; i<(layers+2); i++) {
            int k = i*2;
            layersCSV += coats.get(i) + ":" + s[1+k] + "|";
            layersCSV += coats.get(i) + "/" + coats.get(i+1) + ":" + s[1+k+1] + "|";
        }
        // Drops the trailing '|' left by the last interface entry.
        return layersCSV.substring(0, layersCSV.length() - 1);
    }
}
