/*
 * Holds the state of one connected gauge in static fields and turns its raw bytes into display
 * text. Every field is static, so the state is shared across the process. disconnect() puts each
 * field back to its declared starting value, so -1, empty strings and null mean "not known yet".
 * The modes array drives the unit lookups and the flag getters. calOffsets feeds the little-endian
 * float getters, and calString() formats those floats with localized labels from
 * MainActivity.context. The trailing constants hold one UUID string for each named device value.
 */
package com.taltevik.positector.app;

public class connectedDevice
{
    public static boolean connected;
    public static int battery = -1;
    public static String firmware = "";
    public static boolean locked;
    public static int key = -1;
    public static int lockkey = -1;
    /**
     * Byte 0 indexes units.values() and bytes 1 to 6 are read by nlock() through linearize(), so
     * the array needs at least seven bytes before those getters run.
     */
    public static byte[] modes;
    public static byte[] cals;
    /**
     * getCalOffset() reads bytes 0 to 3 and the two-point getters reach byte 19, so a one-point
     * layout needs 4 bytes and a two-point layout needs 20.
     */
    public static byte[] calOffsets;
    /**
     * Selects the text calString() builds; -1 and any value outside 3 and 5 to 9 give an empty
     * string.
     */
    public static int calType = -1;
    public static int calIndex = -1;
    /**
     * Used as an ordinal into probe.ProbeType, so it must stay below the number of constants.
     */
    public static int probe_sn = -1;
    public static int gage_sn = -1;
    public static int probe_type = -1;
    public static String substrate = "";
    public static String gage_type = "";
    public static int state = -1;


    /**
     * Maps the unknown marker -1 (or any negative value) to the first ProbeType constant, so
     * callers always get a type even before a probe is reported.
     */
    static probe.ProbeType probe() {
        return (probe_type > -1 ? probe.ProbeType.values()[probe_type] : probe.ProbeType.values()[0]);
    }

    /**
     * Afterwards modes and calOffsets are null, so databaseUnits() and displayUnits() return ""
     * and the mode and calibration getters must not be called until new bytes arrive.
     */
    public static void disconnect() {
        connected = false;
        locked = false;
        probe_sn = -1;
        gage_sn = -1;
        probe_type = -1;
        gage_type = "";
        battery = -1;
        substrate = "";
        calIndex = -1;
        calType = -1;
        firmware = "";
        key = -1;
        lockkey = -1;
        modes = null;
        cals = null;
        calOffsets = null;
        state = -1;
    }

    /**
     * modes[0] indexes values() by ordinal, so reordering or inserting constants changes which
     * unit every stored mode byte selects.
     */
    public enum units
    {
        UnitsMils("mils"),
        UnitsMicons("microns"),
        UnitsMM("mm"),
        UnitsInch("inch"),
        UnitsC("C"),
        UnitsF("F"),
        UnitsPercentRH("%"),
        UnitsPerInchSq("/inch^2"),
        UnitsPerMMSq("/mm^2"),
        UnitsPSI("psi"),
        UnitsMPA("MPa"),
        UnitsNPerMMSq("N/mm^2"),
        UnitsN("N"),
        UnitsSeconds("s"),
        UnitsPSIPerSecond("psi/s"),
        UnitsMPAPerSecond("MPa/s"),
        UnitsNPerMMSqPerSecond("N/mm^2/s"),
        UnitsNPerSecond("N/s"),
        UnitsShoreD("Shore D"),
        UnitsShoreA("Shore A"),
        UnitsUSPerCM("uS/cm"),
        UnitsMSPerM("mS/m"),
        UnitsmgNaClm2("mg NaCl/m^2"),
        UnitsugNaClcm2("ug NaCl/cm^2"),
        Unitsmgclm2("mg Cl/m^2"),
        Unitsugclcm2("ug Cl/cm^2"),
        UnitsMl("ml"),
        UnitsPerCm("1/cm"),
        UnitsPerInch("1/in"),
        UnitsMperS("m/s"),
        UnitsFtPerS("ft/s"),
        UnitsKMperHour("km/hr"),
        UnitsMilesPerHour("mph"),
        UnitsKn("kn"),
        UnitsFtPerMin("ft/min");


        String displayString;
        units(String displayString)
        {
            this.displayString = displayString;
        }

