/*
 * The start command's host: runs the app from its launcher (MainActivity) in Robolectric, which
 * stands in for the phone, and takes a list of steps from the system property "steps", separated
 * by ';':
 *   tap:TEXT          tap the view, list row, dialog item or pop-up menu item showing TEXT
 *   type:FIELD=TEXT   type into the field with id name FIELD (or the n-th field of a dialog)
 *   back              press Back
 *   answer:BUTTON     press the dialog button showing BUTTON
 *   menu:TITLE        pick an action-bar menu item
 *   touch:X,Y         touch the screen at X,Y (pixels), e.g. the plan of a project area
 *   drag:X1,Y1,X2,Y2  drag a finger from X1,Y1 to X2,Y2, e.g. to draw on a picture
 *   wait              let background work (network) finish and its progress dialog close
 *   reading:V1|V2...  the stand-in gauge sends a reading with these values
 * The stand-in cloud server (CloudServer.java) runs on 127.0.0.1 and the app syncs with it.
 * The stand-in gauge (Gauge.java) advertises before the app starts: by default a SmartLink
 * ("WiEx") with the probe whose probe.ProbeType index -Dprobe gives (7 FNS by default, 52 RTR-H,
 * 25 DPM), in that probe's second units; -Dgauge=PosiTector is a PosiTector that transfers two
 * batches, the first reading with a picture; -Dgauge=DPMR a recorder with a three-reading log;
 * -Dgauge=CMMIS an RH probe that advertises its RH and Ta; -Dgauge=none no gauge.
 * After each step it prints the texts of the screen on top; at the end it copies each file offered
 * to another app (a report) to the current folder and saves a screenshot to the file named by the
 * property "shot" (screen.png by default). The app's own debug output is
 * kept off the console.
 */
package com.taltevik.positector.app;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        PrintStream console = System.out;
        System.setOut(new PrintStream(OutputStream.nullOutputStream()));
        try {
            Phone phone = new Phone();
            CloudServer server = new CloudServer().start();
            Gauge gauge = null;
            switch (System.getProperty("gauge", "WiEx")) {
                case "WiEx":
                    int probeIndex = Integer.getInteger("probe", 7);
                    gauge = Gauge.smartLink("00:11:22:33:44:55", probeIndex, probe.ProbeType.values()[probeIndex].units()[1], 1234, 5678);
                    break;
                case "PosiTector":
                    gauge = new Gauge("PosiTector", "00:11:22:33:44:77");
                    gauge.gageSn = 4321;
                    String a = "B00001_0004321_20240101_120000", b = "B00002_0004321_20240102_120000";
                    String picture = android.util.Base64.encodeToString(Phone.photo(android.graphics.Color.rgb(160, 90, 40)), android.util.Base64.NO_WRAP);
                    gauge.transfer.add("<rbhead>\nbatch_uid,batch_name,timestamp,probe_type,probe_sn,vpr\n</rbhead>\n<rb>\n" + a + ",Pipe A,1704110400,FNS,99,1\n</rb>");
                    gauge.transfer.add("<rb>\n" + b + ",Pipe B,1704196800,FNS,99,1\n</rb>");
                    gauge.transfer.add("<bhead>\nbatch_uid,seq_no,value_no,set_no,value,significant,units,timestamp,picture\n</bhead>\n<b>\n"
                            + a + ",1,0,0,3.2,1,mils,1704110500," + picture + "\n" + a + ",2,0,0,3.4,1,mils,1704110600,\n"
                            + b + ",1,0,0,5.0,1,mils,1704196900,\n</b>");
                    break;
                case "CMMIS":
                    gauge = new Gauge("CMMIS", "00:11:22:33:44:99");
                    gauge.probeType = 0x44;
                    gauge.probeSn = 3001;
                    gauge.modes[0] = 4;
                    gauge.advertRh = 72.5f;
                    gauge.advertTa = 20.0f;
                    gauge.advertTime = System.currentTimeMillis() / 1000;
                    break;
                case "DPMR":
                    gauge = new Gauge("DPMR", "00:11:22:33:44:88");
                    gauge.probeType = 69;
                    gauge.probeSn = 555;
                    gauge.modes[0] = 4;
                    for (int i = 0; i < 3; i++) gauge.log.add(new float[]{45 + i, 21 - i, 40 + i});
                    break;
            }
            if (gauge != null) {
                server.gauges.put(String.valueOf(gauge.gageSn), gauge.name);
                gauge.advertise();
            }
            phone.start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
            console.print(phone.screen());
            for (String step : System.getProperty("steps", "").split(";")) {
                step = step.trim();
                if (step.isEmpty()) continue;
                String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
                switch (step.contains(":") ? step.substring(0, step.indexOf(':')) : step) {
                    case "tap": phone.tap(arg); break;
                    case "type": phone.type(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1)); break;
                    case "back": phone.back(); break;
                    case "answer": phone.answer(arg); break;
                    case "menu": phone.menu(arg); break;
                    case "touch": phone.touch(Float.parseFloat(arg.split(",")[0]), Float.parseFloat(arg.split(",")[1])); break;
                    case "drag": {
                        String[] at = arg.split(",");
                        phone.drag(Float.parseFloat(at[0]), Float.parseFloat(at[1]), Float.parseFloat(at[2]), Float.parseFloat(at[3]));
                        break;
                    }
                    case "wait": phone.waitFor(() -> netController.netTransferActiveBatch == null && !(phone.dialog() instanceof android.app.ProgressDialog)); break;
                    case "reading": gauge.reading(arg.split("\\|")); phone.settle(); break;
                    default: throw new IllegalArgumentException("Unknown step: " + step);
                }
                console.println(">> " + step);
                console.print(phone.screen());
            }
            for (Intent offered : phone.offered) {
                console.println("offered to another app: " + offered);
                // An offered file (a report) is copied to the current folder, to be opened after the run.
                File file = phone.offeredFile(offered);
                if (file != null && file.isFile()) {
                    File copy = new File(file.getName()).getAbsoluteFile();
                    java.nio.file.Files.copy(file.toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    console.println("  saved as " + copy);
                }
            }
            File shot = new File(System.getProperty("shot", "screen.png")).getAbsoluteFile();
            phone.screenshot(shot);
            console.println("screenshot: " + shot);
            server.stop();
        } finally {
            System.setOut(console);
        }
    }
}
