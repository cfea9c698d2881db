/*
 * Edits a project's descriptive fields, units and ambient sensor in a form, writing the result
 * back to the shared MapViewActivity.currentProject. onCreate loads the project named by the
 * intent into a local currentProject, which supplies the starting units and holds the ambient type
 * and lock while editing, but fills the text fields from MapViewActivity.currentProject. A single
 * TextWatcher marks the form changed, and the ambient-sensor popup fills the sensor fields from a
 * nearby device and locks them. save() copies the form into the shared project, clears hole
 * measurements when the units changed, stores it and leaves; onBackPressed asks whether to save
 * while unsaved changes exist.
 */
package com.taltevik.positector.app;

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
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

public class ProjectActivity extends AppCompatActivity {

    /**
     * Set by any text edit or ambient pick; onBackPressed prompts while it is true, and save and
     * the No answer clear it.
     */
    boolean fieldChanged;

    /**
     * Separate object from MapViewActivity.currentProject; only its ambient_lock is copied back in
     * save.
     */
    project currentProject;
    /**
     * Units at open, normalised to "F" or "C" and compared with the saved units to detect a
     * change.
     */
    String startUnits = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.project_view);
        Intent intent = getIntent();
        // A missing project_id extra loads project 0.
        currentProject = MapViewActivity.database.getProject(intent.getIntExtra("project_id",0));
        startUnits = currentProject.units;
        // Anything but "F" or "C", e.g. an empty string, counts as "C".
        if(!startUnits.equals("F") && !startUnits.equals("C")){
            startUnits = "C";
        }
        getSupportActionBar().show();
        ((TextView) findViewById(R.id.projectLimitText)).setText(""+MapViewActivity.currentProject.set_point);
        ((TextView) findViewById(R.id.projectInspectorText)).setText(MapViewActivity.currentProject.inspector);
        ((TextView) findViewById(R.id.projectTitleText)).setText(MapViewActivity.currentProject.title);
        ((TextView) findViewById(R.id.projectAffiliationText)).setText(MapViewActivity.currentProject.affiliation);
        ((TextView) findViewById(R.id.projectNotesText)).setText(MapViewActivity.currentProject.notes);

        ((TextView) findViewById(R.id.projectAmbientLastCalText)).setText(MapViewActivity.currentProject.ambient_last_cal);
        ((TextView) findViewById(R.id.projectAmbientSNText)).setText(MapViewActivity.currentProject.ambient_sn);
        ((TextView) findViewById(R.id.projectAmbientSensorText)).setText(MapViewActivity.currentProject.ambient_type);
        ((TextView) findViewById(R.id.projectAddressText)).setText(MapViewActivity.currentProject.address);
        ((TextView) findViewById(R.id.projectNameText)).setText(MapViewActivity.currentProject.project_name);
        ((TextView) findViewById(R.id.projectDepthText)).setText(MapViewActivity.currentProject.hole_depth);

        ((RadioButton) findViewById(R.id.projectUnitsF)).setChecked(currentProject.units.equals("F"));
        ((RadioButton) findViewById(R.id.projectUnitsC)).setChecked(!currentProject.units.equals("F"));
        // Sets the sensor fields' look and input mode from the stored lock before the user can
        // touch them.
        updateUIForAmbientLock(currentProject.ambient_lock);

        // One watcher serves every text field; any completed edit just raises fieldChanged.
        TextWatcher fieldWatcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                fieldChanged = true;
            }
        };
        ((TextView) findViewById(R.id.projectLimitText)).addTextChangedListener(fieldWatcher);
        ((TextView) findViewById(R.id.projectInspectorText)).addTextChangedListener(fieldWatcher);
        ((TextView) findViewById(R.id.projectTitleText)).addTextChangedListener(fieldWatcher);
        ((TextView) findViewById(R.id.projectAffiliationText)).addTextChangedListener(fieldWatcher);
        ((TextView) findViewById(R.id.projectNotesText)).addTextChangedListener(fieldWatcher);
        ((TextView) findViewById(R.id.projectAmbientLastCalText)).addTextChangedListener(fieldWatcher);
        ((TextView) findViewById(R.id.projectAmbientSNText)).addTextChangedListener(fieldWatcher);
        ((TextView) findViewById(R.id.projectAmbientSensorText)).addTextChangedListener(fieldWatcher);
        ((TextView) findViewById(R.id.projectAddressText)).addTextChangedListener(fieldWatcher);
        ((TextView) findViewById(R.id.projectNameText)).addTextChangedListener(fieldWatcher);
        ((TextView) findViewById(R.id.projectDepthText)).addTextChangedListener(fieldWatcher);
        // Cleared after all fields are filled and watched, so only the user's own edits trigger
        // the save prompt.
        fieldChanged = false;

        final Button ambientButton = findViewById(R.id.projectAmbientSensorButton);
        ambientButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Item 0 is Clear; each available device adds an item whose id is its probe serial
                // and whose title is its stored probe name, or the serial when the name is "0" or
                // empty.
                PopupMenu popup = new PopupMenu(ProjectActivity.this, ambientButton);
                Menu menu = popup.getMenu();
                menu.add(0,0,0,"Clear");
                final ArrayList<MapViewActivity.bleDevice> nodes = MapViewActivity.availableDevices;
                for(MapViewActivity.bleDevice node : nodes){
                    String name = MapViewActivity.database.queryForString("SELECT name FROM probe WHERE gage_sn=" + node.probeSN,"name");
                    if (name.equals("0") || name.equals("")) name = ""+node.probeSN;
                    menu.add(0, node.probeSN, 0, name);
                }

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        fieldChanged = true;
                        // Clear empties the serial and sensor text, blanks the type and unlocks
                        // the fields, leaving the last-calibration text as it was.
                        if (item.getItemId() == 0) {
                            ((TextView) findViewById(R.id.projectAmbientSNText)).setText("");
                            ((TextView) findViewById(R.id.projectAmbientSensorText)).setText("");
                            currentProject.ambient_type = "";
                            currentProject.ambient_lock = false;
                        } else {
                            // Items are matched back by serial. Each of the two recognised device
                            // names sets a fixed sensor type string; any other name keeps the
                            // previous type. A match fills serial, type and last calibration and
                            // locks the fields.
                            for(MapViewActivity.bleDevice node : nodes) {
                                if (node.probeSN == item.getItemId()) {
                                    ((TextView) findViewById(R.id.projectAmbientSNText)).setText("" + node.probeSN);
                                    if (node.device.getName().equals("CMMIS"))
                                        currentProject.ambient_type = "TalteVik PosiTector CMMIS";
                                    else if (node.device.getName().equals("WiEx"))
                                        currentProject.ambient_type = "TalteVik PosiTector SmartLink DPM";
                                    ((TextView) findViewById(R.id.projectAmbientSensorText)).setText(currentProject.ambient_type);
                                    ((TextView) findViewById(R.id.projectAmbientLastCalText)).setText(MapViewActivity.database.getProbeLastCal(node.probeSN));
                                    currentProject.ambient_lock = true;
                                }
                            }
                        }
                        // Applies the new lock state even when no device matched the chosen item.
                        updateUIForAmbientLock(currentProject.ambient_lock);
                        return true;
                    }
                });

                popup.show();

            }
        });


        Button cancel = findViewById(R.id.toolbarCancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        Button ok = findViewById(R.id.toolbarOk);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });

    }

    /**
     * fieldChanged is cleared first so the onBackPressed at the end leaves without prompting
     * again.
     */
    void save() {
        fieldChanged = false;
        // An empty or non-integer limit is stored as 0.
        MapViewActivity.currentProject.set_point = textView2int(R.id.projectLimitText);
        MapViewActivity.currentProject.inspector = ""+((EditText)findViewById(R.id.projectInspectorText)).getText();
        MapViewActivity.currentProject.title = ""+((EditText)findViewById(R.id.projectTitleText)).getText();
        MapViewActivity.currentProject.affiliation = ""+((EditText)findViewById(R.id.projectAffiliationText)).getText();
        MapViewActivity.currentProject.notes = ""+((EditText)findViewById(R.id.projectNotesText)).getText();
        MapViewActivity.currentProject.ambient_last_cal = ""+((EditText)findViewById(R.id.projectAmbientLastCalText)).getText();
        MapViewActivity.currentProject.ambient_type = ""+((TextView)findViewById(R.id.projectAmbientSensorText)).getText();
        MapViewActivity.currentProject.ambient_sn = ""+((EditText)findViewById(R.id.projectAmbientSNText)).getText();
        MapViewActivity.currentProject.address = ""+((EditText)findViewById(R.id.projectAddressText)).getText();
        MapViewActivity.currentProject.project_name = ""+((EditText)findViewById(R.id.projectNameText)).getText();
        // "F" only when the F radio is checked, otherwise "C".
        MapViewActivity.currentProject.units = ((RadioButton) findViewById(R.id.projectUnitsF)).isChecked()? "F" : "C";
        MapViewActivity.currentProject.hole_depth = ""+((EditText)findViewById(R.id.projectDepthText)).getText();

        // After a change such as C to F, the probe and ambient readings and times of every hole in
        // this project's areas are blanked, and the current area is reloaded so it shows the
        // cleared holes.
        if(!startUnits.equals(MapViewActivity.currentProject.units)){
            // Measured values in the old units are cleared for every hole of this project
            System.out.println("units have changed. panic");
            MapViewActivity.database.query("UPDATE project_hole SET probe_rh='',probe_ta='',ambient_rh='',ambient_ta='',time_measured='' " +
                    "WHERE area_id IN (SELECT _id FROM project_area WHERE project_id="+MapViewActivity.currentProject.id+");");
            MapViewActivity.currentArea = MapViewActivity.database.getArea(MapViewActivity.currentArea.id);
        }
        // The lock has no form control, so it is taken from the local project edited by the popup.
        MapViewActivity.currentProject.ambient_lock = currentProject.ambient_lock;
        MapViewActivity.database.updateProject(MapViewActivity.currentProject);
        onBackPressed();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);

    }

    /**
     * Yes saves, and save ends by calling this method again with the flag cleared; No clears the
     * flag and calls it again, so both answers leave through super.onBackPressed.
     */
    @Override
    public void onBackPressed() {
        System.out.println("onbackpressed was called");
        if(fieldChanged){
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle(getString(R.string.saveChanges));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    save();
                }
            });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    fieldChanged = false;
                    onBackPressed();
                }
            });
            alertDialog.show();
        }else {
            super.onBackPressed();
        }
    }

    /**
     * Locked fields get a white background and TYPE_NULL, which blocks typing; unlocked fields
     * turn gray and accept plain text.
     */
    void updateUIForAmbientLock(boolean lock){
        if(lock){
            ((EditText)findViewById(R.id.projectAmbientSensorText)).setBackgroundColor(Color.WHITE);
            ((EditText)findViewById(R.id.projectAmbientSensorText)).setInputType(InputType.TYPE_NULL);
            ((EditText)findViewById(R.id.projectAmbientSNText)).setBackgroundColor(Color.WHITE);
            ((EditText)findViewById(R.id.projectAmbientSNText)).setInputType(InputType.TYPE_NULL);
        }else{
            ((EditText)findViewById(R.id.projectAmbientSensorText)).setBackgroundColor(getResources().getColor(R.color.gray));
            ((EditText)findViewById(R.id.projectAmbientSensorText)).setInputType(InputType.TYPE_CLASS_TEXT);
            ((EditText)findViewById(R.id.projectAmbientSNText)).setBackgroundColor(getResources().getColor(R.color.gray));
            ((EditText)findViewById(R.id.projectAmbientSNText)).setInputType(InputType.TYPE_CLASS_TEXT);
        }
    }

    /**
     * Any parse failure gives 0, e.g. "abc" gives 0 and "12.5" gives 12.5.
     */
    float textView2float(int resID){
        try{
            return Float.valueOf(""+((TextView)findViewById(resID)).getText());
        }catch(Exception e){
            return 0;
        }
    }

    /**
     * Integer.valueOf rejects decimals and blanks, so "12.5" or "" give 0 while "45" gives 45.
     */
    int textView2int(int resID){
        try{
            return Integer.valueOf(""+((TextView)findViewById(resID)).getText());
        }catch(Exception e){
            return 0;
        }
    }
}
