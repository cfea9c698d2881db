/*
 * Shows, replaces, rotates and deletes the current batch's picture, and opens it for annotation;
 * the picture is stored as Base64 JPEG text in the picture column of its rb row. The camera button
 * sends an image-capture intent that writes to a temp file, and onActivityResult reads that file
 * back, turns it upright, stores it and clears the old drawing. onResume reloads the stored
 * picture and draws its saved annotations over it, so returning from AnnotateDrawingActivity shows
 * the new marks. Capturing, rotating and deleting each set net_pic_sync, and onPause reloads
 * MainActivity.currentBatch so that other screens see the new picture.
 */
package com.taltevik.positector.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class AnnotateBatchPictureActivity extends AppCompatActivity {

    private static final int REQUEST_TAKE_PHOTO = 1;
    /**
     * Set once in onCreate from the current batch; every query and annotation id on this screen is
     * keyed on it.
     */
    String batch_uid;
    private ImageView imageView;
    /**
     * Holds the plain picture without annotations; rotation and re-encoding start from this, not
     * from the annotated bitmap on screen.
     */
    Bitmap batchImage;
    /**
     * Path of the camera's output file, set in createImageFile before the camera starts and read
     * back in onActivityResult.
     */
    public String mCurrentPhotoPath;

    @Override
    protected void onResume() {
        super.onResume();
        String b64batchImage = MainActivity.database.queryForString("SELECT picture FROM rb WHERE batch_uid='" + batch_uid + "';", "picture");
        // A null or empty value means the batch has no picture, and the view is left unchanged.
        if (b64batchImage != null && !b64batchImage.equals("")) {
            try {
                byte[] encodeByte = Base64.decode(b64batchImage, Base64.DEFAULT);
                batchImage = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
                AnnotatedImage annotatedImage = new AnnotatedImage();
                // Annotations on a batch picture use batch_uid followed by "_-1"; reading number
                // -1 marks the batch picture itself, as in "A12_-1".
                Bitmap annotatedBitmap = annotatedImage.getImageWithAnnotations(batch_uid + "_-1",batchImage);
                imageView.setImageBitmap(annotatedBitmap);
            } catch (Exception e) {
                // A failed decode or overlay is only logged, and the view keeps whatever it showed
                // before.
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_batch_picture_annotate);
        batch_uid = MainActivity.currentBatch.batch_uid;
        ImageButton btnCamera = findViewById(R.id.cameraButtonBatch);
        ImageButton btnDelete = findViewById(R.id.deleteBatchPicture);
        btnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Nothing happens when no app on the device can take pictures.
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    try {
                        File photoFile = createImageFile();
                        if (photoFile != null) {
                            // From Lollipop on, the file is shared with the camera through the
                            // FileProvider authority; older versions pass a plain file Uri.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                Uri photoURI = FileProvider.getUriForFile(MainActivity.context,
                                        "com.taltevik.positector.provider",
                                        photoFile);
                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                            } else {
                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                            }
                            // The camera writes the full-size photo into photoFile, and the result
                            // comes back to onActivityResult tagged with REQUEST_TAKE_PHOTO.
                            startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        imageView = findViewById(R.id.batchImageView);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deletePictureForBatch();
            }
        });
        ImageButton btnRotate = findViewById(R.id.rotateBatchPicture);
        btnRotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 // The button does nothing when no picture is loaded.
                 if(batchImage != null) {
                    Matrix matrix = new Matrix();
                    // Each press turns the picture a further 90 degrees clockwise, so four presses
                    // bring it back to the start.
                    matrix.postRotate(90);

                    batchImage = Bitmap.createBitmap(batchImage, 0, 0, batchImage.getWidth(), batchImage.getHeight(), matrix, true);
                    imageView.setImageBitmap(batchImage);

                    ByteArrayOutputStream s = new ByteArrayOutputStream();
                    batchImage.compress(Bitmap.CompressFormat.JPEG, 100, s);
                    final String tempImage = android.util.Base64.encodeToString(s.toByteArray(), android.util.Base64.NO_WRAP);
                    // The picture is stored as a quality-100 JPEG in Base64 without line breaks,
                    // the same format that onActivityResult writes.
                    MainActivity.database.query("UPDATE rb SET picture='" + tempImage + "',net_pic_sync='true' WHERE batch_uid='" + batch_uid + "';");
                     // Saved strokes hold coordinates in the old picture's pixels, so they no
                     // longer line up after the turn and are dropped.
                     MainActivity.database.query("DELETE FROM pic_annotation WHERE pic_id='" + batch_uid + "_-1';");
                }
            }
        });
        ImageButton btnAnnotate = findViewById(R.id.annotateBatchPicture);
        btnAnnotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AnnotateBatchPictureActivity.this, AnnotateDrawingActivity.class);
                // The drawing screen expects "batch_uid:reading", and -1 selects the rb picture,
                // as in "A12:-1".
                intent.putExtra("picID", batch_uid + ":-1");
                startActivity(intent);
            }
        });


    }

    @Override
    protected void onPause() {
        // Reloaded so that MainActivity.currentBatch carries the picture changes made on this
        // screen.
        MainActivity.currentBatch = MainActivity.database.getBatch(batch_uid);
        super.onPause();
    }

    public void deletePictureForBatch() {
        // Annotations are removed first, then the picture is set to empty text, which onResume
        // treats as no picture.
        MainActivity.database.query("DELETE FROM pic_annotation WHERE pic_id='" + batch_uid + "_-1';");
        MainActivity.database.query("UPDATE rb SET picture='',net_pic_sync='true' WHERE batch_uid='" + batch_uid + "';");
        imageView.setImageBitmap(null);
        batchImage = null;
        MainActivity.autoSync();
    }

    private File createImageFile() throws IOException {
        // The temp file goes in the app's own external files folder, with a generated unique name
        // between the prefix and the suffix.
        File image = File.createTempFile(
                "tmpBatchImage",  /* prefix */
                ".jpg",         /* suffix */
                getExternalFilesDir(null)
        );
        mCurrentPhotoPath = image.getAbsolutePath();
        System.out.println(mCurrentPhotoPath);
        return image;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {

            final BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 4 keeps one pixel in four along each side, so a 4000 by 3000 photo
            // loads as 1000 by 750, which keeps the stored Base64 text far smaller than the full
            // photo.
            options.inSampleSize = 4;
            System.out.println(mCurrentPhotoPath);
            batchImage = BitmapFactory.decodeFile(mCurrentPhotoPath, options);
            try {
                ExifInterface exif = new ExifInterface(mCurrentPhotoPath);
                // Camera apps may save pixels unturned and record the needed turn in the EXIF
                // orientation tag; a missing tag counts as normal, which gives no rotation.
                int orientation = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                Matrix matrix = new Matrix();
                // Orientation 6 gives a 90-degree turn, 3 gives 180 and 8 gives 270; any other
                // value leaves the matrix unchanged, so createBitmap copies the picture as it is.
                if (orientation == 6) {
                    matrix.postRotate(90);
                } else if (orientation == 3) {
                    matrix.postRotate(180);
                } else if (orientation == 8) {
                    matrix.postRotate(270);
                }
                batchImage = Bitmap.createBitmap(batchImage, 0, 0, batchImage.getWidth(), batchImage.getHeight(), matrix, true);// rotating bitmap
            } catch (Exception e) {
                // If reading EXIF or making the turned copy fails, nothing is shown or stored.
                return;
            }
            imageView.setImageBitmap(batchImage);

            ByteArrayOutputStream s = new ByteArrayOutputStream();
            batchImage.compress(Bitmap.CompressFormat.JPEG, 100, s);
            final String tempImage = android.util.Base64.encodeToString(s.toByteArray(), android.util.Base64.NO_WRAP);
            // Old annotations are dropped because they were drawn on the previous picture.
            MainActivity.database.query("DELETE FROM pic_annotation WHERE pic_id='" + batch_uid + "_-1';");
            MainActivity.database.query("UPDATE rb SET picture='" + tempImage + "',net_pic_sync='true' WHERE batch_uid='" + batch_uid + "';");
            // The picture is stored, so the camera's full-size file is not needed any more.
            new File(mCurrentPhotoPath).delete();
            MainActivity.autoSync();
        }
    }
}
