/*
 * Draws colored strokes over a picture scaled to fit the view, and records each stroke as a JSON
 * array of [x, y] points in the picture's own pixel coordinates. paths and pathsColor are parallel
 * lists whose last entry is the stroke in progress, drawn from touch points, while currentStroke
 * collects the same points scaled up. A stroke is written through addPicAnnotationString only when
 * the next stroke starts, the color changes or saveStroke is called from outside; undo drops
 * either the unsaved stroke or the last saved one. setImageBitmap must run before setParams,
 * because setParams loads saved strokes using the scale factor that setImageBitmap sets.
 */
package com.taltevik.positector.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class AnnotateDrawingView extends AppCompatImageView {

    private List<Path> paths;
    /**
     * Points of the unsaved stroke, each a two-number array already multiplied by scaleFactor.
     */
    private JSONArray currentStroke;
    /**
     * Red, blue and green paints in that order, at indices 0, 1 and 2, which are the values held
     * in pathsColor.
     */
    private Paint [] paint;
    private List<Integer> pathsColor;
    /**
     * An RGB value with zero alpha, stored with each saved stroke; 0x00FF0000 maps to index 0,
     * 0x000000FF to 1 and 0x0000FF00 to 2.
     */
    private int curColor;
    private int paintColor = 0;
    /**
     * Picture pixels per view pixel; it stays 1 until a picture is set.
     */
    private float scaleFactor;
    /**
     * Stays null until setParams runs; while it is null, touches draw nothing and saveStroke does
     * nothing.
     */
    String picID = null;

    public AnnotateDrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        currentStroke = new JSONArray();
        paint = new Paint[3];
        paint[0] = new Paint();
        paint[1] = new Paint();
        paint[2] = new Paint();
        paths = new ArrayList<Path>();
        pathsColor = new ArrayList<Integer>();
        curColor = 0x00FF0000;
        scaleFactor = 1;


        paint[0].setColor(0xFFFF0000);
        paint[1].setColor(0xFF0000FF);
        paint[2].setColor(0xFF00FF00);
        for(int x = 0;x<3;x++){
            paint[x].setAntiAlias(true);
            paint[x].setStrokeWidth(6f);
            paint[x].setStyle(Paint.Style.STROKE);
            paint[x].setStrokeJoin(Paint.Join.ROUND);
        }
    }
    public void setParams(String batch,int readingID){
        // Batch "A12" with reading -1 gives "A12_-1", the same id the batch picture screen uses.
        picID = batch+"_"+readingID;
        List<String> strokes = MainActivity.database.getPicAnnotationStrings(picID);
        List<Integer> colors = MainActivity.database.getPicAnnotationColors(picID);
        for(int i = 0;i<strokes.size();i++){
            try {
                JSONArray strokeArray = new JSONArray(strokes.get(i));
                paths.add(new Path());
                // Maps the stored RGB value back to a paint index.
                switch(colors.get(i)){
                    case 0x000000FF:
                        pathsColor.add(1);
                        break;
                    case 0x0000FF00:
                        pathsColor.add(2);
                        break;
                    case 0x00FF0000:
                        pathsColor.add(0);
                        break;
                }
                JSONArray firstCoordinate = strokeArray.getJSONArray(0);
                float x = (float)firstCoordinate.getDouble(0);
                float y = (float)firstCoordinate.getDouble(1);
                // Saved points are in picture pixels, so dividing by scaleFactor puts them back in
                // view pixels: (200, 100) with a factor of 2 is drawn at (100, 50).
                paths.get(paths.size()-1).moveTo(x/scaleFactor, y/scaleFactor);

                for(int j = 1;j<strokeArray.length();j++){
                    JSONArray nextCoord = strokeArray.getJSONArray(j);
                    x = (float)nextCoord.getDouble(0);
                    y = (float)nextCoord.getDouble(1);
                    paths.get(paths.size()-1).lineTo(x/scaleFactor, y/scaleFactor);
                }
            }catch(Exception e){System.out.println("JSON Parse Failed");}
        }
        // Adds the empty trailing entry for the next stroke, in the current pen color.
        paths.add(new Path());
        pathsColor.add(paintColor);
    }

    public void setColor(int index){
        paintColor = index;
        // The stroke in progress is saved before curColor changes, so it is stored with the color
        // it was drawn in, while the new trailing entry already takes the new paint index.
        saveStroke();
        switch(index){
            case 0:curColor = 0x00FF0000;
                break;
            case 1:curColor = 0x000000FF;
                break;
            case 2:curColor = 0x0000FF00;
                break;
        }

    }
    public void undo(){
        // Points in currentStroke mean there is an unsaved stroke; its path is swapped for an
        // empty one and the database is not touched.
        if(currentStroke.length()>0){
            System.out.println("There was a stroke");
            paths.remove(paths.size()-1);
            pathsColor.remove(pathsColor.size()-1);
            currentStroke = new JSONArray();
            paths.add(new Path());
            pathsColor.add(paintColor);
        }else{
            System.out.println("There was no stroke");
            // With nothing unsaved, the entry just before the empty trailing one is the latest
            // saved stroke; it is removed here, and undoPicAnnotation removes it from the
            // database.
            if (paths.size()>1){
                paths.remove(paths.size()-2);
                pathsColor.remove(pathsColor.size()-2);
                MainActivity.database.undoPicAnnotation(picID);
            }
        }
        // Keeps at least one trailing entry so that onTouchEvent always has a path to draw into.
        if(paths.size()<1){
            paths.add(new Path());
            pathsColor.add(paintColor);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        System.out.println("draw "+getHeight()+","+getWidth()+" - "+getScaleX()+","+getScaleY()+" - "+getMaxHeight()+","+getMaxWidth());
        for(int i = 0 ;i<paths.size();i++){
            canvas.drawPath(paths.get(i),paint[pathsColor.get(i)]);
        }

    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        if(bm==null){
            return;
        }
        System.out.println("dimens "+getHeight()+","+getWidth()+" -  "+getRootView().getHeight()+","+getRootView().getWidth());
        System.out.println(getX());
        float imageRatio = (float)bm.getHeight()/(float)bm.getWidth();
        System.out.println((int)((float)getHeight()/imageRatio)+","+getHeight());
        Bitmap resizedBitmap;
        // The picture fills whichever side allows the smaller scale; for a view 800 wide and 1000
        // tall and a picture 1600 by 1200, 1000/1200 is above 800/1600, so the width wins and the
        // picture becomes 800 by 600.
        if((float)getHeight()/(float)bm.getHeight()<(float)getWidth()/(float)bm.getWidth()){
            resizedBitmap = Bitmap.createScaledBitmap(bm,(int)((float)getHeight()/imageRatio),getHeight(),true);
        }else{
            resizedBitmap = Bitmap.createScaledBitmap(bm,getWidth(),(int)((float)getWidth()*imageRatio),true);
        }
        super.setImageBitmap(resizedBitmap);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        // A picture limited by the width is shorter than the view, so it is centered instead of
        // aligned to the top.
        if((float)getHeight()/(float)bm.getHeight()>(float)getWidth()/(float)bm.getWidth()) {
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            params.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
        }
        // Wrap content shrinks the view to the scaled picture, so touch coordinates start at the
        // picture's corner.
        params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;


        setLayoutParams(params);
        // In the example, 1200/600 gives 2, so strokes are drawn 3 view pixels wide, which is 6
        // picture pixels whatever the screen size.
        scaleFactor = (float)bm.getHeight()/(float)resizedBitmap.getHeight();
        System.out.println("scale factor"+scaleFactor);
        for(int x = 0;x<3;x++){
            paint[x].setStrokeWidth(6f/scaleFactor);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {

        // Without picID, touches are consumed but draw nothing.
        if(picID!=null) {
            float eventX = event.getX();
            float eventY = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Starting a new stroke first saves the previous one, which appends a fresh
                    // trailing path to draw into.
                    saveStroke();
                    paths.get(paths.size() - 1).moveTo(eventX, eventY);
                    currentStroke.put(coordinateBuilder(eventX,eventY));
                    return true;

                case MotionEvent.ACTION_MOVE:
                    paths.get(paths.size() - 1).lineTo(eventX, eventY);
                    currentStroke.put(coordinateBuilder(eventX,eventY));
                    invalidate();
                    break;

                // Other actions, including lifting the finger, return false and change nothing;
                // the stroke stays unsaved until the next saveStroke.
                default:
                    return false;
            }
        }
        return true;
    }

    public void saveStroke(){
        if(picID != null) {
            if (currentStroke.length() > 0) {
                System.out.println("saving: " + currentStroke);
                MainActivity.database.addPicAnnotationString(picID, currentStroke.toString(), curColor, 3);
                currentStroke = new JSONArray();
                paths.add(new Path());
                pathsColor.add(paintColor);

            } else {
                // With no points, only the trailing entry's color is replaced, so the next stroke
                // uses the current pen.
                pathsColor.remove(pathsColor.size() - 1);
                pathsColor.add(paintColor);
            }
        }
    }

   private JSONArray coordinateBuilder(float x,float y){
       JSONArray array = new JSONArray();
       try {
           // US symbols keep a dot as the decimal separator so that Float.valueOf can parse the
           // text, and each point keeps at most two decimals: 100.456 scaled by 2 is 200.912,
           // which is stored as 200.91.
           DecimalFormat df = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US));
           x = x * scaleFactor;
           y = y * scaleFactor;
           array.put(Float.valueOf(df.format(x)));
           array.put(Float.valueOf(df.format(y)));
       }catch(Exception e){e.printStackTrace();}
        return array;
   }
}
