/*
 * Stand-in for the phone around the app, on Robolectric: it launches the activities the app
 * starts, finishes them, hands results back, and stands in for the other apps the app calls (the
 * camera and the gallery answer with a JPEG; viewers and send choosers are only recorded). It taps,
 * drags, types, goes back and answers dialogs and pop-up menus as a person would, and reads the screen.
 */
package com.taltevik.positector.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Phone {

    static class Screen {
        ActivityController<? extends Activity> controller;
        int requestCode = -1;
    }

    final List<Screen> stack = new ArrayList<>();
    /** Intents for other apps (viewers, send choosers), in the order the app sent them. */
    public final List<Intent> offered = new ArrayList<>();
    /** The colour of the photo the camera stand-in takes; 0 means no camera app is there. */
    public int cameraColor = Color.rgb(40, 90, 160);
    /** The colour of the picture the gallery stand-in hands back. */
    public int galleryColor = Color.rgb(60, 150, 60);
    int picked;

    public <T extends Activity> T start(Class<T> cls, Intent intent) {
        if (cameraColor != 0) {
            ResolveInfo camera = new ResolveInfo();
            camera.activityInfo = new ActivityInfo();
            camera.activityInfo.packageName = "camera.standin";
            camera.activityInfo.name = "Camera";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        }
        Screen screen = new Screen();
        screen.controller = Robolectric.buildActivity(cls, intent).setup();
        stack.add(screen);
        settle();
        return cls.cast(screen.controller.get());
    }

    public Activity top() {
        return stack.get(stack.size() - 1).controller.get();
    }

    /** Runs what is due on the main looper, launches and finishes activities, until nothing changes. */
    public void settle() {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (stack.isEmpty()) return;
            if (top().isFinishing()) {
                finishTop();
                continue;
            }
            ShadowActivity shadow = shadowOf(top());
            List<ShadowActivity.IntentForResult> started = new ArrayList<>();
            for (ShadowActivity.IntentForResult s; (s = shadow.getNextStartedActivityForResult()) != null; ) started.add(s);
            while (shadow.getNextStartedActivity() != null) ;
            if (started.isEmpty()) return;
            Collections.reverse(started);
            for (ShadowActivity.IntentForResult s : started) launch(s.intent, s.requestCode);
        }
    }

    /** Lets background work (HTTP) finish, running the main looper meanwhile. */
    public void waitFor(java.util.function.BooleanSupplier done) {
        waitFor(done, 20000);
    }

    public void waitFor(java.util.function.BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            settle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        settle();
    }

    void launch(Intent intent, int requestCode) {
        String cls = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        if (cls != null && cls.startsWith(getClass().getPackage().getName())) {
            Screen below = stack.get(stack.size() - 1);
            below.controller.pause().stop();
            Screen screen = new Screen();
            screen.requestCode = requestCode;
            try {
                screen.controller = Robolectric.buildActivity(Class.forName(cls).asSubclass(Activity.class), intent);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            stack.add(screen);
            screen.controller.setup();
        } else if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction()) && cameraColor != 0) {
            try (OutputStream out = top().getContentResolver().openOutputStream(intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                out.write(photo(cameraColor));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            shadowOf(top()).callOnActivityResult(requestCode, Activity.RESULT_OK, null);
        } else if (Intent.ACTION_PICK.equals(intent.getAction())) {
            pickPicture(requestCode);
        } else {
            offered.add(intent);
        }
    }

    /** The app's file that an offered intent shows or sends, or null when it names none. */
    public File offeredFile(Intent offered) {
        Uri uri = offered.getData() != null ? offered.getData() : (Uri) offered.getParcelableExtra(Intent.EXTRA_STREAM);
        return uri == null ? null : new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), uri.getLastPathSegment());
    }

    /** A picture as the camera takes it: a 640x480 JPEG in one colour with a white top-left corner. */
    public static byte[] photo(int color) {
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        photo.eraseColor(color);
        Paint white = new Paint();
        white.setColor(Color.WHITE);
        new Canvas(photo).drawRect(0, 0, 160, 120, white);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * The gallery stand-in: picks a picture in galleryColor, kept as a file, and hands back its
     * content URI, which the resolver of the screen on top answers with the file's path (DATA) and its bytes.
     */
    void pickPicture(int requestCode) {
        File file = new File(top().getCacheDir(), "gallery" + ++picked + ".jpg");
        byte[] jpeg = photo(galleryColor);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(jpeg);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Uri uri = Uri.parse("content://gallery.standin/images/" + picked);
        ShadowContentResolver resolver = shadowOf(top().getContentResolver());
        resolver.setCursor(uri, new BaseCursor() {
            public boolean moveToFirst() {
                return true;
            }

            public int getColumnIndex(String column) {
                return 0;
            }

            public String getString(int column) {
                return file.getPath();
            }

            public void close() {
            }
        });
        resolver.registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(jpeg));
        shadowOf(top()).callOnActivityResult(requestCode, Activity.RESULT_OK, new Intent().setData(uri));
    }

    void finishTop() {
        Screen done = stack.remove(stack.size() - 1);
        Activity finished = done.controller.get();
        done.controller.pause().stop().destroy();
        if (stack.isEmpty()) return;
        Screen below = stack.get(stack.size() - 1);
        if (done.requestCode >= 0) {
            shadowOf(below.controller.get()).callOnActivityResult(done.requestCode,
                    shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        }
        below.controller.restart().start().resume();
    }

    // ------------------------------------------------------------ what a person does

    Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** The window of the pop-up menu on screen, or null. */
    View popup() {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = windows.size() - 1; i >= 0; i--) {
            if (windows.get(i).getClass().getName().endsWith("PopupDecorView")) return windows.get(i);
        }
        return null;
    }

    View root() {
        if (popup() != null) return popup();
        Dialog d = dialog();
        return d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    /** The items of a list dialog, or null. */
    CharSequence[] items(Dialog d) {
        try {
            return d instanceof android.app.AlertDialog ? shadowOf((android.app.AlertDialog) d).getItems() : null;
        } catch (NullPointerException noList) {
            return null;
        }
    }

    /** Taps the view or list row that shows the text (or has it as content description). */
    public void tap(String text) {
        Dialog d = dialog();
        CharSequence[] items = items(d);
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                if (items[i].toString().equals(text)) {
                    shadowOf((android.app.AlertDialog) d).clickOnItem(i);
                    settle();
                    return;
                }
            }
        }
        View v = find(root(), text);
        if (v == null && scrollTo(root(), text)) v = find(root(), text);
        if (v == null) throw new IllegalArgumentException("Nothing shows \"" + text + "\"\n" + screen());
        View row = v;
        while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
        CompoundButton toggle = row.getParent() instanceof AdapterView ? shownToggle(row) : null;
        if (toggle != null) {
            toggle.performClick();
        } else if (row.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else {
            View target = v;
            while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
            target.performClick();
        }
        settle();
    }

    /** Scrolls a list on screen to the row that shows the text, as a person would. */
    boolean scrollTo(View v, String text) {
        if (v instanceof ListView) {
            ListView list = (ListView) v;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (find(list.getAdapter().getView(i, null, list), text) != null) {
                    list.setSelection(i);
                    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                    return true;
                }
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (scrollTo(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The switch or check box a list row shows, which a person taps rather than the row. */
    CompoundButton shownToggle(View v) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof CompoundButton) return (CompoundButton) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                CompoundButton found = shownToggle(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v.getContentDescription() != null && v.getContentDescription().toString().equals(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Touches the screen of the activity on top at (x, y) and lifts the finger there. */
    public void touch(float x, float y) {
        View root = top().getWindow().getDecorView();
        long t = android.os.SystemClock.uptimeMillis();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** Drags a finger on the screen of the activity on top from (x1, y1) to (x2, y2). */
    public void drag(float x1, float y1, float x2, float y2) {
        View root = top().getWindow().getDecorView();
        long t = android.os.SystemClock.uptimeMillis();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10 * i, android.view.MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
        }
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 150, android.view.MotionEvent.ACTION_UP, x2, y2, 0));
        settle();
    }

    /** Types into the field with that id name, or into the n-th field (from 0) of the dialog on screen. */
    public void type(String field, String text) {
        EditText edit;
        if (field.matches("\\d+")) {
            List<EditText> fields = new ArrayList<>();
            collectFields(root(), fields);
            edit = fields.get(Integer.parseInt(field));
        } else {
            int id = top().getResources().getIdentifier(field, "id", top().getPackageName());
            edit = top().findViewById(id);
        }
        edit.setText(text);
        settle();
    }

    void collectFields(View v, List<EditText> fields) {
        if (v instanceof EditText) fields.add((EditText) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectFields(((ViewGroup) v).getChildAt(i), fields);
        }
    }

    public void back() {
        top().onBackPressed();
        settle();
    }

    /** Presses the button of the dialog on screen that shows the text. */
    public void answer(String button) {
        Dialog d = dialog();
        if (d == null) throw new IllegalStateException("No dialog on screen");
        for (int which : new int[]{android.app.AlertDialog.BUTTON_POSITIVE, android.app.AlertDialog.BUTTON_NEGATIVE, android.app.AlertDialog.BUTTON_NEUTRAL}) {
            Button b = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(which) : null;
            if (b != null && b.getText().toString().equalsIgnoreCase(button)) {
                b.performClick();
                settle();
                return;
            }
        }
        throw new IllegalArgumentException("The dialog has no button \"" + button + "\"");
    }

    /** Picks the options-menu item (action bar menu) with that title. */
    public void menu(String title) {
        Menu menu = new org.robolectric.fakes.RoboMenu(top());
        top().onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                top().onOptionsItemSelected(menu.getItem(i));
                settle();
                return;
            }
        }
        throw new IllegalArgumentException("No menu item \"" + title + "\"");
    }

    /** The texts on screen, top to bottom, one a line: the activity's, then a dialog's. */
    public String screen() {
        StringBuilder out = new StringBuilder("== " + top().getClass().getSimpleName() + "\n");
        texts(top().getWindow().getDecorView(), out);
        Dialog d = dialog();
        if (popup() != null) {
            out.append("== pop-up menu\n");
            texts(popup(), out);
        } else if (d != null) {
            out.append("== dialog\n");
            texts(d.getWindow().getDecorView(), out);
            if (items(d) != null) {
                for (CharSequence item : items(d)) out.append(item).append('\n');
            }
        }
        return out.toString();
    }

    void texts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(v instanceof EditText ? "[" + ((TextView) v).getText() + "]" : ((TextView) v).getText()).append('\n');
        }
        if (v instanceof ListView) {
            ListView list = (ListView) v;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                StringBuilder line = new StringBuilder();
                texts(row, line);
                out.append("  ").append(line.toString().trim().replace("\n", " ")).append('\n');
            }
            return;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    public void screenshot(File file) throws Exception {
        View root = top().getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.WHITE);
        root.draw(new Canvas(shot));
        Dialog d = dialog();
        if (d != null) d.getWindow().getDecorView().draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