        /**
         * Returns the raw display string, which databaseUnits() passes on unchanged and
         * displayUnits() rewrites.
         */
        public String toString() {
            return displayString;
        }
    };

    /**
     * Keeps the plain "^2" spelling, e.g. UnitsPerMMSq gives "/mm^2", with no degree sign or
     * superscript added.
     */
    public static String databaseUnits(){
        return (modes != null ? units.values()[modes[0]].toString() : "");
    }

    public static String displayUnits() {
        if (modes != null) {
            String unit = units.values()[modes[0]].toString();
            // Temperature units get a leading degree sign, e.g. UnitsF becomes "°F", and every
            // other unit only has its squared marker rewritten.
            switch (unit) {
                case "C":
                case "F":
                    unit = "\u00B0" + unit;
                    break;
                default:
                    // Turns both the caret form and the HTML entity form into the superscript two,
                    // e.g. "N/mm^2/s" becomes "N/mm²/s"; strings without either marker pass
                    // through unchanged.
                    unit = unit.replace("^2","\u00B2")
                            .replace("&#x00b2;","\u00B2");
                    break;
            }
            return unit;
        }
        return "";
    }

    public static String gageDisplayName(){
        return gageDisplayName(gage_type);
    }

    /**
     * Only one gage type string is renamed; every other value, including "", is returned as given.
     */
    public static String gageDisplayName(String s){
        switch(s){
            case "WiEx": return "SmartLink";
        }
        return s;
    }

    /**
     * Masking with 0xff reads the byte as unsigned, and a flag counts as on only when the byte is
     * exactly 1; any other value reads as off.
     */
    public static boolean nlock(){ return (modes[1]&0xff) == 1;}
    public static boolean fast(){ return (modes[2]&0xff) == 1;}
    public static boolean scan(){ return (modes[3]&0xff) == 1;}
    public static boolean hires(){ return (modes[4]&0xff) == 1;}
    /**
     * Returns the unsigned byte, 0 to 255, rather than a flag.
     */
    public static int tapetype(){ return (modes[5]&0xff);}
    public static boolean linearize(){ return (modes[6]&0xff) == 1;}

    // calOffsets holds consecutive little-endian floats: offset, start1, target1, start2, target2
    public static float getCalOffset(){ return Float.intBitsToFloat((calOffsets[0]&0xff) | (calOffsets[1]&0xff)<<8 | (calOffsets[2]&0xff)<<16 | (calOffsets[3]&0xff)<<24);}
    /**
     * Each getter assembles four bytes lowest first into IEEE float bits; for example bytes 00 00
     * 80 3F give 0x3F800000, which is 1.0f.
     */
    public static float getCalStart1(){ return Float.intBitsToFloat((calOffsets[4]&0xff) | (calOffsets[5]&0xff)<<8 | (calOffsets[6]&0xff)<<16 | (calOffsets[7]&0xff)<<24);}
    public static float getCalTarget1(){ return Float.intBitsToFloat((calOffsets[8]&0xff) | (calOffsets[9]&0xff)<<8 | (calOffsets[10]&0xff)<<16 | (calOffsets[11]&0xff)<<24);}
    public static float getCalStart2(){ return Float.intBitsToFloat((calOffsets[12]&0xff) | (calOffsets[13]&0xff)<<8 | (calOffsets[14]&0xff)<<16 | (calOffsets[15]&0xff)<<24);}
    public static float getCalTarget2(){ return Float.intBitsToFloat((calOffsets[16]&0xff) | (calOffsets[17]&0xff)<<8 | (calOffsets[18]&0xff)<<16 | (calOffsets[19]&0xff)<<24);}

