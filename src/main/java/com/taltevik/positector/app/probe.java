/*
 * Maps each probe model to its display name, measurement category, metric and imperial range text,
 * label drawable and a pair of unit codes, and derives two string keys from these: a preference
 * group and a report layout. Both keys are decided first by whether the display name contains
 * "SPG" and then by the category, and only the report key also reads vpr and the batch definition.
 * The static lookups scan the constants in declaration order for the first whose display name
 * equals the given text and delegate to the instance methods, falling back to "6000" when nothing
 * matches.
 */
package com.taltevik.positector.app;

public class probe {

    //Measurement categories a probe can belong to.
    public enum MeasurementType {
        NONE,
        Thickness,
        DPM,
        RTR,
        p200,
        AT,
        SHD,
        Duplex,
        SST,
        DPMA,
        /**
         * No ProbeType constant uses LAST, and if one did, both switches would send it to their
         * default branch, giving "6000" (or "6000stat" for reports with vpr 5).
         */
        LAST
    }

    /**
     * Each constant passes display name, category, metric range, imperial range, drawable id and
     * two unit codes, in that order. Display names are not unique ("FTS", "FNTS" and "DPM" each
     * appear twice), so the name lookups below only ever return the first of each pair.
     */
    public enum ProbeType{
        /**
         * The overriding probename body returns the same text as the name field, so ProbeNone
         * behaves like the other constants through probename().
         */
        ProbeNone("NONE",MeasurementType.NONE,"NA", "NA", R.drawable.probelabeldpm,0,0){public String probename(){return "NONE";}},
        ProbeF("F",MeasurementType.Thickness,"0-1500microns","0-60mils", R.drawable.probelabel6000,1,0),
        ProbeN("N",MeasurementType.Thickness,"0-1500microns","0-60mils", R.drawable.probelabel6000,1,0),
        ProbeFN("FN",MeasurementType.Thickness,"0-1500microns","0-60mils", R.drawable.probelabel6000,1,0),
        ProbeFT("FT",MeasurementType.Thickness,"0-6mm","0-250mils", R.drawable.probelabel6000,2,0),
        ProbeFS("FS",MeasurementType.Thickness,"0-1500microns","0-60mils", R.drawable.probelabel6000,1,0),
        ProbeNS("NS",MeasurementType.Thickness,"0-1500microns","0-60mils", R.drawable.probelabel6000,1,0),
        ProbeFNS("FNS",MeasurementType.Thickness,"0-1500microns","0-60mils", R.drawable.probelabel6000,1,0),
        ProbeF0S("F0S",MeasurementType.Thickness,"0-1150microns","0-45mils", R.drawable.probelabel6000,1,0),
        ProbeF45S("F45S",MeasurementType.Thickness,"0-1150microns","0-45mils", R.drawable.probelabel6000,1,0),
        ProbeF90S("F90S",MeasurementType.Thickness,"0-1150microns","0-45mils", R.drawable.probelabel6000,1,0),
        ProbeN0S("N0S",MeasurementType.Thickness,"0-625microns","0-25mils", R.drawable.probelabel6000,1,0),
        ProbeN45S("N45S",MeasurementType.Thickness,"0-625microns","0-25mils", R.drawable.probelabel6000,1,0),
        ProbeN90S("N90S",MeasurementType.Thickness,"0-625microns","0-25mils", R.drawable.probelabel6000,1,0),
        ProbeFTS("FTS",MeasurementType.Thickness,"0-6mm","0-250mils", R.drawable.probelabel6000,2,0),
        ProbeNTS("NTS",MeasurementType.Thickness,"0-6mm","0-250mils", R.drawable.probelabel6000,2,0),
        ProbeFNTS("FNTS",MeasurementType.Thickness,"0-6mm","0-250mils", R.drawable.probelabel6000,2,0),
        ProbeFHS("FHS",MeasurementType.Thickness,"0-20mm","0-750mils", R.drawable.probelabel6000,2,0),
        ProbeNHS("NHS",MeasurementType.Thickness,"0-20mm","0-750mils", R.drawable.probelabel6000,2,0),
        ProbeFRS("FRS",MeasurementType.Thickness,"0-1500microns","0-60mils", R.drawable.probelabel6000,1,0),
        ProbeNRS("NRS",MeasurementType.Thickness,"0-1500microns","0-60mils", R.drawable.probelabel6000,1,0),
        ProbeFNRS("FNRS",MeasurementType.Thickness,"0-1500microns","0-60mils", R.drawable.probelabel6000,1,0),
        ProbeSPFS("SPFS",MeasurementType.Thickness,"0-1500microns","0-60mils", R.drawable.probelabel6000,1,0),
        ProbeNAS("NAS",MeasurementType.Thickness,"0-625microns","0-25mils", R.drawable.probelabel6000,1,0),
        ProbeAH31("AH",MeasurementType.DPM,"-20-80C","0-100%RH", R.drawable.probelabeldpm,4,5),
        ProbeDP("DPM",MeasurementType.DPM,"-20-80C","0-100%RH", R.drawable.probelabeldpm,4,5),
        ProbeCG_deprecated("UTS",MeasurementType.Thickness,"0-127mm","0-5inches", R.drawable.probelabel6000,2,0),
        /**
         * Shares "FTS" with ProbeFTS, which is declared earlier, so a lookup by name always
         * resolves to ProbeFTS; both carry identical arguments, so the keys come out the same.
         */
        ProbeFTbS("FTS",MeasurementType.Thickness,"0-6mm","0-250mils", R.drawable.probelabel6000,2,0),
        ProbeFNTbS("FNTS",MeasurementType.Thickness,"0-6mm","0-250mils", R.drawable.probelabel6000,2,0),
        Probe6100A("UCA",MeasurementType.Thickness,"0-2000microns","0-80mils", R.drawable.probelabel6000,1,0),
        Probe6100B("UCB",MeasurementType.Thickness,"0-2000microns","0-80mils", R.drawable.probelabel6000,1,0),
        Probe6100C("UCC",MeasurementType.Thickness,"0-2000microns","0-80mils", R.drawable.probelabel6000,1,0),
        Probe6100D("UCD",MeasurementType.Thickness,"0-2000microns","0-80mils", R.drawable.probelabel6000,1,0),
        ProbeFHSS("FKS",MeasurementType.Thickness,"0-13mm","0-500mils", R.drawable.probelabel6000,2,0),
        ProbeFPEN("FP",MeasurementType.Thickness,"0-1500microns","0-60mils", R.drawable.probelabel6000,1,0),
        ProbeNPEN("NP",MeasurementType.Thickness,"0-1500microns","0-60mils", R.drawable.probelabel6000,1,0),
        ProbeFNPEN("FNP",MeasurementType.Thickness,"0-1500microns","0-60mils", R.drawable.probelabel6000,1,0),
        ProbeFRF("FW",MeasurementType.Thickness,"0-1500microns","0-60mils", R.drawable.probelabel6000,1,0),
        ProbeNRF("NW",MeasurementType.Thickness,"0-1500microns","0-60mils", R.drawable.probelabel6000,1,0),
        ProbeFNRF("FNW",MeasurementType.Thickness,"0-1500microns","0-60mils", R.drawable.probelabel6000,1,0),
        ProbeNKS("NKS",MeasurementType.Thickness,"0-13mm","0-500mils", R.drawable.probelabel6000,2,0),
        ProbePG("PC",MeasurementType.Thickness,"20-110 microns","0.75-4.5 mils", R.drawable.probelabel6000,1,0),
        ProbeSPG("SPG",MeasurementType.Thickness,"0-625microns","0-25mils", R.drawable.probelabelspg,1,0),
        ProbeCG("UTG-C",MeasurementType.Thickness,"0-127 mm","0-5 inches", R.drawable.probelabelutg,2,0),
        ProbeME("UTG-M",MeasurementType.Thickness,"13-1000 microns","0-5 inches", R.drawable.probelabelutg,2,0),
        Probe200B("200-B",MeasurementType.p200,"13-1000 microns","0.5-40 mils", R.drawable.probelabel200,1,0),
        Probe200C("200-C",MeasurementType.p200,"50-3800 microns","2-150 mils", R.drawable.probelabel200,1,0),
        Probe200D("200-D",MeasurementType.p200,"50-7600 microns","2-300 mils", R.drawable.probelabel200,1,0),
        ProbeFTHS("FTHS",MeasurementType.Thickness,"0-6250um","0-250mils", R.drawable.probelabel6000,1,0),
        ProbeFLS("FLS",MeasurementType.Thickness,"0-38mm","0-1500mils", R.drawable.probelabel6000,2,0),
        ProbeFNGS("FNGS",MeasurementType.Thickness,"0-63.5mm","0-2500mils", R.drawable.probelabel6000,2,0),
        ProbeFHXS("FHXS",MeasurementType.Thickness,"0-10,000um","0-400mils", R.drawable.probelabel6000,1,0),
        ProbeRTRT("RTR-H",MeasurementType.RTR,"20-114microns","0.8-4.5mils", R.drawable.probelabelrtr,1,0),
        ProbeRTRP("RTR-P",MeasurementType.RTR,"20-114microns","0.8-4.5mils", R.drawable.probelabelrtr,1,0),
        /**
         * Same display name and arguments as ProbeDP, so name lookups resolve to ProbeDP and never
         * reach this constant.
         */
        ProbeDP2("DPM",MeasurementType.DPM,"-20-80C","0-100%RH", R.drawable.probelabeldpm,4,5),
        ProbeFXS("FXS",MeasurementType.Thickness,"0-1500microns","0-60mils", R.drawable.probelabel6000,1,0),
        ProbeSPGSC("SPG-CS",MeasurementType.Thickness,"0-1500microns","0-60mils", R.drawable.probelabelspg,1,0),
        ProbeATA("ATA",MeasurementType.AT,"","", R.drawable.probelabelata,1,0),
        ProbeSHDD("SHD-D",MeasurementType.SHD,"0-100 Shore D","", R.drawable.probelabelshd,1,0),
        ProbeSHDA("SHD-A",MeasurementType.SHD,"0-100 Shore A","", R.drawable.probelabelshd,1,0),
        ProbeDUPLEXS("FNDS",MeasurementType.Duplex,"0-1500microns","0-60mils", R.drawable.probelabel6000,1,0),
        ProbeSST("SST",MeasurementType.SST,"","", R.drawable.probelabelsst,1,0),
        ProbeDPA("DPM-A",MeasurementType.DPMA,"","", R.drawable.probelabeldpm,1,0),
        ProbeDP3("DPM-D",MeasurementType.DPMA,"","", R.drawable.probelabeldpm,1,0),
        ProbeSPGTS("SPG-TS",MeasurementType.Thickness,"","", R.drawable.probelabelspg,1,0),
        ProbeRTR3D("RTR-3D",MeasurementType.RTR,"","", R.drawable.probelabelrtr,1,0),
        ProbeDPMIR("DPM-IR",MeasurementType.DPMA,"","", R.drawable.probelabeldpm,4,5),
        /**
         * Its category is NONE, so despite the DPM label and unit codes it gets "none" as both
         * preference and report key.
         */
        ProbeIRT("IRT",MeasurementType.NONE,"","", R.drawable.probelabeldpm,4,5),
        ProbeCMMIS("CMMIS",MeasurementType.DPMA,"","", R.drawable.probelabeldpm,4,5),
        ProbeDPMR("DPMR",MeasurementType.DPMA,"","", R.drawable.probelabeldpm,4,5),
        ProbeBarcol("BHI",MeasurementType.SHD,"","", R.drawable.probelabel6000,1,0),
        /**
         * Being in the Thickness category, this sentinel gets "6000" for preferences and
         * "6000"/"6000stat" for reports, not "none".
         */
        ProbeTypeLast("LAST",MeasurementType.Thickness,"NA", "NA", R.drawable.probelabel6000,0,0);


