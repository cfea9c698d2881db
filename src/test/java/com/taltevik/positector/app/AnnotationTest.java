package com.taltevik.positector.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;

import java.util.List;

public class AnnotationTest extends AppFixture {

    Gauge gauge = thicknessGauge();

    String newBatch() {
        launch(gauge);
        memory("New Batch");
        return MainActivity.currentBatch.batch_uid;
    }

    Bitmap storedPicture(String uid) {
        byte[] jpeg = Base64.decode(MainActivity.database.queryForString("SELECT picture FROM rb WHERE batch_uid='" + uid + "';", "picture"), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    @Test
    public void nameAndNoteAreStoredAndMarkedForSync() {
        String uid = newBatch();
        MainActivity.database.query("UPDATE rb SET net_sync='false' WHERE batch_uid='" + uid + "';");
        phone.tap("Batch Note");
        phone.type("annotateBatchNameView", "Deck, east");
        phone.type("annotateBatchNoteView", "Primer coat");
        phone.back();
        batch stored = MainActivity.database.getBatch(uid);
        assertEquals("Deck east", stored.batch_name);
        assertEquals("Primer coat", stored.note_text);
        assertEquals("true", stored.sync);
        assertTrue(phone.screen().contains("Deck east"));
    }

    @Test
    public void photoIsStoredAndRotationTurnsIt() {
        String uid = newBatch();
        phone.tap("Batch Picture");
        phone.tap(main.getString(R.string.picture));
        Bitmap taken = storedPicture(uid);
        assertEquals(160, taken.getWidth());
        assertEquals(120, taken.getHeight());
        phone.tap(main.getString(R.string.orientation));
        Bitmap turned = storedPicture(uid);
        assertEquals(120, turned.getWidth());
        assertEquals(160, turned.getHeight());
        phone.tap(main.getString(R.string.DeleteImage));
        assertEquals("", MainActivity.database.queryForString("SELECT picture FROM rb WHERE batch_uid='" + uid + "';", "picture"));
    }

    void stroke(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 11, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** Takes a batch picture and opens it for drawing. */
    AnnotateDrawingView drawOnNewPicture() {
        phone.tap("Batch Picture");
        phone.tap(main.getString(R.string.picture));
        phone.tap(main.getString(R.string.batchPicture));
        return phone.top().findViewById(R.id.activityDrawingImageView);
    }

    @Test
    public void strokesAreSavedWithColoursPaintedAndUndone() {
        String uid = newBatch();
        AnnotateDrawingView canvas = drawOnNewPicture();
        float toView = (float) canvas.getDrawable().getIntrinsicHeight() / 120;
        stroke(canvas, 20 * toView, 20 * toView, 140 * toView, 20 * toView);
        phone.tap("Blue");
        stroke(canvas, 20 * toView, 100 * toView, 140 * toView, 100 * toView);
        phone.tap("Green");
        List<Integer> colors = MainActivity.database.getPicAnnotationColors(uid + "_-1");
        assertEquals(2, colors.size());
        assertEquals(0xFF0000, (int) colors.get(0));
        assertEquals(0x0000FF, (int) colors.get(1));
        assertEquals("true", MainActivity.database.queryForString("SELECT net_pic_sync FROM rb WHERE batch_uid='" + uid + "';", "net_pic_sync"));

        Bitmap annotated = new AnnotatedImage().getImageWithAnnotations(uid + "_-1", storedPicture(uid));
        assertEquals(Color.RED, annotated.getPixel(80, 20));
        assertEquals(Color.BLUE, annotated.getPixel(80, 100));

        phone.tap("Undo");
        colors = MainActivity.database.getPicAnnotationColors(uid + "_-1");
        assertEquals(1, colors.size());
        assertEquals(0xFF0000, (int) colors.get(0));
    }

    @Test
    public void strokeDrawnWithDecimalCommaKeepsItsPoints() {
        java.util.Locale locale = java.util.Locale.getDefault();
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        try {
            String uid = newBatch();
            AnnotateDrawingView canvas = drawOnNewPicture();
            float toView = (float) canvas.getDrawable().getIntrinsicHeight() / 120;
            stroke(canvas, 20.3f * toView, 20.3f * toView, 140.3f * toView, 20.3f * toView);
            phone.tap("Blue");
            Bitmap annotated = new AnnotatedImage().getImageWithAnnotations(uid + "_-1", storedPicture(uid));
            assertEquals(Color.RED, annotated.getPixel(80, 20));
        } finally {
            java.util.Locale.setDefault(locale);
        }
    }
}
