/*
 * Holds the data of a project: descriptive fields, ambient instrument settings and areas, each
 * with a picture and a list of holes. Each hole stores its position, probe identity and timestamps
 * and readings as strings, can be serialized without its on-screen view, and computes whole hours
 * between probing and measuring.
 */
package com.taltevik.positector.app;

import android.widget.ImageView;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class project{
    int id;
    String title;
    String project_name;
    String affiliation;
    String inspector;
    String ambient_type;
    String ambient_sn;
    String units;
    String ambient_last_cal;
    String hole_depth;
    String notes;
    String address;
    int set_point;
    boolean ambient_lock;
    int last_area;





    public static class hole implements Serializable {
        int id=0;
        String note;
        int x=0;
        int y=0;
        int area_id=0;
        int probe_sn=0;
        int probe_type=0;
        String location="";
        String depth="";
        String time_drilled="";
        String time_probed="";
        String time_measured="";
        String probe_last_cal="";
        String probe_rh="";
        String probe_ta="";
        String ambient_rh="";
        String ambient_ta="";
        /**
         * Transient, so the view is not serialized and is null after deserialization until
         * setImageView is called again.
         */
        transient ImageView widget;
        /**
         * A hole counts as set up once either its probe serial or probe type is nonzero; a new
         * hole starts with both at zero.
         */
        boolean initialized(){
            return this.probe_sn!=0||this.probe_type!=0;
        }
        void setImageView(ImageView ib){
            this.widget=ib;

        }
        String timeElapsed(){
        try {
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date d1 = format.parse(this.time_measured);
            Date d2 = format.parse(this.time_probed);
            // Millisecond difference using the default time zone for both parsed dates.
            long diff = d1.getTime() - d2.getTime();

            // whole hours from probing to measuring
            return String.format("%.0f", (float)(diff / 1000 / 60 / 60));
        } catch (Exception e) {
            // Reached when either time string is empty or does not parse, and also when one is
            // null.
            return "0";
        }
        }
        hole(){}
        hole(int x, int y){
            this.x=x;
            this.y=y;
        }
    }

    public static class area {
        int project_id;
        int id;
        int width;
        int height;
        String picture;
        String area_name;
        ArrayList<hole> holes;
    }

}
