/*
 * Edits the name and note of the batch held in MainActivity.currentBatch and writes changes back
 * to its rb row. Both text fields start from the current batch's values, and focusing either one
 * shows a DONE action. DONE hides the keyboard, clears focus and saves, and onPause saves again
 * when the screen is left. Saving strips quotes and commas, builds one UPDATE that also sets
 * change flags, runs MainActivity.autoSync and refreshes currentBatch. When a device is connected
 * and its gage type is not WiEx, it also queues the new name for it over Bluetooth.
 */
package com.taltevik.positector.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class AnnotateBatchActivity extends AppCompatActivity {

    private static final int MENU_ITEM_DONE = 1;
    EditText batchName;
    EditText batchNote;
    MenuItem doneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_batch_annotate);
        getSupportActionBar().show();
        getSupportActionBar().setTitle("Menu");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //get name and note views
        batchName = findViewById(R.id.annotateBatchNameView);
        batchName.setText(MainActivity.currentBatch.batch_name);
        // The menu is built after onCreate, so doneButton can still be null when focus first
        // changes; the check skips the toggle until the menu exists.
        batchName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(doneButton!=null){
                    doneButton.setVisible(hasFocus);
                }
            }
        });
        batchNote = findViewById(R.id.annotateBatchNoteView);
        batchNote.setText(MainActivity.currentBatch.note_text);
        batchNote.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(doneButton!=null){
                    doneButton.setVisible(hasFocus);
                }

            }
        });
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        //place done button in action bar
        doneButton = menu.add(Menu.NONE, MENU_ITEM_DONE, Menu.NONE, "DONE");
        doneButton.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case MENU_ITEM_DONE:
                //hide keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden with batchName's window token, which works for either
                // field because both sit in this activity's window.
                imm.hideSoftInputFromWindow(batchName.getWindowToken(), 0);
                View view = this.getCurrentFocus();
                if (view != null) {
                    view.clearFocus();
                }
                //update database
                databaseUpdate();
                // DONE is hidden after saving and comes back the next time either field gains
                // focus.
                doneButton.setVisible(false);
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // Saving here keeps edits made without pressing DONE, for example when the user goes back.
        databaseUpdate();
        super.onPause();
    }

    void databaseUpdate(){
        // Single quotes and commas are removed from both values: each value is placed inside a
        // single-quoted SQL literal, and the name also goes into the comma-separated Bluetooth
        // message below.
        String newNote = batchNote.getText().toString().replace("'", "");
        newNote = newNote.replace(",", "");
        String newName = batchName.getText().toString().replace("'", "");
        newName = newName.replace(",", "");
        // Both checks compare against currentBatch before it is overwritten at the end, so a
        // second save with no new edits sets no flags; for example, clearing the note from "rust"
        // to "" adds ble_note="false" and net_sync="true", while an unchanged name adds no
        // ble_name.
        Boolean noteUpdate = !newNote.equals(MainActivity.currentBatch.note_text);
        Boolean nameUpdate = !newName.equals(MainActivity.currentBatch.batch_name);
        // batch_name and note_text are always written, and each optional clause ends in a comma so
        // that note_text can close the SET list in every case.
        String query = "UPDATE rb SET batch_name='"+newName+"',";
        if(noteUpdate){
            if(newNote.equals("")){
                query += "ble_note=\"false\",";
            }else{
                query += "ble_note=\"true\",";
            }
        }
        if(nameUpdate){
            query += "ble_name=\"new\",";
        }
        if(noteUpdate||nameUpdate){
            query +="net_sync=\"true\",";
        }

        query +=  "note_text='"+newNote+"' WHERE batch_uid=\""+MainActivity.currentBatch.batch_uid+"\"";

        // autoSync runs on every save, whether or not anything changed.
        MainActivity.database.query(query);
        MainActivity.autoSync();
        MainActivity.currentBatch.batch_name = newName;
        MainActivity.currentBatch.note_text = newNote;

        // The message is queued on every save while a non-WiEx gage is connected; uid "7" and name
        // "Deck" give "<rbhead>batch_uid,batch_name</rbhead><rb>7,Deck</rb>".
        if(connectedDevice.connected&&!connectedDevice.gage_type.equals("WiEx")) {
            String newBatch = "<rbhead>batch_uid,batch_name</rbhead>" +
                    "<rb>" +
                    MainActivity.currentBatch.batch_uid + "," +
                    MainActivity.currentBatch.batch_name +
                    "</rb>";
            ((MainActivity) MainActivity.context).mBleController.addToQueue(newBatch);
        }
    }
}