        private final String name;
        private final MeasurementType measurementType;
        /**
         * Filled from the constructor's fourth argument, which holds the mils/inches text; the
         * metric text comes third.
         */
        private final String rangeImperial;
        private final String rangeMetric;
        /**
         * Android drawable resource id for the probe's label image.
         */
        private final int icon;
        /**
         * Exposed only together with units2 through units(); the pairs in the table are (0,0),
         * (1,0), (2,0) and (4,5).
         */
        private final int units1;
        private final int units2;

        public String probename(){
            return this.name;
        }
        public MeasurementType probemeasurementType(){return this.measurementType;}
        public String proberangeImperial(){return this.rangeImperial;}
        public String proberangeMetric(){return this.rangeMetric;}
        public int probeIcon(){return this.icon;}
        /**
         * A fresh two-element array is built on each call, so a caller that changes it leaves the
         * constant untouched.
         */
        public int[] units(){return new int[]{this.units1,this.units2};}

        ProbeType(String name, MeasurementType type,String rangeMetric, String rangeImperial,int icon,int units1,int units2){
            this.name=name;
            this.measurementType=type;
            this.rangeMetric=rangeMetric;
            this.rangeImperial=rangeImperial;
            this.icon=icon;
            this.units1=units1;
            this.units2=units2;
        }

