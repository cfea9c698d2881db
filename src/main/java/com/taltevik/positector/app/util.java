/*
 * Static helpers for Fahrenheit/Celsius conversion, a seconds timestamp string, a temperature
 * formula and the roughness value names for a batch. The formula works in Celsius. It converts its
 * inputs and result whenever connectedDevice reports database units of "F".
 */
package com.taltevik.positector.app;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class util {

    public static Float FtoC(Float F){
        return (F - 32)*5/9;
    }

    public static Float CtoF(Float C){
        return C*9/5 + 32;
    }

    public static String now(){
        // Fallback, kept only if the GMT parse below fails: the true seconds since the epoch.
        long unixTime = new Date().getTime()/1000;

        String ts = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date().getTime());
        DateFormat dfDest = new SimpleDateFormat("yyyyMMddHHmmss");
        // Formatting in the default zone and then parsing that text as GMT counts local wall-clock
        // time as if it were UTC. At GMT+2, 12:00 local gives the epoch seconds of 12:00 UTC.
        dfDest.setTimeZone(TimeZone.getTimeZone("GMT"));

        try {
            unixTime = dfDest.parse(ts).getTime()/1000;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return unixTime +"";
    }

    public static Float wetBulbDPM(Float ta, Float rh, Float ts){

        Float tda =0.0F;

        if(connectedDevice.databaseUnits().equals("F")){
            ta = FtoC(ta);
            ts = FtoC(ts);
        }

        // The humidity is in percent and ta is in Celsius. With rh 0 this is 0, so aavp is 0 and
        // the result equals ta.
        Float avp = rh / 100.0F * 0.611F * (float) Math.exp( (17.27F * ta)  / (ta + 237.3F ));

        Float aavp = (avp * 4098F) / ((float)Math.pow(237.3F + ts, 2));
        Float denominator = 0.0668745F + aavp;

        if(denominator != 0){
            // Weighted mean of ta (fixed weight 0.0668745) and ts (weight aavp). If the
            // denominator were zero, tda would stay 0.
            tda = (0.0668745F * ta + aavp * ts)/denominator;
        }

        if(connectedDevice.databaseUnits().equals("F")){
            tda = CtoF(tda);
        }

        return tda;

    }

    public static String[] rtrValueNames(batch b, List<reading> readings){

        // A new array is built on each call, so overwriting name[0] never carries over to later
        // calls.
        String[] name = {"H","Spd", "Sa", "Sq", "Sz", "Sp", "Sv", "Ra", "Rq", "Rz", "Rp", "Rv", "Rt", "Rpc"};

        if(b.valueOnRTR3D("H")){
            return name;
        }

        if(b.valueOnRTR3D("HL")){
            name[0] = "HL";
            return name;
        }

        try {
            //take the first name from the first reading's attribute path
            if(readings.size() > 0){
                String[] data = readings.get(0).attr.split("/");
                // Takes the second slash-separated segment, e.g. "a/HX/b" gives "HX". An attr with
                // no slash throws here and leaves name[0] as "H".
                name[0] = data[1];
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return name;

    }

}
