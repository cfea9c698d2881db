/*
 * Shows one hole's record in an editable form, lets the user stamp drill and insert times, pick a
 * probe from nearby wireless devices and pull humidity and temperature readings, then writes the
 * edited values back to the database. onCreate copies the hole's fields into the views and wires
 * every button. Readings come either straight from the cached device list or from MainActivity via
 * startActivityForResult, with request code 0 for the hole probe and 1 for the ambient probe, and
 * are applied in onActivityResult. A shared fieldChanged flag, set by edits and readings, makes
 * onBackPressed ask before leaving; save and the dialog answers clear it and call onBackPressed
 * again to finish.
 */
package com.taltevik.positector.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Edit screen for a single hole; the hole arrives in the launching intent and leaves only through
 * save, which hands it to the database.
 */
public class ProjectHoleActivity extends AppCompatActivity {

    /**
     * Hole being edited, read from the "hole" intent extra; a few handlers write to it directly,
     * but save overwrites most fields from the views.
     */
    project.hole currentHole;

    /**
     * True while the form holds changes that have not been saved; onBackPressed reads it to decide
     * whether to prompt.
     */
    boolean fieldChanged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hole_view);
        getSupportActionBar().show();
        // The extra must be present and hold a project.hole, otherwise the field reads below fail.
        currentHole = (project.hole) getIntent().getSerializableExtra("hole");

        ((TextView) findViewById(R.id.holeSerialNumberText)).setText(currentHole.probe_sn == 0 ? "" : currentHole.probe_sn + "");
        ((TextView) findViewById(R.id.holeLocationText)).setText(currentHole.location);
        ((TextView) findViewById(R.id.holeDepthText)).setText(currentHole.depth);
        ((TextView) findViewById(R.id.holeDrilledText)).setText(currentHole.time_drilled);
        ((TextView) findViewById(R.id.holeInsertedText)).setText(currentHole.time_probed);
        ((TextView) findViewById(R.id.holeMeasuredText)).setText(currentHole.time_measured);
        ((TextView) findViewById(R.id.holeLastCalText)).setText(currentHole.probe_last_cal);
        ((TextView) findViewById(R.id.holeRHText)).setText(currentHole.probe_rh + "");
        ((TextView) findViewById(R.id.holeTaText)).setText(currentHole.probe_ta + "");
        ((TextView) findViewById(R.id.holeAmbientRHText)).setText(currentHole.ambient_rh + "");
        ((TextView) findViewById(R.id.holeAmbientTaText)).setText(currentHole.ambient_ta + "");
        ((TextView) findViewById(R.id.holeNotesText)).setText((currentHole.note));

        // One shared watcher marks the form dirty after any edit to any field it is attached to.
        TextWatcher textWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                fieldChanged = true;
            }
        };

        ((TextView) findViewById(R.id.holeSerialNumberText)).addTextChangedListener(textWatcher);
        ((TextView) findViewById(R.id.holeLocationText)).addTextChangedListener(textWatcher);
        ((TextView) findViewById(R.id.holeDepthText)).addTextChangedListener(textWatcher);
        ((TextView) findViewById(R.id.holeDrilledText)).addTextChangedListener(textWatcher);
        ((TextView) findViewById(R.id.holeInsertedText)).addTextChangedListener(textWatcher);
        ((TextView) findViewById(R.id.holeMeasuredText)).addTextChangedListener(textWatcher);
        ((TextView) findViewById(R.id.holeLastCalText)).addTextChangedListener(textWatcher);
        ((TextView) findViewById(R.id.holeRHText)).addTextChangedListener(textWatcher);
        ((TextView) findViewById(R.id.holeTaText)).addTextChangedListener(textWatcher);
        ((TextView) findViewById(R.id.holeAmbientRHText)).addTextChangedListener(textWatcher);
        ((TextView) findViewById(R.id.holeAmbientTaText)).addTextChangedListener(textWatcher);
        ((TextView) findViewById(R.id.holeNotesText)).addTextChangedListener(textWatcher);

        // Reset after all views are filled so the screen opens in the unchanged state.
        fieldChanged = false;
        // The reading button only makes sense with a probe assigned; serial 0 means none, matching
        // the empty serial text shown above.
        if (currentHole.probe_sn == 0) {
            findViewById(R.id.holeRHButton).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.holeRHButton).setVisibility(View.VISIBLE);
        }

        // Format used to stamp the drilled and inserted times with the current clock, for example
        // year-month-day followed by 24-hour time.
        final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        System.out.println(currentHole.x + "," + currentHole.y);
        System.out.println("devices:" + MapViewActivity.availableDevices.size());
        findViewById(R.id.holeDrilledButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditText) findViewById(R.id.holeDrilledText)).setText(dateFormat.format(new Date().getTime()));
                fieldChanged = true;
            }
        });
        findViewById(R.id.holeInsertedButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditText) findViewById(R.id.holeInsertedText)).setText(dateFormat.format(new Date().getTime()));
                fieldChanged = true;
            }
        });
        // Looks up the probe whose serial is in the serial field among the devices currently seen
        // and either copies its cached reading or opens MainActivity to take one (request code 0).
        findViewById(R.id.holeRHButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Compared as text, so the field must hold exactly the serial digits; an empty
                // field matches nothing and ends in the not-in-range toast.
                String probe_sn = ((TextView) findViewById(R.id.holeSerialNumberText)).getText().toString();

                fieldChanged = true;
                boolean deviceFound = false;
                for (final MapViewActivity.bleDevice ble : MapViewActivity.availableDevices) {
                    if (("" + ble.probeSN).equals(probe_sn)) {
                        deviceFound = true;
                        System.out.println("clicked " + ble.probeSN);
                        // For this probe type, unless its tis value is "rev1", the advertised
                        // status, tis and time are used as the RH, temperature and measured time
                        // without connecting.
                        if (ble.probeType == 0x44 && !ble.tis.equals("rev1")) {
                            currentHole.probe_rh = ble.status;
                            currentHole.probe_ta = ble.tis;
                            currentHole.time_measured = ble.time;
                            ((TextView) findViewById(R.id.holeRHText)).setText(ble.status);
                            ((TextView) findViewById(R.id.holeTaText)).setText(ble.tis);
                            ((TextView) findViewById(R.id.holeMeasuredText)).setText(ble.time);
                            // Skips the connection path for this device and keeps scanning the
                            // rest of the list.
                            continue;
                        }
                        // A device with a lock key is only connected if the probe table holds a
                        // row with that key; otherwise the search stops here with deviceFound
                        // already true, so no toast appears.
                        if (ble.lockKey > 0) {
                            int count = MapViewActivity.database.queryForInt("SELECT COUNT(*) c FROM probe WHERE lock_key='" + ble.lockKey + "';", "c");
                            if (count > 0) {
                                connectedDevice.locked = true;
                            } else {
                                break;
                            }
                        } else {
                            connectedDevice.locked = false;
                        }
                        // Device details are stored on connectedDevice before MainActivity starts
                        // so that activity can read them.
                        connectedDevice.gage_type = ble.device.getName();
                        if (connectedDevice.gage_type.equals("PosiTector")) {
                            connectedDevice.gage_sn = ble.probeSN;
                        }
                        // This device name with probe_type 0 is refused with a toast and the scan
                        // continues.
                        if (connectedDevice.gage_type.equals("WiEx") && connectedDevice.probe_type == 0) {
                            Toast.makeText(ProjectHoleActivity.this, R.string.probe_not_supported, Toast.LENGTH_LONG).show();
                            continue;
                        }
                        // connect_mode and the project's units go with the device name and address
                        // so the reading comes back tagged with its own units for conversion in
                        // onActivityResult.
                        final Intent intent = new Intent(ProjectHoleActivity.this, MainActivity.class);
                        intent.putExtra("DEVICE_NAME", ble.device.getName());
                        intent.putExtra("DEVICE_ADDRESS", ble.device.getAddress());
                        intent.putExtra("connect_mode", 1);
                        intent.putExtra("units", MapViewActivity.currentProject.units);

                        // Request code 0 routes the result to the hole's probe RH, temperature and
                        // measured time.
                        startActivityForResult(intent, 0);
                    }
                }

                // Shown only when no listed device had a matching serial.
                if (!deviceFound) {
                    Toast.makeText(ProjectHoleActivity.this, "This device is not in range", Toast.LENGTH_LONG).show();
                }

            }
        });

        // With an ambient lock the ambient fields get no input type, so they can't be typed into
        // and are filled only from the ambient probe; without it the ambient reading button is
        // hidden.
        if (MapViewActivity.currentProject.ambient_lock) {
            ((EditText) findViewById(R.id.holeAmbientTaText)).setBackgroundColor(Color.WHITE);
            ((EditText) findViewById(R.id.holeAmbientTaText)).setInputType(InputType.TYPE_NULL);

            ((EditText) findViewById(R.id.holeAmbientRHText)).setBackgroundColor(Color.WHITE);
            ((EditText) findViewById(R.id.holeAmbientRHText)).setInputType(InputType.TYPE_NULL);
            findViewById(R.id.holeAmbientRHButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The ambient probe is fixed per project, so its serial comes from the project
                    // rather than from a field on this screen.
                    final String probe_sn = MapViewActivity.currentProject.ambient_sn;

                    boolean deviceFound = false;
                    for (final MapViewActivity.bleDevice ble : MapViewActivity.availableDevices) {
                        if (("" + ble.probeSN).equals(probe_sn)) {
                            deviceFound = true;
                            // Same cached-reading shortcut as the hole probe, but only RH and
                            // temperature are filled; the measured time is left unchanged.
                            if (ble.probeType == 0x44 && !ble.tis.equals("rev1")) {
                                currentHole.ambient_rh = ble.status;
                                currentHole.ambient_ta = ble.tis;
                                ((TextView) findViewById(R.id.holeAmbientRHText)).setText(ble.status);
                                ((TextView) findViewById(R.id.holeAmbientTaText)).setText(ble.tis);
                                continue;
                            }
                            System.out.println("clicked " + ble.probeSN);
                            // Same lock-key rule as the hole probe: an unknown key ends the search
                            // without a toast.
                            if (ble.lockKey > 0) {
                                int count = MapViewActivity.database.queryForInt("SELECT COUNT(*) c FROM probe WHERE lock_key='" + ble.lockKey + "';", "c");
                                if (count > 0) {
                                    connectedDevice.locked = true;
                                } else {
                                    break;
                                }
                            } else {
                                connectedDevice.locked = false;
                            }
                            connectedDevice.gage_type = ble.device.getName();
                            if (connectedDevice.gage_type.equals("PosiTector")) {
                                connectedDevice.gage_sn = ble.probeSN;
                            }
                            if (connectedDevice.gage_type.equals("WiEx") && connectedDevice.probe_type == 0) {
                                Toast.makeText(ProjectHoleActivity.this, R.string.probe_not_supported, Toast.LENGTH_LONG).show();
                                continue;
                            }
                            final Intent intent = new Intent(ProjectHoleActivity.this, MainActivity.class);


                            intent.putExtra("DEVICE_NAME", ble.device.getName());
                            intent.putExtra("DEVICE_ADDRESS", ble.device.getAddress());
                            intent.putExtra("connect_mode", 1);
                            intent.putExtra("units", MapViewActivity.currentProject.units);

                            // Request code 1 routes the result to the ambient RH and temperature
                            // fields.
                            startActivityForResult(intent, 1);
                        }
                    }

                    if (!deviceFound) {
                        Toast.makeText(ProjectHoleActivity.this, "This device is not in range", Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            findViewById(R.id.holeAmbientRHButton).setVisibility(View.INVISIBLE);


        }
        // Opens a menu to choose the hole's probe from nearby devices of one specific device name,
        // or to clear the assignment.
        findViewById(R.id.holeSerialNumberButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final PopupMenu popup = new PopupMenu(ProjectHoleActivity.this, findViewById(R.id.holeSerialNumberButton));
                Menu menu = popup.getMenu();


                // Item ID 0 is reserved for Clear; device items use their probe serial as ID, and
                // the click handler relies on that split.
                menu.add(0, 0, 0, "Clear");

                // Filtered copy of the device list, kept final so the click handler resolves the
                // chosen ID against the same set that built the menu.
                final ArrayList<MapViewActivity.bleDevice> discoveredDevices = new ArrayList<MapViewActivity.bleDevice>();
                for (int i = 0; i < MapViewActivity.availableDevices.size(); i++) {
                    if (MapViewActivity.availableDevices.get(i).device.getName().equals("CMMIS")) {
                        discoveredDevices.add(MapViewActivity.availableDevices.get(i));
                    }
                }

                for (int i = 0; i < discoveredDevices.size(); i++) {
                    MapViewActivity.bleDevice ble = discoveredDevices.get(i);
                    String probeName = MapViewActivity.database.queryForString("SELECT name FROM probe WHERE gage_sn=" + ble.probeSN, "name");
                    // A result of "0" or an empty string counts as no stored name, and the serial
                    // itself is shown, for example 1234 is listed as "1234".
                    if (probeName.equals("0") || probeName.equals("")) {
                        probeName = ble.probeSN + "";
                    }
                    menu.add(0, ble.probeSN, 0, probeName);
                }


                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        fieldChanged = true;

                        // Clearing hides the reading button and blanks the probe reading fields,
                        // so save stores serial 0 and empty readings.
                        if (item.getItemId() == 0) {
                            ((TextView) findViewById(R.id.holeSerialNumberText)).setText("");
                            findViewById(R.id.holeRHButton).setVisibility(View.INVISIBLE);

                            ((TextView) findViewById(R.id.holeMeasuredText)).setText("");
                            ((TextView) findViewById(R.id.holeRHText)).setText("");
                            ((TextView) findViewById(R.id.holeTaText)).setText("");
                        } else {
                            for (int i = 0; i < discoveredDevices.size(); i++) {
                                final MapViewActivity.bleDevice ble = discoveredDevices.get(i);
                                if (ble.probeSN == item.getItemId()) {
                                    ((TextView) findViewById(R.id.holeSerialNumberText)).setText(ble.probeSN + "");
                                    // The probe type goes straight onto the hole, because save
                                    // does not read it from any view.
                                    currentHole.probe_type = ble.probeType;
                                    ((TextView) findViewById(R.id.holeLastCalText)).setText(MapViewActivity.database.getProbeLastCal(ble.probeSN));
                                }
                            }
                            // Shown after any non-Clear choice so a reading can be taken at once.
                            findViewById(R.id.holeRHButton).setVisibility(View.VISIBLE);

                        }

                        return true;
                    }
                });

                popup.show();
            }
        });

        // Clearing the flag first makes onBackPressed leave without asking to save.
        findViewById(R.id.toolbarCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fieldChanged = false;
                onBackPressed();
            }
        });

        findViewById(R.id.toolbarOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    /**
     * Copies every view back into currentHole, stores it, refreshes the map screen's current area
     * and then leaves.
     */
    void save() {
        // Cleared before leaving so the onBackPressed call at the end finishes instead of
        // prompting again.
        fieldChanged = false;
        // An empty or non-numeric serial becomes 0, the value that means no probe when the hole is
        // next opened.
        currentHole.probe_sn = textView2int(R.id.holeSerialNumberText);
        currentHole.location = ((TextView) findViewById(R.id.holeLocationText)).getText() + "";
        currentHole.depth = ((TextView) findViewById(R.id.holeDepthText)).getText() + "";
        currentHole.time_drilled = ((TextView) findViewById(R.id.holeDrilledText)).getText() + "";
        currentHole.time_probed = ((TextView) findViewById(R.id.holeInsertedText)).getText() + "";
        currentHole.time_measured = ((TextView) findViewById(R.id.holeMeasuredText)).getText() + "";
        currentHole.probe_last_cal = ((TextView) findViewById(R.id.holeLastCalText)).getText() + "";
        currentHole.probe_rh = ((TextView) findViewById(R.id.holeRHText)).getText() + "";
        currentHole.probe_ta = ((TextView) findViewById(R.id.holeTaText)).getText() + "";
        currentHole.ambient_rh = ((TextView) findViewById(R.id.holeAmbientRHText)).getText() + "";
        currentHole.ambient_ta = ((TextView) findViewById(R.id.holeAmbientTaText)).getText() + "";
        currentHole.note = ((TextView) findViewById(R.id.holeNotesText)).getText() + "";

        // The database write comes before the area reload so getArea sees the updated hole.
        MapViewActivity.database.updateHole(currentHole);
        // Reloads the hole's area into MapViewActivity.currentArea so the map screen shows the
        // saved values.
        MapViewActivity.currentArea = MapViewActivity.database.getArea(currentHole.area_id);


        onBackPressed();

    }

    /**
     * With unsaved changes a dialog asks whether to save: Yes saves and No discards. Each answer
     * clears the flag and comes back here, which then takes the normal back path.
     */
    @Override
    public void onBackPressed() {
        if (fieldChanged) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            AlertDialog alertDialog = builder.create();
            alertDialog.setTitle(getString(R.string.saveChanges));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            save();
                        }
                    });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    fieldChanged = false;
                    onBackPressed();
                }
            });
            alertDialog.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The action bar's home button goes through the same save prompt as the back key.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    float textView2float(int id) {
        try {
            return Float.valueOf("" + ((TextView) findViewById(id)).getText());
        } catch (Exception ex) {

            return 0;
        }
    }

    /**
     * Returns 0 when the text can't be parsed, including an empty field; a blank serial field
     * therefore saves as 0.
     */
    int textView2int(int id) {
        try {
            return Integer.valueOf("" + ((TextView) findViewById(id)).getText());
        } catch (Exception ex) {

            return 0;
        }
    }


    /**
     * Applies a reading returned by MainActivity: request code 0 fills the hole probe fields and
     * code 1 the ambient fields.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent myIntent) {
        // Set even when the result is not OK, so leaving afterwards always prompts to save.
        fieldChanged = true;
        System.out.println("back with requestCode:" + requestCode);
        // A cancelled or failed result leaves every field unchanged.
        if (resultCode == Activity.RESULT_OK) {

            String units = myIntent.getStringExtra("units");
            String rh = myIntent.getStringExtra("rh");
            String ta = myIntent.getStringExtra("ta");

            // convert the returned temperature to the project's units
            if (!units.equals(MapViewActivity.currentProject.units)) {
                // Readings in F are converted to C, for example 77 gives (77 - 32) / 1.8 = 25.0.
                // Any other unit is treated as C and converted to F, for example 25 gives 25 * 1.8
                // + 32 = 77.0. Both results are rounded to one decimal.
                if (units.equals("F")) {
                    ta = String.format(Locale.US, "%.1f", (Float.valueOf(ta) - 32.0f) / 1.8);
                } else {
                    ta = String.format(Locale.US, "%.1f", (Float.valueOf(ta) * 1.8) + 32.0);
                }
            }


            // Besides the views, currentHole is updated too, but save later replaces these values
            // with the view text anyway.
            if (requestCode == 0) {
                final String timestamp = myIntent.getStringExtra("timestamp");
                currentHole.probe_rh = rh;
                currentHole.probe_ta = ta;
                currentHole.time_measured = timestamp;
                ((TextView) findViewById(R.id.holeRHText)).setText(rh);
                ((TextView) findViewById(R.id.holeTaText)).setText(ta);
                ((TextView) findViewById(R.id.holeMeasuredText)).setText(timestamp);


            } else if (requestCode == 1) {
                // The ambient path returns no timestamp use, so the hole's measured time stays as
                // it was.
                currentHole.ambient_rh = rh;
                currentHole.ambient_ta = ta;
                ((TextView) findViewById(R.id.holeAmbientRHText)).setText(rh);
                ((TextView) findViewById(R.id.holeAmbientTaText)).setText(ta);
            }
        }
    }
}
