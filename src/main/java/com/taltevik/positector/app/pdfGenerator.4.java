package com.taltevik.positector.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import com.itextpdf.text.Image;
import com.itextpdf.text.pdf.PdfWriter;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class pdfGenerator {


    int x;
    int y;
    int padding;

    int pageWidth;
    int pageLeft;
    int pageRight;
    float pageHeight;

    private PdfWriter writer;
    AnnotatedImage annotationController = new AnnotatedImage();


    String currentDate = "";
    Context context;

    private int insertImage(final String data, final String comment, final boolean inlineview, final boolean write) {
        byte[] decodedString = Base64.decode(data, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        String filename = context.getExternalFilesDir(null) + "/temp.jpeg";
        try {
            // Saving image
            FileOutputStream fos = new FileOutputStream(filename);
            bitmap = annotationController.getImageWithAnnotations(comment, bitmap);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();


            Image img = Image.getInstance(filename);


            float multfactor;
            if (inlineview) {

// Scale so the longer side matches the configured picture size
                multfactor = ((getIntConfig("readingPictureSize") * 7.2F) / Math.max(img.getWidth(), img.getHeight()));

                img.scaleAbsolute(img.getWidth() * multfactor, img.getHeight() * multfactor);
                // Inline pictures are right-aligned; batch pictures are centred.
                x = (int) (pageRight - (img.getWidth() * multfactor));

            } else {
                multfactor = (float) ((getIntConfig("batchPictureSize") * 7.2F) / Math.max(img.getWidth(), img.getHeight()));

                img.scaleAbsolute(img.getWidth() * multfactor, img.getHeight() * multfactor);
                x = (int) (pageLeft + ((pageWidth - img.getWidth() * multfactor) / 2));


            }


            if (write) {
                System.out.println("photo insert");
                // x is saved and restored around spaceNeeded so that the position computed above
                // is still used after the space check.
                int xStore = x;
                spaceNeeded(padding + (int) (img.getHeight() * multfactor));
                x = xStore;
                y += padding;

                // Compression 0-9

                img.setCompressionLevel(9);

                // y counts down from the top of the page, but PDF coordinates start at the bottom
                // left, so this converts y to the image's lower edge.
                img.setAbsolutePosition(x, pageHeight - y - (img.getHeight() * multfactor));
                writer.getDirectContent().addImage(img);


                y += padding + img.getHeight() * multfactor;
            }
            x = pageLeft;
            // The height includes padding above and below, and is returned even when write is
            // false, so callers can measure without drawing.
            return (int) (padding + (img.getHeight() * multfactor) + padding);


        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    public int readingPicture(final reading readingInfo, final Boolean write) {

        int height = 0;

        try {

            // A null or empty picture adds no height.
            if (readingInfo.picture != null && !readingInfo.picture.equals("")) {

                height += insertImage(readingInfo.picture, readingInfo.batch_uid + "_" + readingInfo.seq_no, true, write);


            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return height;
    }

    public String timeStamp(String timeStamp) {

        SimpleDateFormat dateFormat;
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // The input is in epoch seconds. Example: "86400" gives "1970-01-02 00:00:00", and a later
        // "86460" gives only "00:01:00".
        String time = dateFormat.format(Long.valueOf(timeStamp) * 1000);

        String[] split = time.split(" ");
        if (split[0].equals(currentDate)) {

            return split[1];
        } else {
            currentDate = split[0];
            return time;
        }

    }


}
