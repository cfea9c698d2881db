/*
 * Hosts the drawing screen where the user marks up a batch picture or a reading's picture with
 * red, blue or green strokes and can undo them. The "picID" intent extra, "batch_uid:reading",
 * picks the row: a reading number above zero reads the b table row with value_no 0 and that
 * seq_no, and any other number reads the batch's rb row. All setup happens when the options menu
 * is created, which loads the picture into the AnnotateDrawingView and gives it the ids that key
 * its stored strokes. On pause, the unsaved stroke is stored, the row's net_pic_sync flag is set
 * and MainActivity.autoSync runs.
 */
package com.taltevik.positector.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

public class AnnotateDrawingActivity extends AppCompatActivity implements View.OnClickListener {

    AnnotateDrawingView imageView;
    /**
     * Filled from the intent in onCreateOptionsMenu.
     */
    String batchUID;
    /**
     * A value above zero is a reading's seq_no; -1, or anything up to 0, means the batch picture.
     */
    int readingID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawing);


    }

    @Override
    protected void onPause() {
        // imageView is found when the options menu is first made, which may not have happened yet.
        if (imageView != null) imageView.saveStroke();
        if(readingID>0) {

            // Uses the same rule as the picture load below, so the flag is set on the row whose
            // picture was annotated.
            MainActivity.database.query("UPDATE b SET net_pic_sync='true' WHERE batch_uid='"+batchUID+"' and value_no=0 and seq_no="+readingID+";");

        }else{

            MainActivity.database.query("UPDATE rb SET net_pic_sync='true' WHERE batch_uid='"+batchUID+"';");

        }
        MainActivity.autoSync();
        super.onPause();
    }

    @Override public void onClick(View v) {
    }

    private static final int MENU_ITEM_DONE = 1;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        imageView = findViewById(R.id.activityDrawingImageView);
        String picID = getIntent().getStringExtra("picID");
        // picID must hold a colon followed by an integer, or the parse throws; "A12:3" gives
        // batchUID "A12" and readingID 3.
        String[]split = picID.split(":");
        readingID = Integer.valueOf(split[1]);
        batchUID = split[0];


        menu.add(Menu.NONE, MENU_ITEM_DONE, Menu.NONE, "DONE").setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

        final ImageButton redPen = findViewById(R.id.redPen);
        final ImageButton bluePen = findViewById(R.id.bluePen);
        final ImageButton greenPen = findViewById(R.id.greenPen);
        // The chosen pen gets a white background and the other two get gray.
        final int deselectColor = getResources().getColor(R.color.gray);
        final int selectColor = getResources().getColor(R.color.white);

        redPen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Indices 0, 1 and 2 pick the view's red, blue and green paints.
                imageView.setColor(0);
                redPen.setBackgroundColor(selectColor);
                bluePen.setBackgroundColor(deselectColor);
                greenPen.setBackgroundColor(deselectColor);
            }
        });

        bluePen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                imageView.setColor(1);
                redPen.setBackgroundColor(deselectColor);
                bluePen.setBackgroundColor(selectColor);
                greenPen.setBackgroundColor(deselectColor);
            }
        });
        greenPen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                imageView.setColor(2);
                redPen.setBackgroundColor(deselectColor);
                bluePen.setBackgroundColor(deselectColor);
                greenPen.setBackgroundColor(selectColor);
            }
        });

        ImageButton undo = findViewById(R.id.undo);
        undo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                imageView.undo();
            }
        });

        //get picture from database and set imageview
        String b64 = "";
        if(readingID>0){
            b64 = MainActivity.database.queryForString("SELECT picture FROM b WHERE batch_uid='" + batchUID + "' and value_no=0 and seq_no=" + readingID + ";", "picture");
        }else {
            b64 = MainActivity.database.queryForString("SELECT picture FROM rb WHERE batch_uid='" + batchUID + "';", "picture");
        }
        // With no stored picture, setParams is never called, so the view keeps a null picID and
        // ignores touches.
        if (b64 != null&&!b64.equals("")) {
            byte[]decoded = Base64.decode(b64,Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
            imageView.setImageBitmap(bitmap);
            // setParams must follow setImageBitmap, because it divides saved coordinates by the
            // scale factor that setImageBitmap computes.
            imageView.setParams(batchUID,readingID);
        }

        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // DONE and Up both just go back; saving happens in onPause.
            case MENU_ITEM_DONE:
                onBackPressed();
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
