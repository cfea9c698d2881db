package com.taltevik.positector.app;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import org.json.JSONArray;

/**
 * Draws the strokes saved for a picture over it, for the screen, the reports and the uploads.
 */
public class AnnotatedImage {

    /**
     * picId is "<batch_uid>_-1" for a batch picture or "<batch_uid>_<seq_no>" for a reading
     * picture. Strokes are drawn in _id order over a copy of source; with none, or on any failure,
     * source itself is returned. The rows are read with a cursor of this method's own, and the
     * database is left open, since Database.netPicStrings may still be reading from it.
     */
    public Bitmap getImageWithAnnotations(String picId, Bitmap source) {
        try {
            Cursor cursor = MainActivity.database.dbHelper.getReadableDatabase().rawQuery(
                    "SELECT points,stroke_color,stroke_width FROM pic_annotation WHERE pic_id=? ORDER BY _id;", new String[]{picId});
            Bitmap annotated = source;
            try {
                while (cursor.moveToNext()) {
                    if (annotated == source) annotated = source.copy(Bitmap.Config.ARGB_8888, true);
                    try {
                        JSONArray points = new JSONArray(cursor.getString(0));
                        Path path = new Path();
                        path.moveTo((float) points.getJSONArray(0).getDouble(0), (float) points.getJSONArray(0).getDouble(1));
                        for (int i = 1; i < points.length(); i++) {
                            path.lineTo((float) points.getJSONArray(i).getDouble(0), (float) points.getJSONArray(i).getDouble(1));
                        }
                        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        // Colours are stored as 0x00RRGGBB and drawn opaque; the editor draws a
                        // stored width of 3 as 6 picture pixels.
                        paint.setColor(cursor.getInt(1) | 0xFF000000);
                        paint.setStrokeWidth(cursor.getInt(2) * 2);
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeJoin(Paint.Join.ROUND);
                        new Canvas(annotated).drawPath(path, paint);
                    } catch (Exception e) {
                        System.out.println("JSON Parse Failed");
                    }
                }
            } finally {
                cursor.close();
            }
            return annotated;
        } catch (Exception e) {
            e.printStackTrace();
            return source;
        }
    }
}