    /**
     * Cases 5 and 8 state a non-factory zero and cases 6 and 7 a factory zero. Cases 6 and 8 add
     * the one-point offset, cases 7 and 9 add both start/target pairs, and sections are joined by
     * "|". Values use %.1f in the default locale, so an offset of 2.0f prints "2.0" or "2,0"
     * depending on locale.
     */
    public static String calString() {
        switch(calType){
            case 5: return MainActivity.context.getString(R.string.calNonFactoryZero);
            case 6: return MainActivity.context.getString(R.string.calFactoryZero) + String.format(" |" + MainActivity.context.getString(R.string.onePtCal) + "|" + MainActivity.context.getString(R.string.offset) + " = %.1f",getCalOffset());
            case 7: return MainActivity.context.getString(R.string.calFactoryZero) + String.format("|" + MainActivity.context.getString(R.string.twoPtCal)+ "|" + MainActivity.context.getString(R.string.first) + " " + MainActivity.context.getString(R.string.start) + " = %.1f|" +  MainActivity.context.getString(R.string.first) + " " + MainActivity.context.getString(R.string.target) + " = %.1f|" + MainActivity.context.getString(R.string.second) + " " + MainActivity.context.getString(R.string.start) + " = %.1f|" + MainActivity.context.getString(R.string.second) + " " + MainActivity.context.getString(R.string.target) + " = %.1f",getCalStart1(),getCalTarget1(), getCalStart2(), getCalTarget2());
            case 8: return MainActivity.context.getString(R.string.calNonFactoryZero) + String.format(" |" + MainActivity.context.getString(R.string.onePtCal)+ "|" + MainActivity.context.getString(R.string.offset) + " = %.1f",getCalOffset());
            case 9: return MainActivity.context.getString(R.string.calNonFactoryZero) + String.format("|" + MainActivity.context.getString(R.string.twoPtCal)+ "|" + MainActivity.context.getString(R.string.first) + " " + MainActivity.context.getString(R.string.start) + " = %.1f|" +  MainActivity.context.getString(R.string.first) + " " + MainActivity.context.getString(R.string.target) + " = %.1f|" + MainActivity.context.getString(R.string.second) + " " + MainActivity.context.getString(R.string.start) + " = %.1f|" + MainActivity.context.getString(R.string.second) + " " + MainActivity.context.getString(R.string.target) + " = %.1f",getCalStart1(),getCalTarget1(), getCalStart2(), getCalTarget2());
            case 3: return MainActivity.context.getString(R.string.calFactorySettings);
        }

        return "";
    }

    /**
     * All entries share the same text after the first group and differ only in its last two hex
     * digits.
     */
    public static final String UUID_SERV = "5347aac0-fb94-11e2-a8e4-f23c91aec05e";
    public static final String UUID_probe_type = "5347aac1-fb94-11e2-a8e4-f23c91aec05e";
    public static final String UUID_probe_sn = "5347aac2-fb94-11e2-a8e4-f23c91aec05e";
    public static final String UUID_led = "5347aac3-fb94-11e2-a8e4-f23c91aec05e";
    public static final String UUID_button = "5347aac4-fb94-11e2-a8e4-f23c91aec05e";
    public static final String UUID_battery = "5347aac5-fb94-11e2-a8e4-f23c91aec05e";
    public static final String UUID_reading_enable = "5347aac6-fb94-11e2-a8e4-f23c91aec05e";
    public static final String UUID_reading = "5347aac7-fb94-11e2-a8e4-f23c91aec05e";
    public static final String UUID_modes = "5347aac8-fb94-11e2-a8e4-f23c91aec05e";
    public static final String UUID_reset = "5347aac9-fb94-11e2-a8e4-f23c91aec05e";
    public static final String UUID_cals_state = "5347aaca-fb94-11e2-a8e4-f23c91aec05e";
    public static final String UUID_cal_ops = "5347aacb-fb94-11e2-a8e4-f23c91aec05e";
    public static final String UUID_lock_key = "5347aacc-fb94-11e2-a8e4-f23c91aec05e";
    public static final String UUID_sn = "5347aacd-fb94-11e2-a8e4-f23c91aec05e";
    public static final String UUID_rev = "5347aacf-fb94-11e2-a8e4-f23c91aec05e";
    public static final String UUID_cal = "5347aad0-fb94-11e2-a8e4-f23c91aec05e";
    public static final String UUID_reset_poweroff = "5347aad1-fb94-11e2-a8e4-f23c91aec05e";

    public static final String UUID_Tx = "5347aad2-fb94-11e2-a8e4-f23c91aec05e";
    public static final String UUID_Rx = "5347aad3-fb94-11e2-a8e4-f23c91aec05e";
    public static final String UUID_key = "5347aace-fb94-11e2-a8e4-f23c91aec05e";

}