        /**
         * vpr is never read, so the key depends only on the display name and category. For example
         * SPG-CS gives "spg", FNDS (Duplex) gives "6000" and DPM-A gives "dpma".
         */
        public String prefType(int vpr){
            // Substring match, so SPG, SPG-CS and SPG-TS all take this branch whatever their
            // category.
            if (this.name.contains("SPG")) {
                return "spg";
            } else {
                // Switches on the enum's text form, which here is the constant name; renaming a
                // MeasurementType constant without editing these case labels would silently move
                // it into the default branch.
                switch (measurementType.toString()) {
                    case "NONE":
                        return "none";
                    case "DPM":
                        return "dpm";
                    case "DPMA":
                        return "dpma";
                    case "AT":
                        return "ata";
                    case "RTR":
                            return "rtr";
                    case "p200":
                        return "200";
                    case "SHD":
                        return "shd";
                    case "SST":
                        return "sst";
                    case "Thickness":
                    case "Duplex":
                    default:
                        return "6000";

                }
            }
        }

        /**
         * Chooses the report layout. A batchDefn containing "<labels>" selects "v2" for every probe,
         * ahead of the SPG and category checks, and batchDefn must not be null. vpr only
         * refines RTR (14), Duplex (2), SST (8), and Thickness or other categories (5).
         */
        public String reportType(int vpr, String batchDefn){
            if (batchDefn.contains("<labels>")){
                return "v2";
            } else {
                // The SPG check comes before the category switch, so SPG probes never get
                // "6000stat", even with vpr 5.
                if (this.name.contains("SPG")) {
                    return "spg";
                } else {
                    switch (measurementType.toString()) {
                        case "NONE":
                            return "none";
                        case "DPM":
                            return "dpm";
                        case "DPMA":
                            return "dpma";
                        case "AT":
                            return "ata";
                        case "RTR":
                            // The layout is chosen by vpr, not by the probe name: RTR-3D with vpr
                            // 6 gives "rtr", while RTR-H with vpr 14 gives "rtr3d".
                            if (vpr == 14) {
                                return "rtr3d";
                            } else {
                                return "rtr";
                            }
                        case "p200":
                            return "200";
                        case "SHD":
                            return "shd";
                        case "Duplex":
                            // Duplex probes share the plain "6000" layout unless vpr is 2; they
                            // never get "6000stat".
                            if (vpr == 2) {
                                return "duplex";
                            } else {
                                return "6000";
                            }
                        case "SST":
                            if (vpr == 8) {
                                return "sst8";
                            } else {
                                return "sst";
                            }
                        // The default also catches LAST and any category added later. For example
                        // F with vpr 5 gives "6000stat", and with vpr 4 gives "6000".
                        case "Thickness":
                        default:
                            if (vpr == 5) {
                                return "6000stat";
                            } else {
                                return "6000";
                            }

                    }
                }
            }
        }
    }


        /**
         * Finds the first constant whose name equals probeName, in declaration order. An unknown
         * or null probeName returns "6000" without looking at batchDefn, so such a probe never
         * gets "v2". vpr is unboxed only on a match, so a null vpr throws NullPointerException
         * only when probeName is known.
         */
        public static String reportType(String probeName, Integer vpr, String batchDefn){
        // values() returns a new copy of the constant array on each call, and the loop is a linear
        // scan over about seventy entries.
        for(ProbeType probetype : ProbeType.values()){
            // The first declared constant with this display name wins, which decides the outcome
            // for the duplicated names.
            if(probetype.name.equals(probeName)){
                return probetype.reportType(vpr,batchDefn);
            }
        }
        return "6000";
    }

    /**
     * Uses the same first-match lookup as the static reportType. vpr is unboxed to int when a
     * match is found, so a null vpr throws NullPointerException only for known names, even though
     * the instance method ignores it.
     */
    public static String prefType(String probeName, Integer vpr){
        for(ProbeType probetype : ProbeType.values()){
            if(probetype.name.equals(probeName)){
                return probetype.prefType(vpr);
            }
        }
        return "6000";
    }

}
