/*
 * Builds and runs a settings and actions menu for a measuring gauge connected over Bluetooth LE.
 * Each screen is a flat list of menuOption rows made by createMenu from a menu id. One ListView
 * adapter draws each row according to its type: submenu link, launcher, switch, checkbox, slider,
 * alignment picker, popup, header or info line. Taps go either to createMenu for another screen or
 * to launch, which writes gauge characteristics, sends text commands, edits the shared database or
 * opens other activities. stackTrace records the menu ids visited so that back steps up one level.
 * Switches, sliders and popups write straight to MainActivity's config store.
 */
package com.taltevik.positector.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Screen that shows one nested menu at a time, starting from the menu id passed in the intent's
 * DATA extra; the static fields it reads from MainActivity and connectedDevice decide which rows
 * appear.
 */
public class MenuActivity extends AppCompatActivity {

    /**
     * Row types stored in menuOption.type and tested by the adapter and the click listener.
     * TYPE_LAUNCHER's value 0 also serves as the main menu's id in createMenu's switch.
     */
    static final int TYPE_LAUNCHER = 0;
    static final int TYPE_MENU = 1;
    static final int TYPE_CONFIGSWITCH = 2;
    static final int TYPE_HEADER = 3;
    static final int TYPE_CHECK = 4;
    static final int TYPE_ACTIONSWITCH = 5;
    static final int TYPE_SLIDER = 6;
    static final int TYPE_ALIGNMENT = 7;
    static final int TYPE_POPUP = 8;
    static final int TYPE_INFO = 9;
    /**
     * Launcher id run by the toolbar OK button. It is static and is set by showToolbar, so it
     * holds whatever the last menu that showed the toolbar stored there.
     */
    static int okButtonLauncher = -1;

    /**
     * menuOptions is replaced wholesale by each createMenu call; the adapter reads this field on
     * every call, so reassigning it and then calling notifyDataSetChanged is enough to show the
     * new screen.
     */
    ListView menuList;
    ArrayList<menuOption> menuOptions;
    /**
     * Menu ids visited, oldest first; createMenu pushes each id and onBackPressed pops them.
     * imgView is kept as a field so onActivityResult can update the preview in the header picture
     * dialog after the gallery returns.
     */
    ArrayList<Integer> stackTrace;
    ImageView imgView;

    /**
     * One stored batch as listed in the memory, report and export menus. Consecutive rows with the
     * same device string share one header. gage_sn and probe_sn identify the device in the
     * delete-all, generate-all and export-all actions, and a set_count above 1 sends the batch to
     * the set submenu instead of opening it directly.
     */
    public static class menuBatch {
        String device;
        String text;
        int gage_sn;
        int probe_sn;
        String batch_uid;
        int set_count;
    }

    /**
     * One list row. id is the next menu id for TYPE_MENU rows and the launch or action code for
     * launcher and switch rows; -1 marks rows with no target, such as exit rows. data holds a
     * config key, batch uid, menuBatch or slot index depending on the menu that built the row.
     */
    static class menuOption {
        int id;
        String text;
        int type;
        String sliderText;
        float sliderMeasureTwoMultiplier;
        boolean checked;
        Object data;
        int sliderMin;
        int sliderMax;
        int sliderDivisor;
        int sliderPosition;
        String alignment;

        /**
         * Plain row with an explicit id; it starts unchecked with no data.
         */
        public menuOption(String text, int id, int type) {
            this.text = text;
            this.id = id;
            this.data = null;
            this.type = type;
            this.checked = false;
        }

        /**
         * Row with id -1. As a TYPE_MENU row this is the exit entry, because the click listener
         * leaves the activity for any TYPE_MENU id below 0.
         */
        public menuOption(String text, int type) {
            this.text = text;
            this.id = -1;
            this.data = null;
            this.type = type;
            this.checked = false;
        }

        /**
         * Used for action switches whose on/off state comes from the gauge, such as lock, scan,
         * fast and linearize, passed in as checked.
         */
        public menuOption(String text, int id, boolean checked, int type) {
            this.text = text;
            this.id = id;
            this.data = null;
            this.type = type;
            this.checked = checked;
        }

        /**
         * When the type is TYPE_CONFIGSWITCH, data must be a String config key; its current
         * boolean value sets the initial checked state.
         */
        public menuOption(String text, int id, Object data, int type) {
            this.text = text;
            this.id = id;
            this.data = data;
            this.type = type;
            this.checked = false;
            if (type == TYPE_CONFIGSWITCH) this.checked = MainActivity.boolConfig((String) data);
        }

        /**
         * Rows whose data is a config key. A TYPE_CONFIGSWITCH takes its state from boolConfig.
         * alignment defaults to "left" and is replaced by the stored config value when configDict
         * has the key, which TYPE_ALIGNMENT rows rely on when drawn.
         */
        public menuOption(String text, Object data, int type) {
            this.text = text;
            this.id = -1;
            this.data = data;
            this.type = type;
            this.checked = false;
            if (type == TYPE_CONFIGSWITCH) this.checked = MainActivity.boolConfig((String) data);
            this.alignment = "left";
            if (MainActivity.configDict.containsKey(data)) {
                this.alignment = MainActivity.configDict.get(data);
            }
        }

        /**
         * Slider row. sliderText is a format string with one %f, or two when
         * sliderMeasureTwoMultiplier is not about 1. sliderPosition is stored relative to
         * sliderMin because the SeekBar runs from 0. For example, a min of 10 and a stored config
         * of 12 give a position of 2.
         */
        public menuOption(String sliderText, Object data, int type, int sliderMin, int sliderMax, int sliderDivisor, float sliderMeasureTwoMultiplier) {
            this.text = "";
            this.sliderText = sliderText;
            this.id = -1;
            this.data = data;
            this.type = type;
            this.checked = false;
            this.sliderMin = sliderMin;
            this.sliderMax = sliderMax;
            this.sliderDivisor = sliderDivisor;
            this.sliderMeasureTwoMultiplier = sliderMeasureTwoMultiplier;
            this.sliderPosition = MainActivity.intConfig((String) data) - sliderMin;
        }

    }

    /**
     * The action bar's up arrow behaves exactly like the back key, so it also steps up one menu
     * level.
     */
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
    public void onBackPressed() {
        // With more than one id on the stack there is a parent menu to return to. Otherwise the
        // activity finishes, after keepAwake is called on MainActivity.
        if (stackTrace.size() > 1) {
            // Pops the current menu, then also pops its parent, because createMenu pushes that
            // parent again. For example, [0, 2, 13] becomes [0], and createMenu(2) restores it to
            // [0, 2].
            stackTrace.remove(stackTrace.size() - 1);
            final int next = stackTrace.get(stackTrace.size() - 1);
            stackTrace.remove(stackTrace.size() - 1);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The parent menu is rebuilt with null data, so any rows that depend on the
                    // data from the original click are built from null.
                    menuOptions = createMenu(next, null);
                    ((BaseAdapter) menuList.getAdapter()).notifyDataSetChanged();
                }
            });
        } else {
            MainActivity.keepAwake();
            super.onBackPressed();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must provide menu_list and a toolbar holding toolbarOk and toolbarCancel,
        // because createMenu and the buttons below look them up by id.
        setContentView(R.layout.activity_menu);
        getSupportActionBar().show();
        getSupportActionBar().setTitle("Menu");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        stackTrace = new ArrayList<>();
        // The first menu is built before the adapter exists. createMenu only touches the toolbar
        // and stackTrace, so the ListView is not needed yet. A missing extra opens the main menu,
        // id 0.
        menuOptions = createMenu(getIntent().getIntExtra("DATA", 0), null);

        menuList = findViewById(R.id.menu_list);

        // One adapter serves every menu. It reads the current menuOptions list on each call, and
        // each row id is the option's id.
        menuList.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return menuOptions.size();
            }

            @Override
            public Object getItem(int i) {
                return menuOptions.get(i);
            }

            @Override
            public long getItemId(int i) {
                return menuOptions.get(i).id;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                // Standard view recycling: a newly inflated row stores its child views in a
                // ViewHolder tag, and a reused row takes them back from the tag. Because rows are
                // reused across types, every control's visibility, listener and state is reset
                // below for each item.
                ViewHolder viewHolder;
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.listitem_menu, null);
                    viewHolder = new ViewHolder();
                    viewHolder.textView = view.findViewById(R.id.menu_item_text);
                    viewHolder.nextArrow = view.findViewById(R.id.menu_item_next);
                    viewHolder.checkBox = view.findViewById(R.id.menu_item_checkbox);
                    viewHolder.switchBox = view.findViewById(R.id.menu_item_switch);
                    viewHolder.seekBar = view.findViewById(R.id.menu_item_seekbar);
                    viewHolder.alignmentLayout = view.findViewById(R.id.menu_item_alignment);
                    viewHolder.alignLeft = view.findViewById(R.id.menu_item_alignment_left);
                    viewHolder.alignCenter = view.findViewById(R.id.menu_item_alignment_center);
                    viewHolder.alignRight = view.findViewById(R.id.menu_item_alignment_right);

                    view.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) view.getTag();
                }

                final menuOption item = menuOptions.get(i);
                final ViewHolder vh = viewHolder;
                viewHolder.textView.setText(item.text);

                // The arrow is shown only on rows that open something further, namely submenus and
                // popups.
                viewHolder.nextArrow.setVisibility(item.type == TYPE_MENU || item.type == TYPE_POPUP ? View.VISIBLE : View.GONE);

                viewHolder.switchBox.setVisibility(item.type == TYPE_CONFIGSWITCH || item.type == TYPE_ACTIONSWITCH ? View.VISIBLE : View.GONE);
                if (item.type == TYPE_CONFIGSWITCH || item.type == TYPE_ACTIONSWITCH) {
                    viewHolder.switchBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // The isShown guard matters because the switch stays attached to
                            // recycled rows. For rows that are not switch types it is GONE, so the
                            // later setChecked call cannot fire an old listener and overwrite
                            // another option's config. The guard also skips the programmatic
                            // setChecked on a row that is not yet attached.
                            if (buttonView.isShown()) {
                                item.checked = isChecked;
                                System.out.println("1:" + item.checked + ":" + item.data);
                                // Action switches send their change to the gauge through
                                // actionSwitch. Config switches store "true" or "false" under the
                                // key held in data.
                                if (item.type == TYPE_ACTIONSWITCH) {
                                    actionSwitch(item.id);
                                } else {
                                    MainActivity.updateConfig((String) item.data, "" + isChecked);
                                }
                            }
                        }
                    });
                }

                viewHolder.checkBox.setVisibility(item.type == TYPE_CHECK ? View.VISIBLE : View.GONE);
                if (item.type == TYPE_CHECK) {
                    viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // A checkbox only records the choice on the option; the toolbar
                            // launchers 122, 142 and 152 later collect the checked rows by id.
                            if (buttonView.isShown()) {
                                item.checked = isChecked;
                                System.out.println("2:" + item.checked + ":" + item.data);
                            }
                        }
                    });
                }

                // This runs after the listeners are set, so the guard inside them is what keeps
                // this restoring call from being treated as a user change.
                viewHolder.switchBox.setChecked(item.checked);
                viewHolder.checkBox.setChecked(item.checked);

                viewHolder.seekBar.setVisibility(item.type == TYPE_SLIDER ? View.VISIBLE : View.GONE);

                viewHolder.alignmentLayout.setVisibility(item.type == TYPE_ALIGNMENT ? View.VISIBLE : View.GONE);


                switch (item.type) {
                    case TYPE_SLIDER:
                        // The SeekBar starts at 0, so its range is the span max minus min. For
                        // example, the font size slider with limits 10 and 72 gets a max of 62.
                        viewHolder.seekBar.setMax(item.sliderMax - item.sliderMin);
                        viewHolder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                                // Only changes made by the user update text and config; the
                                // setProgress call below reports fromUser as false.
                                if (b) {
                                    item.sliderPosition = progress;
                                    // A multiplier within 0.1 of 1 means a single value, formatted
                                    // with one argument. Otherwise a second value, multiplied by
                                    // that factor, is also formatted. For example, the header
                                    // picture slider (min 5, divisor 10) at position 10 shows 1.5
                                    // and 1.5 × 2.54 = 3.81, printed as "1.5 in / 3.8 cm".
                                    if (item.sliderMeasureTwoMultiplier - 1 < .1f) {
                                        vh.textView.setText(String.format(item.sliderText, (float) (item.sliderMin + item.sliderPosition) / item.sliderDivisor));
                                    } else {
                                        vh.textView.setText(String.format(item.sliderText, (float) (item.sliderMin + item.sliderPosition) / item.sliderDivisor, (float) (item.sliderMin + item.sliderPosition) / item.sliderDivisor * item.sliderMeasureTwoMultiplier));
                                    }
                                    // Config stores the absolute value, position plus min, not the
                                    // SeekBar position. For example, position 2 on a slider with a
                                    // min of 10 stores "12".
                                    MainActivity.updateConfig((String) item.data, "" + (item.sliderMin + progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {

                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {

                            }
                        });
                        // Restores the stored position for this option on a possibly recycled
                        // SeekBar; the listener ignores it because it is not from the user.
                        viewHolder.seekBar.setProgress(item.sliderPosition);

                        // The label is rebuilt from the format string each time the row is drawn,
                        // because the option's own text is empty for sliders.
                        if (item.sliderMeasureTwoMultiplier - 1 < .1f) {
                            viewHolder.textView.setText(String.format(item.sliderText, (float) (item.sliderMin + item.sliderPosition) / item.sliderDivisor));
                        } else {
                            viewHolder.textView.setText(String.format(item.sliderText, (float) (item.sliderMin + item.sliderPosition) / item.sliderDivisor, (float) (item.sliderMin + item.sliderPosition) / item.sliderDivisor * item.sliderMeasureTwoMultiplier));
                        }

                        break;
                    case TYPE_ALIGNMENT:
                        // Each of the three buttons highlights itself in blue, turns the other two
                        // white, and stores its alignment word under the option's config key.
                        viewHolder.alignLeft.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                vh.alignLeft.setBackgroundColor(0xFF0000FF);
                                vh.alignRight.setBackgroundColor(0xFFFFFFFF);
                                vh.alignCenter.setBackgroundColor(0xFFFFFFFF);
                                item.alignment = "left";
                                MainActivity.updateConfig((String) item.data, item.alignment);
                            }
                        });
                        viewHolder.alignRight.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                vh.alignLeft.setBackgroundColor(0xFFFFFFFF);
                                vh.alignRight.setBackgroundColor(0xFF0000FF);
                                vh.alignCenter.setBackgroundColor(0xFFFFFFFF);
                                item.alignment = "right";
                                MainActivity.updateConfig((String) item.data, item.alignment);
                            }
                        });
                        viewHolder.alignCenter.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                vh.alignLeft.setBackgroundColor(0xFFFFFFFF);
                                vh.alignRight.setBackgroundColor(0xFFFFFFFF);
                                vh.alignCenter.setBackgroundColor(0xFF0000FF);
                                item.alignment = "center";
                                MainActivity.updateConfig((String) item.data, item.alignment);
                            }
                        });

                        // An empty stored alignment counts as left, matching the constructor's
                        // default.
                        viewHolder.alignLeft.setBackgroundColor(item.alignment.equals("left") || item.alignment.equals("") ? 0xFF0000FF : 0xFFFFFFFF);
                        viewHolder.alignCenter.setBackgroundColor(item.alignment.equals("center") ? 0xFF0000FF : 0xFFFFFFFF);
                        viewHolder.alignRight.setBackgroundColor(item.alignment.equals("right") ? 0xFF0000FF : 0xFFFFFFFF);
                        break;
                    case TYPE_POPUP:
                        // The headerText popup row always shows the current config value, so the
                        // text stays current after the dialog changes it. Other popup keys keep
                        // the text given when the row was built.
                        switch ((String) item.data) {
                            case "headerText":
                                viewHolder.textView.setText(getString(R.string.text) + ": \"" + MainActivity.stringConfig("headerText") + "\"");
                                break;
                        }
                        break;
                    default:
                        break;
                }

                // Header rows get a grey band with top padding, and info rows are indented. Every
                // other type resets both, since recycled views may carry a header's styling.
                if (item.type == TYPE_HEADER) {
                    view.setBackgroundColor(Color.argb(255, 200, 200, 200));
                    view.setPadding(0, 60, 0, 0);
                } else if (item.type == TYPE_INFO) {
                    view.setBackgroundColor(Color.argb(0, 0, 0, 0));
                    view.setPadding(60, 0, 0, 0);
                } else {
                    view.setBackgroundColor(Color.argb(0, 0, 0, 0));
                    view.setPadding(0, 0, 0, 0);
                }

                return view;
            }
        });

        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Dispatches on the row type. Switch, check, slider, alignment, header and info
                // rows are handled by their own controls, or do nothing on a row tap.
                final menuOption optionClicked = menuOptions.get(i);
                switch (optionClicked.type) {
                    case TYPE_LAUNCHER:
                        launch(optionClicked, optionClicked.id);
                        break;
                    case TYPE_MENU:
                        // A non-negative id opens that menu. Exit rows with id -1 call the base
                        // back handler directly, bypassing this class's override, so the activity
                        // finishes without keepAwake and without unwinding stackTrace.
                        if (optionClicked.id > -1) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    menuOptions = createMenu(optionClicked.id, optionClicked.data);
                                    ((BaseAdapter) menuList.getAdapter()).notifyDataSetChanged();
                                }
                            });
                        } else {
                            MenuActivity.super.onBackPressed();
                        }
                        break;
                    case TYPE_POPUP:
                        // Popups are chosen by the config key string in data, so those rows must
                        // be built with String data.
                        switch ((String) optionClicked.data) {
                            case "headerText":
                                AlertDialog.Builder builder;
                                builder = new AlertDialog.Builder(MenuActivity.this);
                                builder.setTitle(getString(R.string.reportHeaderText) + ":");
                                final EditText input = new EditText(MenuActivity.this);
                                input.setInputType(InputType.TYPE_CLASS_TEXT);
                                input.setText(MainActivity.stringConfig("headerText"));
                                builder.setView(input);
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The row's text is written straight into the tapped view,
                                        // so the list does not need to be redrawn.
                                        MainActivity.updateConfig("headerText", input.getText().toString());
                                        ((TextView) view.findViewById(R.id.menu_item_text)).setText(getString(R.string.text) + ": \"" + MainActivity.stringConfig("headerText") + "\"");
                                    }
                                });
                                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                                builder.show();
                                break;
                            case "headerPicture":
                                final CharSequence[] items = {getString(R.string.PictureGallery), getString(R.string.DeleteImage)};
                                imgView = new ImageView(MenuActivity.this);
                                // decodeFile gives null when no header image has been saved. The
                                // resulting NullPointerException leaves the preview empty. The
                                // image is scaled to a width of 480 with the aspect ratio kept.
                                try {
                                    Bitmap myBitmap = BitmapFactory.decodeFile(MainActivity.context.getExternalFilesDir(null) + "/tempHeaderImage.jpeg");
                                    myBitmap = Bitmap.createScaledBitmap(myBitmap, 480, myBitmap.getHeight() * 480 / myBitmap.getWidth(), true);
                                    imgView.setImageBitmap(myBitmap);
                                }catch (NullPointerException e){
                                    //no header image
                                }
                                builder = new AlertDialog.Builder(MenuActivity.this);
                                builder.setTitle(getString(R.string.picture));
                                builder.setView(imgView);
                                builder.setPositiveButton(getString(R.string.ok), null);
                                builder.setNegativeButton(getString(R.string.cancel), null);
                                // Item 0 opens the gallery; its result comes back in
                                // onActivityResult, which replaces the saved file and this
                                // dialog's preview. Item 1 deletes the saved file and clears the
                                // preview.
                                builder.setItems(items, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int item) {
                                        switch (item) {
                                            case 0:
                                                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                                startActivityForResult(photoPickerIntent, 0x1600);
                                                break;
                                            case 1:
                                                new File(MainActivity.context.getExternalFilesDir(null) + "/tempHeaderImage.jpeg").delete();
                                                imgView.setImageBitmap(null);
                                                break;
                                        }
                                    }
                                });
                                builder.create().show();
                                break;
                            case "pageSize":
                                AlertDialog.Builder mBuilder = new AlertDialog.Builder(MenuActivity.this);
                                final CharSequence[] pageSizes = {getString(R.string.USLetter), getString(R.string.A4)};

                                mBuilder.setTitle(getString(R.string.paperSize));
                                mBuilder.setPositiveButton(getString(R.string.ok), null);
                                mBuilder.setNegativeButton(getString(R.string.cancel), null);

                                // The preselected choice is 1 only when the stored pageSize is
                                // "a4"; any other value, including unset, selects US Letter.
                                mBuilder.setSingleChoiceItems(pageSizes, MainActivity.stringConfig("pageSize").equals("a4") ? 1 : 0, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        switch (i) {
                                            case 0:
                                                MainActivity.updateConfig("pageSize", "usletter");
                                                break;
                                            case 1:
                                                MainActivity.updateConfig("pageSize", "a4");
                                                break;
                                            default:
                                                break;
                                        }
                                        // The option keeps the new text too, so the row shows it when drawn again.
                                        optionClicked.text = getString(R.string.paperSize) + ": \"" + (MainActivity.stringConfig("pageSize").equals("a4") ? getString(R.string.A4) : getString(R.string.USLetter)) + "\"";
                                        ((TextView) view.findViewById(R.id.menu_item_text)).setText(optionClicked.text);
                                    }
                                });
                                mBuilder.show();
                                break;
                            case "tapeType":
                                AlertDialog.Builder abuilder = new AlertDialog.Builder(MenuActivity.this);
                                final CharSequence[] tapeTypes = {"X-Coarse", "Coarse"};

                                abuilder.setTitle(getString(R.string.tapeGrade));
                                abuilder.setPositiveButton(getString(R.string.ok), null);
                                abuilder.setNegativeButton(getString(R.string.cancel), null);

                                // tapetype() is converted to a 0-based list index, so its value is
                                // expected to be 1 or 2 to match the two choices.
                                abuilder.setSingleChoiceItems(tapeTypes, connectedDevice.tapetype() - 1, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        // Works on a copy of the gauge's modes, changes only byte
                                        // 5, writes the copy, then reads the characteristic back
                                        // so connectedDevice follows what the gauge reports.
                                        byte[] modes = connectedDevice.modes.clone();
                                        switch (which) {
                                            case 0: //X-Coarse
                                                modes[5] = 0x1;
                                                break;
                                            case 1: //Coarse
                                                modes[5] = 0x2;
                                                break;
                                            default:
                                                break;
                                        }
                                        if (MainActivity.mBluetoothLeService != null)
                                            MainActivity.mBluetoothLeService.writeCharacteristic(connectedDevice.UUID_modes, modes);
                                        if (MainActivity.mBluetoothLeService != null)
                                            MainActivity.mBluetoothLeService.readCharacteristic(connectedDevice.UUID_modes);

                                    }
                                });
                                abuilder.show();
                                break;
                        }
                        break;
                }
            }
        });

        Button toolbarCancel = findViewById(R.id.toolbarCancel);
        toolbarCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Emptying the stack makes onBackPressed take its finishing branch, so Cancel
                // closes the whole menu screen, including calling keepAwake, from any depth.
                stackTrace.clear();
                onBackPressed();
            }
        });
        Button toolbarOk = findViewById(R.id.toolbarOk);
        toolbarOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toolbar launchers 122, 142 and 152 ignore the option argument and scan
                // menuOptions for checked rows, so null is passed here.
                launch(null, okButtonLauncher);
            }
        });

    }

    /**
     * Handles the gallery pick started by the header picture popup. requestCode is not checked,
     * and a cancelled pick with no intent throws, which the outer catch absorbs, leaving the image
     * unchanged.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        try {
            Uri selectedImage = imageReturnedIntent.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            // Resolves the content URI to a file path through the MediaStore DATA column, so the
            // image can be decoded and its EXIF read from the path.
            Cursor cursor = getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String picturePath = cursor.getString(columnIndex);
            cursor.close();
            Bitmap myBitmap = BitmapFactory.decodeFile(picturePath);
            ExifInterface exif = null;
            try {
                exif = new ExifInterface(picturePath);
                // Rotates the bitmap to match the EXIF orientation tag, so the saved image is
                // upright. Any failure here keeps the unrotated bitmap and continues.
                int orientKey = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                Matrix matrix = new Matrix();
                if (orientKey == ExifInterface.ORIENTATION_ROTATE_90) {
                    matrix.postRotate(90);
                } else if (orientKey == ExifInterface.ORIENTATION_ROTATE_180) {
                    matrix.postRotate(180);
                } else if (orientKey == ExifInterface.ORIENTATION_ROTATE_270) {
                    matrix.postRotate(270);
                }
                myBitmap = Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.getWidth(), myBitmap.getHeight(), matrix, true); // rotating bitmap
            } catch (Exception e) {
                e.printStackTrace();
            }
            String mImageName = "tempHeaderImage.jpeg";
            // Scales to a width of 480, with the height in proportion. For example, 4000×3000
            // becomes 480×360, using integer arithmetic: 3000 × 480 / 4000 = 360.
            myBitmap = Bitmap.createScaledBitmap(myBitmap, 480, myBitmap.getHeight() * 480 / myBitmap.getWidth(), true);
            imgView.setImageBitmap(myBitmap);

            // Overwrites the same file name that the header picture popup reads and deletes, at
            // JPEG quality 90.
            FileOutputStream out = new FileOutputStream(MainActivity.context.getExternalFilesDir(null) + "/" + mImageName);
            myBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Child views of one list row, cached in the row's tag by getView.
     */
    static class ViewHolder {
        ImageView nextArrow;
        TextView textView;
        CheckBox checkBox;
        Switch switchBox;
        SeekBar seekBar;
        LinearLayout alignmentLayout;
        ImageView alignLeft;
        ImageView alignCenter;
        ImageView alignRight;
    }

    /**
     * Builds the rows for one menu id and records that id on stackTrace. It must run on the UI
     * thread because it touches the toolbar view. The toolbar is hidden first, and only the batch
     * list menus 12, 14 and 15 show it again, each with their own OK launcher.
     */
    private ArrayList<menuOption> createMenu(int menu, Object mdata) {

        findViewById(R.id.toolbar).setVisibility(View.GONE);

        stackTrace.add(menu);

        ArrayList<menuOption> m = new ArrayList<>();
        switch (menu) {
            case TYPE_LAUNCHER:        // main menu
                // Main menu. Rows depend on whether a device is connected and on its gage_type and
                // probe prefType values; some gauge types get calibration and statistics entries,
                // and others get recording commands whose visibility depends on
                // connectedDevice.state.
                m.add(new menuOption(getString(R.string.memory), 1, TYPE_MENU));    //id is next menu
                if (connectedDevice.connected && connectedDevice.gage_type.equals("WiEx") && !connectedDevice.probe().prefType(6).equals("dpm")) {
                    m.add(new menuOption(getString(R.string.statistics), 4, TYPE_MENU));
                    if (connectedDevice.probe().prefType(1).equals("spg")) {
                        m.add(new menuOption(getString(R.string.zeroCal), 50, TYPE_LAUNCHER));
                    } else {
                        m.add(new menuOption(getString(R.string.calsettings), 5, TYPE_MENU));
                    }
                }
                m.add(new menuOption(getString(R.string.setup), 2, TYPE_MENU));
                m.add(new menuOption(getString(R.string.help), 3, TYPE_LAUNCHER));
                if (connectedDevice.connected && connectedDevice.gage_type.equals("CMMIS")) {
                    m.add(new menuOption("Cal Check", 77, TYPE_LAUNCHER));
                } else if (connectedDevice.connected && connectedDevice.gage_type.equals("DPMR")) {
                    // Recording rows follow the device state codes: one code offers stop and
                    // transfer, another offers transfer only, and another offers start. The
                    // interval row appears in every state except the one that offers stop.
                    if (connectedDevice.state == 2) {
                        m.add(new menuOption("Stop Recording", 7, TYPE_LAUNCHER));
                    }
                    if (connectedDevice.state == 2 || connectedDevice.state == 3) {
                        m.add(new menuOption("Transfer Readings", 71, TYPE_LAUNCHER));
                    }
                    if (connectedDevice.state == 4) {
                        m.add(new menuOption("Start Recording", 72, TYPE_LAUNCHER));
                    }
                    if (connectedDevice.state != 2) {
                        m.add(new menuOption("Set Interval Between Readings", 73, TYPE_LAUNCHER));
                    }
                }
                m.add(new menuOption(getString(R.string.exit), TYPE_MENU));
                break;
            case 1:  // memory menu
                // Memory menu. The entries for new batch, sub-batch and the extra batch type
                // depend on the connected probe's prefType(1).
                if (connectedDevice.connected && connectedDevice.gage_type.equals("WiEx")) {
                    m.add(new menuOption(getString(R.string.newbatch), 19, TYPE_LAUNCHER));
                    if (connectedDevice.probe().prefType(1).equals("6000")) {
                        m.add(new menuOption(getString(R.string.newSubBatch), 190, TYPE_LAUNCHER));
                        m.add(new menuOption(getString(R.string.newPa2), 191, TYPE_LAUNCHER));
                    } else if (connectedDevice.probe().prefType(1).equals("spg")) {
                        m.add(new menuOption(getString(R.string.newSubBatch), 190, TYPE_LAUNCHER));
                    }
                }
                m.add(new menuOption(getString(R.string.open), 10, TYPE_MENU));
                m.add(new menuOption(getString(R.string.close), 11, TYPE_LAUNCHER));
                m.add(new menuOption(getString(R.string.delete), 12, TYPE_MENU));
                m.add(new menuOption(getString(R.string.batchReportConfig), 13, TYPE_MENU));
                m.add(new menuOption(getString(R.string.batchReport), 14, TYPE_MENU));
                m.add(new menuOption(getString(R.string.export), 15, TYPE_MENU));
                m.add(new menuOption(getString(R.string.syncnow), 16, TYPE_LAUNCHER));
                m.add(new menuOption(getString(R.string.copyFromNet), 17, TYPE_LAUNCHER));
                m.add(new menuOption(getString(R.string.copyToNet), 18, TYPE_LAUNCHER));
                m.add(new menuOption(getString(R.string.exit), TYPE_MENU));
                break;
            // Calibration memory menu: create a slot with launcher 530, or choose a slot to open
            // in submenu 531 or to delete in submenu 532.
            case 53:  // add/delete cal
                m.add(new menuOption(getString(R.string.New), 530, TYPE_LAUNCHER));
                m.add(new menuOption(getString(R.string.open), 531, TYPE_MENU));
                m.add(new menuOption(getString(R.string.delete), 532, TYPE_MENU));
                m.add(new menuOption(getString(R.string.exit), TYPE_MENU));
                break;
            // Read-only view of the current calibration. The calType code picks one of three zero
            // descriptions and then the one-point or two-point details. Offset is target minus
            // start; for example, a start of 10.0 and a target of 12.5 give "Offset = 2.5".
            case 56:    // cal memory view current cal menu
                m.add(new menuOption("Current Cal: " + connectedDevice.calIndex, TYPE_HEADER));

                if (connectedDevice.calType == 3) { // factory settings
                    m.add(new menuOption(getString(R.string.calFactorySettings), TYPE_INFO));
                } else if (connectedDevice.calType == 6 || connectedDevice.calType == 7) {   // factory zero
                    m.add(new menuOption(getString(R.string.calFactoryZero), TYPE_INFO));
                } else {   // non factory zero
                    m.add(new menuOption(getString(R.string.calNonFactoryZero), TYPE_INFO));
                }

                if (connectedDevice.calType == 7 || connectedDevice.calType == 9) {   //2point
                    m.add(new menuOption(getString(R.string.twoPtCal), TYPE_INFO));
                    m.add(new menuOption("      1st Start = " + connectedDevice.getCalStart1(), TYPE_INFO));
                    m.add(new menuOption("      1st Target = " + connectedDevice.getCalTarget1(), TYPE_INFO));
                    m.add(new menuOption("      2nd Start = " + connectedDevice.getCalStart2(), TYPE_INFO));
                    m.add(new menuOption("      2nd Target = " + connectedDevice.getCalTarget2(), TYPE_INFO));
                } else if (connectedDevice.calType == 6 || connectedDevice.calType == 8) {  //singlepoint
                    m.add(new menuOption(getString(R.string.onePtCal), TYPE_INFO));
                    m.add(new menuOption(String.format("      Offset = %.1f", connectedDevice.getCalTarget1() - connectedDevice.getCalStart1()), TYPE_INFO));
                }

                m.add(new menuOption(getString(R.string.exit), TYPE_MENU));


                break;
            // Setup menu. The units, lock, scan, fast and alarm or trend switches appear only for
            // the connected gauge and probe types that the code checks. The alarm and trend config
            // keys end with the probe serial, so each probe keeps its own setting.
            case 2:  // setup menu
                m.add(new menuOption(getString(R.string.info), 20, TYPE_MENU));
                m.add(new menuOption(getString(R.string.autosync), "autoSync", TYPE_CONFIGSWITCH));
                if (connectedDevice.connected && connectedDevice.gage_type.equals("WiEx")) {
                    m.add(new menuOption(getString(R.string.changeUnits), 24, TYPE_LAUNCHER));
                    m.add(new menuOption(getString(R.string.smartLinkLock), 25, connectedDevice.locked, TYPE_ACTIONSWITCH));
                    if (connectedDevice.probe().prefType(1).equals("6000")) {
                        m.add(new menuOption(getString(R.string.scan), 26, connectedDevice.scan(), TYPE_ACTIONSWITCH));
                        m.add(new menuOption(getString(R.string.fast), 27, connectedDevice.fast(), TYPE_ACTIONSWITCH));
                    } else if (connectedDevice.probe().prefType(6).equals("dpm")) {
                        m.add(new menuOption(getString(R.string.dpmAlarm), "modeDPMAlarm:" + connectedDevice.probe_sn, TYPE_CONFIGSWITCH));
                        m.add(new menuOption(getString(R.string.dpmTrend), "modeDPMTrend:" + connectedDevice.probe_sn, TYPE_CONFIGSWITCH));
                    }

                } else if (connectedDevice.connected && connectedDevice.gage_type.equals("CMMIS")) {
                    m.add(new menuOption(getString(R.string.changeUnits), 24, TYPE_LAUNCHER));
                }

                m.add(new menuOption(getString(R.string.sound), "sound", TYPE_CONFIGSWITCH));
                m.add(new menuOption(getString(R.string.reset), 23, TYPE_LAUNCHER));
                m.add(new menuOption(getString(R.string.reportConfiguration), 13, TYPE_MENU));
                m.add(new menuOption(getString(R.string.exit), TYPE_MENU));
                break;
            // Statistics menu. The config keys include the probe serial, so statistics and hi/lo
            // mode are stored separately for each probe.
            case 4:  // statistics menu
                m.add(new menuOption(getString(R.string.statistics), "modeStats:" + connectedDevice.probe_sn, TYPE_CONFIGSWITCH));
                m.add(new menuOption(getString(R.string.hiloAlarm), "modeHilo:" + connectedDevice.probe_sn, TYPE_CONFIGSWITCH));
                m.add(new menuOption(getString(R.string.hiloAlarmLimit), 41, TYPE_LAUNCHER));    //id is action
                m.add(new menuOption(getString(R.string.clear), 40, TYPE_LAUNCHER));
                m.add(new menuOption(getString(R.string.exit), TYPE_MENU));
                break;
            // Calibration settings are chosen by the probe's prefType(1); the reset current cal
            // row is added for every probe.
            case 5:  // cal settings menu
                if (connectedDevice.probe().prefType(1).equals("6000")) {
                    m.add(new menuOption(getString(R.string.zeroCal), 50, TYPE_LAUNCHER));
                    m.add(new menuOption(getString(R.string.onePtCal), 51, TYPE_LAUNCHER));
                    m.add(new menuOption(getString(R.string.twoPtCal), 52, TYPE_LAUNCHER));
                    m.add(new menuOption(getString(R.string.calMemory), 53, TYPE_MENU));
                    m.add(new menuOption(getString(R.string.nLock), "nLock", TYPE_CONFIGSWITCH));
                    m.add(new menuOption(getString(R.string.lockCurrentCal), "calLock", TYPE_CONFIGSWITCH));
                    m.add(new menuOption(getString(R.string.viewCurrentCal), 56, TYPE_MENU));
                } else if (connectedDevice.probe().prefType(1).equals("rtr")) {
                    m.add(new menuOption(getString(R.string.zeroCal), 58, TYPE_LAUNCHER));
                    m.add(new menuOption(getString(R.string.linearize), 59, connectedDevice.linearize(), TYPE_ACTIONSWITCH));
                    m.add(new menuOption(getString(R.string.tapeGrade), "tapeType", TYPE_POPUP));
                }
                m.add(new menuOption(getString(R.string.resetCurrentCal), 57, TYPE_LAUNCHER));
                m.add(new menuOption(getString(R.string.exit), TYPE_MENU));
                break;
            // Lists batches under a device header, adding a header whenever the device string
            // differs from the previous batch's, so a device whose batches are not adjacent gets
            // more than one header. A batch with more than one set opens submenu 101; any other
            // batch is opened directly by launcher 100.
            case 10:  // memory open menu
                String mdeviceLast = "";
                if (MainActivity.database != null) {
                    for (menuBatch mb : MainActivity.database.getBatchList()) {
                        if (!mb.device.equals(mdeviceLast)) {
                            m.add(new menuOption(mb.device, -1, TYPE_HEADER));
                            mdeviceLast = mb.device;
                        }
                        if (mb.set_count > 1) {
                            m.add(new menuOption(mb.text, 101, mb.batch_uid, TYPE_MENU));
                        } else {
                            m.add(new menuOption(mb.text, 100, mb.batch_uid, TYPE_LAUNCHER));
                        }
                    }
                    m.add(new menuOption("", -1, TYPE_HEADER));
                }
                m.add(new menuOption(getString(R.string.exit), -1, TYPE_MENU));
                break;
            // Delete menu. When a new device starts, the "delete all" row for the previous device
            // is added first, built from that device's last batch. After the loop the same row is
            // added for the final device. Each batch is a checkbox with id 120, gathered by
            // launcher 122.
            case 12:  // memory delete menu
                List<menuBatch> mBatchList = MainActivity.database.getBatchList();
                mdeviceLast = "";
                menuBatch mDeleteAllDevice = null;
                for (menuBatch mb : mBatchList) {
                    if (!mb.device.equals(mdeviceLast)) {
                        if (mDeleteAllDevice != null) {
                            m.add(new menuOption(getString(R.string.DeleteAll) + " " + mDeleteAllDevice.device, 121, mDeleteAllDevice, TYPE_LAUNCHER));
                        }
                        m.add(new menuOption(mb.device, TYPE_HEADER));
                        mdeviceLast = mb.device;
                    }
                    m.add(new menuOption(mb.text, 120, mb.batch_uid, TYPE_CHECK));
                    mDeleteAllDevice = mb;
                }
                if (mDeleteAllDevice != null) {
                    m.add(new menuOption(getString(R.string.DeleteAll) + " " + mdeviceLast, 121, mBatchList.get(mBatchList.size() - 1), TYPE_LAUNCHER));
                }
                m.add(new menuOption("", -1, TYPE_HEADER));
                m.add(new menuOption(getString(R.string.DeleteSelected), 122, TYPE_LAUNCHER));
                m.add(new menuOption(getString(R.string.DeleteAll), 123, TYPE_LAUNCHER));
                m.add(new menuOption(getString(R.string.exit), TYPE_MENU));
                showToolbar(122);
                break;
            // Report configuration. Almost every row here writes straight to config through its
            // switch, slider, alignment or popup, so this menu launches nothing itself. Slider
            // limits are in units of the divisor; for example, chartSize runs from 10 to 60 with a
            // divisor of 10, which gives 1.0 to 6.0.
            case 13:  // report config menu (for batches)
                m.add(new menuOption(getString(R.string.reportHeaderText), TYPE_HEADER));
                m.add(new menuOption(getString(R.string.text) + ": \"" + MainActivity.stringConfig("headerText") + "\"", "headerText", TYPE_POPUP));
                m.add(new menuOption(getString(R.string.pointSize) + ": %.0f pt", "headerFontSize", TYPE_SLIDER, 10, 72, 1, 1));
                m.add(new menuOption(getString(R.string.alignment), "headerTextAlign", TYPE_ALIGNMENT));
                m.add(new menuOption(getString(R.string.reportHeaderPicture), TYPE_HEADER));
                m.add(new menuOption(getString(R.string.picture), "headerPicture", TYPE_POPUP));
                m.add(new menuOption(getString(R.string.height) + ": %.1f in / %.1f cm", "headerPictureSize", TYPE_SLIDER, 5, 30, 10, 2.54f));
                m.add(new menuOption(getString(R.string.alignment), "headerPictureAlign", TYPE_ALIGNMENT));
                m.add(new menuOption(getString(R.string.multiBatchReport), TYPE_HEADER));
                m.add(new menuOption(getString(R.string.summary), "jobSummary", TYPE_CONFIGSWITCH));
                m.add(new menuOption(getString(R.string.charts), "jobCharts", TYPE_CONFIGSWITCH));
                m.add(new menuOption(getString(R.string.batchComparisonChart), "jobCompareChart", TYPE_CONFIGSWITCH));
                m.add(new menuOption(getString(R.string.reportItems), TYPE_HEADER));
                m.add(new menuOption(getString(R.string.information), "pdfInfo", TYPE_CONFIGSWITCH));
                m.add(new menuOption(getString(R.string.batchNote), "pdfBNote", TYPE_CONFIGSWITCH));
                m.add(new menuOption(getString(R.string.batchPicture), "pdfBPicture", TYPE_CONFIGSWITCH));
                m.add(new menuOption(getString(R.string.pictureSize) + ": %.1f in / %.1f cm", "batchPictureSize", TYPE_SLIDER, 5, 50, 10, 2.54f));
                m.add(new menuOption(getString(R.string.summary), "pdfSummary", TYPE_CONFIGSWITCH));
                m.add(new menuOption(getString(R.string.readings), "pdfReadings", TYPE_CONFIGSWITCH));
                m.add(new menuOption(getString(R.string.readingAdj), "pdfcalSetting", TYPE_CONFIGSWITCH));
                m.add(new menuOption(getString(R.string.readingTime), "pdfTime", TYPE_CONFIGSWITCH));
                m.add(new menuOption(getString(R.string.readingPicture), "pdfPictures", TYPE_CONFIGSWITCH));
                m.add(new menuOption(getString(R.string.pictureSize) + ": %.1f in / %.1f cm", "readingPictureSize", TYPE_SLIDER, 5, 40, 10, 2.54f));
                m.add(new menuOption(getString(R.string.hideIgnoredReadings), "pdfIgnored", TYPE_CONFIGSWITCH));
                m.add(new menuOption(getString(R.string.readingNote), "pdfNotes", TYPE_CONFIGSWITCH));
                m.add(new menuOption(getString(R.string.ataLayers), "ataLayers", TYPE_CONFIGSWITCH));
                m.add(new menuOption(getString(R.string.charts), "pdfCharts", TYPE_CONFIGSWITCH));
                m.add(new menuOption(getString(R.string.dpmTaTsTdChart), "dpmTaTsTdChart", TYPE_CONFIGSWITCH));
                m.add(new menuOption(getString(R.string.dpmTsTdChart), "dpmTsTdChart", TYPE_CONFIGSWITCH));
                m.add(new menuOption(getString(R.string.dpmTwChart), "dpmTwChart", TYPE_CONFIGSWITCH));
                m.add(new menuOption(getString(R.string.dpmRHChart), "dpmRHChart", TYPE_CONFIGSWITCH));
                m.add(new menuOption(getString(R.string.dpmTaChart), "dpmTaChart", TYPE_CONFIGSWITCH));
                m.add(new menuOption(getString(R.string.dpmTdChart), "dpmTdChart", TYPE_CONFIGSWITCH));
                m.add(new menuOption(getString(R.string.dpmvChart), "dpmvChart", TYPE_CONFIGSWITCH));
                m.add(new menuOption(getString(R.string.chartSize) + ": %.1f in / %.1f cm", "chartSize", TYPE_SLIDER, 10, 60, 10, 2.54f));
                m.add(new menuOption(getString(R.string.reportConfiguration), TYPE_HEADER));
                m.add(new menuOption(getString(R.string.pageBreakBetweenSections), "sectionPageBreak", TYPE_CONFIGSWITCH));
                m.add(new menuOption(getString(R.string.pageBreakBetweenBatches), "batchPageBreak", TYPE_CONFIGSWITCH));
                m.add(new menuOption(getString(R.string.paperSize) + ": \"" + (MainActivity.stringConfig("pageSize").equals("a4") ? getString(R.string.A4) : getString(R.string.USLetter)) + "\"", "pageSize", TYPE_POPUP));
                m.add(new menuOption(getString(R.string.horizontalMargin) + ": %.1f in / %.1f cm", "pageHMargin", TYPE_SLIDER, 0, 10, 10, 2.54f));
                m.add(new menuOption(getString(R.string.verticalMargin) + ": %.1f in / %.1f cm", "pageVMargin", TYPE_SLIDER, 0, 10, 10, 2.54f));
                m.add(new menuOption(getString(R.string.pointSize) + ": %.0f pt", "bodyFontSize", TYPE_SLIDER, 8, 24, 1, 1));
                m.add(new menuOption(getString(R.string.exit), TYPE_MENU));
                break;
            // Report menu. It has the same grouping as the delete menu, with a per-device
            // "generate all" row (141) and checkbox rows with id 140 for "generate selected"
            // (142).
            case 14:  // report batch menu
                List<menuBatch> rBatchList = MainActivity.database.getBatchList();
                String rDeviceLast = "";
                menuBatch rGenerateAllDevice = null;
                for (menuBatch rb : rBatchList) {
                    if (!rb.device.equals(rDeviceLast)) {
                        if (rGenerateAllDevice != null) {
                            m.add(new menuOption(getString(R.string.generateAll) + " " + rGenerateAllDevice.device, 141, rGenerateAllDevice, TYPE_LAUNCHER));
                        }
                        m.add(new menuOption(rb.device, TYPE_HEADER));
                        rDeviceLast = rb.device;
                    }
                    m.add(new menuOption(rb.text, 140, rb.batch_uid, TYPE_CHECK));
                    rGenerateAllDevice = rb;
                }
                if (rGenerateAllDevice != null) {
                    m.add(new menuOption(getString(R.string.generateAll) + " " + rDeviceLast, 141, rBatchList.get(rBatchList.size() - 1), TYPE_LAUNCHER));
                }
                m.add(new menuOption("", -1, TYPE_HEADER));
                m.add(new menuOption(getString(R.string.generateSelected), 142, TYPE_LAUNCHER));
                m.add(new menuOption(getString(R.string.exit), TYPE_MENU));
                showToolbar(142);
                break;
            // Export menu. It has the same grouping again, with per-device export (151), checkbox
            // rows with id 150, and both export selected (152) and export all (153).
            case 15:  // memory export menu
                List<menuBatch> eBatchList = MainActivity.database.getBatchList();
                String eDeviceLast = "";
                menuBatch eExportAllDevice = null;
                for (menuBatch eb : eBatchList) {
                    if (!eb.device.equals(eDeviceLast)) {
                        if (eExportAllDevice != null) {
                            m.add(new menuOption(getString(R.string.exportAllFor) + " " + eExportAllDevice.device, 151, eExportAllDevice, TYPE_LAUNCHER));
                        }
                        m.add(new menuOption(eb.device, TYPE_HEADER));
                        eDeviceLast = eb.device;
                    }
                    m.add(new menuOption(eb.text, 150, eb.batch_uid, TYPE_CHECK));
                    eExportAllDevice = eb;
                }
                if (eExportAllDevice != null) {
                    m.add(new menuOption(getString(R.string.exportAllFor) + " " + eDeviceLast, 151, eBatchList.get(eBatchList.size() - 1), TYPE_LAUNCHER));
                }
                m.add(new menuOption("", -1, TYPE_HEADER));
                m.add(new menuOption(getString(R.string.exportSelected), 152, TYPE_LAUNCHER));
                m.add(new menuOption(getString(R.string.exportAll), 153, TYPE_LAUNCHER));
                m.add(new menuOption(getString(R.string.exit), TYPE_MENU));
                showToolbar(152);
                break;
            // Info menu. The gauge header and serial, key and revision rows are skipped for one
            // gauge type, and the probe section needs a non-zero probe_type. The app version comes
            // from the package manager, and a lookup failure just omits that row.
            case 20:  // setup info menu
                if (connectedDevice.connected) {
                    if (!connectedDevice.gage_type.equals("CMMIS")) {
                        switch (connectedDevice.gage_type) {
                            case "ATA":
                                m.add(new menuOption(getString(R.string.ataInfo), TYPE_HEADER));
                                break;
                            case "PosiTector":
                                m.add(new menuOption(getString(R.string.posiTectorInfo), TYPE_HEADER));
                                break;
                            default:
                                m.add(new menuOption(getString(R.string.smartLinkInfo), TYPE_HEADER));
                                break;
                        }
                        m.add(new menuOption("S/N: " + connectedDevice.gage_sn, TYPE_INFO));
                        m.add(new menuOption("Key: " + connectedDevice.key, TYPE_INFO));
                        if (connectedDevice.gage_type.equals("WiEx")) {
                            m.add(new menuOption("Rev: " + connectedDevice.firmware, TYPE_INFO));
                        }
                    }
                    if (!(connectedDevice.gage_type.equals("ATA")) && connectedDevice.probe_type != 0) {
                        m.add(new menuOption(getString(R.string.probeInfo), TYPE_HEADER));
                        m.add(new menuOption(getString(R.string.probeType) + ": " + connectedDevice.probe().probename(), TYPE_INFO));
                        m.add(new menuOption("S/N: " + connectedDevice.probe_sn, TYPE_INFO));
                        m.add(new menuOption(connectedDevice.probe().proberangeMetric(), TYPE_INFO));
                        m.add(new menuOption(connectedDevice.probe().proberangeImperial(), TYPE_INFO));
                    }
                } else {
                    m.add(new menuOption(getString(R.string.smartLinkInfo), TYPE_HEADER));
                    m.add(new menuOption(getString(R.string.noSmartLink), TYPE_INFO));
                }
                m.add(new menuOption(getString(R.string.positectorApp), TYPE_HEADER));

                try {
                    PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    String version = pinfo.versionName;
                    m.add(new menuOption("Version: " + version, TYPE_INFO));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                m.add(new menuOption(getString(R.string.licenseInfo), 200, TYPE_MENU));


                m.add(new menuOption("", TYPE_HEADER));
                m.add(new menuOption(getString(R.string.exit), TYPE_MENU));
                break;
            // Lists the calibration slots among the 20 entries of cals whose state is not 0, 2 or
            // 4. Each row stores its 0-based slot index as data for launcher 5310, and the label
            // shows the index plus one.
            case 531:  // memory open cal menu
                for (int oi = 0; oi < 20; oi++) {
                    if (connectedDevice.cals[oi] != 0 && connectedDevice.cals[oi] != 2 && connectedDevice.cals[oi] != 4) {
                        m.add(new menuOption("Cal " + (oi + 1), 5310, oi, TYPE_LAUNCHER));
                    }
                }
                m.add(new menuOption(getString(R.string.exit), TYPE_MENU));
                break;

            // Lists the slots whose state is 1 or 2 as delete targets for launcher 5320, again
            // with the 0-based index as data.
            case 532:  // memory delete cal menu
                for (int di = 0; di < 20; di++) {
                    if (connectedDevice.cals[di] == 1 || connectedDevice.cals[di] == 2) {
                        m.add(new menuOption("Cal " + (di + 1), 5320, di, TYPE_LAUNCHER));
                    }
                }
                m.add(new menuOption(getString(R.string.exit), TYPE_MENU));
                break;
            // One launcher row (600) per entry in the project map, with the map key as data, plus
            // a new project row (62).
            case 60: //View earlier projects
                m.add(new menuOption(getString(R.string.f2170projects), -1, TYPE_HEADER));

                Map<Integer, String> projects = MainActivity.database.getProjectList();
                for (Map.Entry<Integer, String> entry : projects.entrySet()) {
                    m.add(new menuOption(entry.getValue(), 600, entry.getKey(), TYPE_LAUNCHER));
                }
                m.add(new menuOption(getString(R.string.newProject), 62, TYPE_LAUNCHER));
                m.add(new menuOption(getString(R.string.exit), -1, TYPE_MENU));
                break;
            // The same project list with delete launchers (610); each entry's key is passed along
            // as the delete target.
            case 61: //Delete project
                m.add(new menuOption(getString(R.string.deleteProject), -1, TYPE_HEADER));

                projects = MainActivity.database.getProjectList();
                for (Map.Entry<Integer, String> entry : projects.entrySet()) {
                    m.add(new menuOption(entry.getValue(), 610, entry.getKey(), TYPE_LAUNCHER));
                }

                m.add(new menuOption("", -1, TYPE_HEADER));
                m.add(new menuOption(getString(R.string.exit), -1, TYPE_MENU));
                break;

            // Sets within a multi-set batch. data packs the uid and set number as "uid:set", which
            // launcher 102 splits again, so the uid must not contain a colon.
            case 101:
                for (menuBatch b : MainActivity.database.getSetList((String) mdata)) {
                    m.add(new menuOption(b.text, 102, b.batch_uid + ":" + b.set_count, TYPE_LAUNCHER));
                }
                m.add(new menuOption(getString(R.string.exit), -1, TYPE_MENU));
                break;
            // License notice screen, made of a header, a fixed info text and an exit row.
            case 200:
                m.add(new menuOption("AFreeChart", TYPE_HEADER));
                m.add(new menuOption("This Gaugemaker Product includes software code developed by third parties, including code subject to the the GNU Lesser General Public License. As applicable, the terms of the LGPL and information on obtaining access to the LGPL code for this product are available at www.gaugemaker.example/terms", TYPE_INFO));
                m.add(new menuOption("", TYPE_HEADER));
                m.add(new menuOption(getString(R.string.exit), TYPE_MENU));
                break;
            // An unknown menu id gives a single row whose id is 0, so tapping it opens the main
            // menu.
            default:
                m.add(new menuOption("Error", 0, TYPE_MENU));
                break;
        }

        return m;
    }

    /**
     * Runs the gauge-side effect of an action switch, identified by the option's id. Every branch
     * writes a Bluetooth characteristic and reads it back, so connectedDevice follows the gauge's
     * state instead of the switch's. With no Bluetooth service, nothing is sent.
     */
    void actionSwitch(int action) {

        switch (action) {
            case 25:
                // Unlocking writes four zero bytes and stores lock_key 0 for this gauge in the
                // probe table. Both happen only when the service exists.
                if (connectedDevice.locked) {

                    if (MainActivity.mBluetoothLeService != null) {
                        MainActivity.mBluetoothLeService.writeCharacteristic(connectedDevice.UUID_lock_key, new byte[]{0x0, 0x0, 0x0, 0x0});
                        MainActivity.database.query("UPDATE probe SET lock_key=0 WHERE gage_sn=" + connectedDevice.gage_sn);
                    }

                } else {
                    // A new lock key has three bytes from 10 to 99 and a fourth from 0 to 9.
                    SecureRandom r = new SecureRandom();
                    byte[] key = new byte[]{
                            (byte) (r.nextInt(90) + 10),
                            (byte) (r.nextInt(90) + 10),
                            (byte) (r.nextInt(90) + 10),
                            (byte) (r.nextInt(10))
                    };
                    // Packs the four bytes little-endian into one int for the database. For
                    // example, {12, 34, 56, 7} gives 12 + 34·256 + 56·65536 + 7·16777216 =
                    // 121119244.
                    int lock_key = key[0] & 0xFF | (key[1] & 0xFF) << 8 | (key[2] & 0xFF) << 16 | (key[3] & 0xFF) << 24;

                    if (MainActivity.mBluetoothLeService != null) {
                        MainActivity.mBluetoothLeService.writeCharacteristic(connectedDevice.UUID_lock_key, key);
                        MainActivity.database.query("UPDATE probe SET lock_key=" + lock_key + " WHERE gage_sn=" + connectedDevice.gage_sn + ";");
                    }


                }
                // Reads the key back, as the modes are after a modes write, so locked follows the gauge.
                if (MainActivity.mBluetoothLeService != null)
                    MainActivity.mBluetoothLeService.readCharacteristic(connectedDevice.UUID_lock_key);
                break;

            case 26: //scan
                if (MainActivity.mBluetoothLeService != null) {
                    // Flips the mode byte between 0 and 1 in connectedDevice.modes itself, not in
                    // a copy, then writes the whole array.
                    connectedDevice.modes[3] = (byte) (1 - connectedDevice.modes[3]);
                    MainActivity.mBluetoothLeService.writeCharacteristic(connectedDevice.UUID_modes, connectedDevice.modes);
                    if (MainActivity.mBluetoothLeService != null)
                        MainActivity.mBluetoothLeService.readCharacteristic(connectedDevice.UUID_modes);
                }
                break;

            case 27: //fast
                if (MainActivity.mBluetoothLeService != null) {
                    // Same toggle as scan, applied to mode byte 2.
                    connectedDevice.modes[2] = (byte) (1 - connectedDevice.modes[2]);
                    MainActivity.mBluetoothLeService.writeCharacteristic(connectedDevice.UUID_modes, connectedDevice.modes);
                    if (MainActivity.mBluetoothLeService != null)
                        MainActivity.mBluetoothLeService.readCharacteristic(connectedDevice.UUID_modes);
                }
                break;

            case 59:    //linearize for rtr
                if (MainActivity.mBluetoothLeService != null) {
                    // rtr_value is the same array as connectedDevice.modes, so byte 6 is flipped
                    // in the shared modes before the write.
                    byte[] rtr_value = connectedDevice.modes;
                    rtr_value[6] = (byte) (1 - rtr_value[6]);

                    MainActivity.mBluetoothLeService.writeCharacteristic(connectedDevice.UUID_modes, rtr_value);
                    if (MainActivity.mBluetoothLeService != null)
                        MainActivity.mBluetoothLeService.readCharacteristic(connectedDevice.UUID_modes);
                }
                break;
        }
    }

    /**
     * Carries out a launcher id, with mOption being the tapped row (null from the toolbar). Cases
     * that end with break fall through to the base back handler at the bottom and close the menu.
     * Cases that return leave it open, usually because a dialog decides what happens next.
     */
    void launch(menuOption mOption, int launcher) {
        switch (launcher) {
            // Opens the online help in a viewer; one gauge type gets a different page.
            case 3: // help
                String url = "https://dl.gaugemaker.example/html-manuals/smartlink/help/help.htm";
                if (connectedDevice.connected && connectedDevice.gage_type.equals("CMMIS"))
                    url = "https://dl.gaugemaker.example/html-p/cmm-is_web_manual.html";
                Intent smartlinkHelp = new Intent(Intent.ACTION_VIEW);
                smartlinkHelp.setData(Uri.parse(url));
                startActivity(smartlinkHelp);
                break;
            // Sends a text command over the BLE controller held by the MainActivity instance in
            // MainActivity.context, then queues a state query so the recording state is refreshed.
            case 7: // stop recording
                ((MainActivity) MainActivity.context).mBleController.sendTx(((MainActivity) MainActivity.context).mBleController.stringToCommand("STOP"));
                ((MainActivity) MainActivity.context).mBleController.addToQueue("GET_STATE");
                break;
            // These cases change shared state or open another activity, then close the menu
            // through the fall-through at the end.
            case 11: // close batch
                closeBatch();
                break;
            case 16: // sync now
                MainActivity.syncNow("");
                break;
            case 17: // copy from network
                Intent netCopyFromMenuList = new Intent(this, NetCopyFromMenuActivity.class);
                startActivity(netCopyFromMenuList);
                break;
            case 18: // copy to network
                Intent netCopyToMenuList = new Intent(this, NetCopyToMenuActivity.class);
                startActivity(netCopyToMenuList);
                break;
            // Creates a new batch, stores it, triggers auto-sync and opens it at set 0 as the
            // current batch.
            case 19: // new batch
                MainActivity.currentBatch = new batch(true);
                MainActivity.database.insertBatch(MainActivity.currentBatch);
                MainActivity.autoSync();
                MainActivity.openBatch(MainActivity.currentBatch.batch_uid, 0);
                break;
            // Empties five tables. A connected gauge of one type is also sent a reset byte and
            // disconnected, and then the current batch is closed.
            case 23:  // reset
                MainActivity.database.query("DELETE FROM rb;");
                MainActivity.database.query("DELETE FROM b;");
                MainActivity.database.query("DELETE FROM deleted;");
                MainActivity.database.query("DELETE FROM probe;");
                MainActivity.database.query("DELETE FROM pic_annotation;");
                if (connectedDevice.connected && connectedDevice.gage_type.equals("WiEx") && MainActivity.mBluetoothLeService != null) {
                    MainActivity.mBluetoothLeService.writeCharacteristic(connectedDevice.UUID_reset, (byte) 1);
                    MainActivity.mBluetoothLeService.disconnect();
                }
                closeBatch();
                break;
            // Closes any open batch first, then switches the units byte, mode byte 0, between the
            // two codes from the probe's units(). If it equals the first code it becomes the
            // second; any other value becomes the first. The change is written from a copy and
            // read back.
            case 24:  // change units
                if (MainActivity.currentBatch != null) MainActivity.closeBatch();
                byte[] units_value = connectedDevice.modes.clone();
                int[] value = connectedDevice.probe().units();
                if (units_value[0] == (byte) value[0]) {
                    units_value[0] = (byte) value[1];
                } else {
                    units_value[0] = (byte) value[0];
                }
                if (MainActivity.mBluetoothLeService != null)
                    MainActivity.mBluetoothLeService.writeCharacteristic(connectedDevice.UUID_modes, units_value);
                if (MainActivity.mBluetoothLeService != null)
                    MainActivity.mBluetoothLeService.readCharacteristic(connectedDevice.UUID_modes);
                break;
            // Clearing statistics simply drops the current statistics object; hi/lo sets a global
            // mode number that other code acts on.
            case 40:  // clear stats
                MainActivity.currentStats = null;
                break;
            case 41:  // hi/lo mode
                MainActivity.mode = 2;  // hi/lo
                break;

            // The first tap switches batch_mode from 0 to 1; later taps, while it is not 0, start
            // the next set.
            case 190: // multiple batch
                if (MainActivity.batch_mode == 0) {
                    MainActivity.batch_mode = 1; // multibatch
                } else {
                    MainActivity.currentSet++;
                }
                break;

            // Takes the first empty slot among the 20 calibration states. The new slot is written
            // once with state 4, then the previous current slot (calIndex is 1-based) becomes 1
            // and the new slot 3, and the states are read back. For example, cals [1,3,0,…] with
            // calIndex 2 pick slot 2, then write [1,3,4,…] and finally [1,1,3,…].
            case 530: // create user cal
                byte[] addValue = connectedDevice.cals.clone();
                int index = -1;
                for (int i = 0; i < 20; i++) {
                    if (addValue[i] == (byte) 0) {
                        index = i;
                        break;
                    }
                }
                if (index > -1) {
                    addValue[index] = (byte) 4;
                    if (MainActivity.mBluetoothLeService != null)
                        MainActivity.mBluetoothLeService.writeCharacteristic(connectedDevice.UUID_cals_state, addValue);
                    if (connectedDevice.calIndex > 0)
                        addValue[connectedDevice.calIndex - 1] = (byte) 1;
                    addValue[index] = (byte) 3;
                    if (MainActivity.mBluetoothLeService != null)
                        MainActivity.mBluetoothLeService.writeCharacteristic(connectedDevice.UUID_cals_state, addValue);
                    if (MainActivity.mBluetoothLeService != null)
                        MainActivity.mBluetoothLeService.readCharacteristic(connectedDevice.UUID_cals_state);
                } else {
                    // With no empty slot, an alert is shown instead; its OK button closes the
                    // menu.
                    System.out.println("Cal Memory full!");
                    alert(getString(R.string.calError), getString(R.string.calErrorText));
                }
                return;

            // Unless the calibration lock config is set, notifications on the cal ops
            // characteristic are turned on, a 20-byte command with byte 1 set to 1 is written, and
            // MainActivity.mode becomes 3. The menu closes in either case, leaving the calibration
            // flow to the main screen.
            case 50: // zero cal
                if (!MainActivity.boolConfig("calLock")) {
                    // Enable Indications.
                    byte[] cal_value = new byte[20];
                    cal_value[1] = (byte) 0x01;
                    if (MainActivity.mBluetoothLeService != null)
                        MainActivity.mBluetoothLeService.setCharacteristicNotification(connectedDevice.UUID_cal_ops, true);
                    if (MainActivity.mBluetoothLeService != null) {
                        MainActivity.mBluetoothLeService.writeCharacteristic(connectedDevice.UUID_cal_ops, cal_value);
                        MainActivity.mode = 3;  // zero cal
                    }
                    super.onBackPressed();
                } else {
                    alert(getString(R.string.warning), getString(R.string.calLockedText));
                }
                return;
            // One-point and two-point calibrations only set MainActivity.mode, to 4 or 5, and
            // close the menu; the calibration lock config blocks both with a warning.
            case 51: // 1pt cal
                if (!MainActivity.boolConfig("calLock")) {
                    MainActivity.mode = 4;  // 1pt cal
                    super.onBackPressed();
                } else {
                    alert(getString(R.string.warning), getString(R.string.calLockedText));
                }
                return;
            case 52: // 2pt cal
                if (!MainActivity.boolConfig("calLock")) {
                    MainActivity.mode = 5;  // 2pt cal
                    super.onBackPressed();
                } else {
                    alert(getString(R.string.warning), getString(R.string.calLockedText));
                }

                return;
            // After confirmation, the current slot (calIndex - 1) is set to state 4 in a copy of
            // the calibration states, written and read back, and the menu closes. Cancel only
            // dismisses the dialog, so the menu stays open.
            case 57: // reset cal
                if (!MainActivity.boolConfig("calLock")) {
                    final AlertDialog alertDialog = new AlertDialog.Builder(MenuActivity.this).create();
                    alertDialog.setTitle(getString(R.string.resetCurrentCal));
                    alertDialog.setMessage(getString(R.string.resetCalText));
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            byte[] value = connectedDevice.cals.clone();
                            if (connectedDevice.calIndex > 0)
                                value[connectedDevice.calIndex - 1] = (byte) 4;
                            if (MainActivity.mBluetoothLeService != null)
                                MainActivity.mBluetoothLeService.writeCharacteristic(connectedDevice.UUID_cals_state, value);
                            if (MainActivity.mBluetoothLeService != null)
                                MainActivity.mBluetoothLeService.readCharacteristic(connectedDevice.UUID_cals_state);
                            MenuActivity.super.onBackPressed();
                        }
                    });
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();

                } else {
                    alert(getString(R.string.warning), getString(R.string.calLockedText));
                }
                return;
            // Same command as zero cal, but it sets mode 8 for probes that use this launcher.
            case 58: // zero cal for rtr
                if (!MainActivity.boolConfig("calLock")) {
                    // Enable Indications.
                    byte[] cal_value = new byte[20];
                    cal_value[1] = (byte) 0x01;
                    if (MainActivity.mBluetoothLeService != null)
                        MainActivity.mBluetoothLeService.setCharacteristicNotification(connectedDevice.UUID_cal_ops, true);
                    if (MainActivity.mBluetoothLeService != null) {
                        MainActivity.mBluetoothLeService.writeCharacteristic(connectedDevice.UUID_cal_ops, cal_value);
                        MainActivity.mode = 8;  // zero cal for rtr
                    }
                    super.onBackPressed();
                } else {
                    alert(getString(R.string.warning), getString(R.string.calLockedText));
                }
                return;
            // Creates a new project row and opens the map screen with the value returned by
            // insertNewProject as its DATA extra.
            case 62:  // new project
                Intent mapView = new Intent(this, MapViewActivity.class);
                mapView.putExtra("DATA", MainActivity.database.insertNewProject());
                startActivity(mapView);
                break;
            // Asks the device to send its stored readings.
            case 71:
                ((MainActivity) MainActivity.context).mBleController.sendTx(((MainActivity) MainActivity.context).mBleController.stringToCommand("GET_READINGS"));
                break;
            // Starts recording with a GO command carrying util.now(), then queues state and
            // readings queries.
            case 72: // start recording
                ((MainActivity) MainActivity.context).mBleController.sendTx(((MainActivity) MainActivity.context).mBleController.stringToCommand("GO:" + util.now()));
                ((MainActivity) MainActivity.context).mBleController.addToQueue("GET_STATE");
                ((MainActivity) MainActivity.context).mBleController.addToQueue("GET_READINGS");
                break;

            // Sends the typed text as the interval command without checking it, queues a state
            // query, then steps back one menu level through this class's onBackPressed.
            case 73:
                AlertDialog.Builder intervalBuilder = new AlertDialog.Builder(this);
                intervalBuilder.setTitle("Set Measurement Interval (minutes):");

                final EditText interval = new EditText(MainActivity.context);
                interval.setInputType(InputType.TYPE_CLASS_PHONE);
                intervalBuilder.setView(interval);
                intervalBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String value = interval.getText().toString();
                        ((MainActivity) MainActivity.context).mBleController.sendTx(((MainActivity) MainActivity.context).mBleController.stringToCommand("INTERVAL:" + value));
                        ((MainActivity) MainActivity.context).mBleController.addToQueue("GET_STATE");
                        MenuActivity.this.onBackPressed();
                    }
                });
                intervalBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                intervalBuilder.show();
                return;

            // Renames the probe for this gauge and probe serial in the probe table, then steps
            // back one menu level.
            case 74:
                AlertDialog.Builder nameBuilder = new AlertDialog.Builder(this);
                nameBuilder.setTitle("Set Probe Name:");

                final EditText mprobename = new EditText(this);
                mprobename.setInputType(InputType.TYPE_CLASS_TEXT);
                nameBuilder.setView(mprobename);
                nameBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // quote the name as an SQL string literal
                        String value = DatabaseUtils.sqlEscapeString(mprobename.getText().toString());
                        MainActivity.database.query("UPDATE probe SET name=" + value + " WHERE probe_sn=" + connectedDevice.probe_sn + " AND gage_sn="+ connectedDevice.gage_sn);
                        MenuActivity.this.onBackPressed();
                    }
                });
                nameBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                nameBuilder.show();
                return;

            // Sends the typed serial number, then queues a fixed INTERVAL:5 command. The dialog
            // leaves the menu open.
            case 75: //Set Serial Number
                AlertDialog.Builder serialBuilder = new AlertDialog.Builder(this);
                serialBuilder.setTitle("Enter S/N:");

                final EditText sn = new EditText(this);
                sn.setInputType(InputType.TYPE_CLASS_PHONE);
                serialBuilder.setView(sn);
                serialBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String value = sn.getText().toString();
                        ((MainActivity) MainActivity.context).mBleController.sendTx(((MainActivity) MainActivity.context).mBleController.stringToCommand("SET_SN:" + value));
                        ((MainActivity) MainActivity.context).mBleController.addToQueue("INTERVAL:5");
                    }
                });
                serialBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                serialBuilder.show();
                return;

            // Sends the typed key as a KEY command and queues a state query.
            case 76:
                AlertDialog.Builder keyBuilder = new AlertDialog.Builder(this);
                keyBuilder.setTitle("Enter Key:");

                final EditText key = new EditText(this);
                key.setInputType(InputType.TYPE_CLASS_PHONE);
                keyBuilder.setView(key);
                keyBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String value = key.getText().toString();
                        ((MainActivity) MainActivity.context).mBleController.sendTx(((MainActivity) MainActivity.context).mBleController.stringToCommand("KEY:" + value));
                        ((MainActivity) MainActivity.context).mBleController.addToQueue("GET_STATE");
                    }
                });
                keyBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                keyBuilder.show();
                return;
            // Sets mode 9 and closes the menu so the main screen runs the calibration check.
            case 77:  // cal check
                MainActivity.mode = 9;  // cal check
                super.onBackPressed();
                return;
            // data is the batch uid from menu 10; the batch is opened at set 0.
            case 100:  // open batch from list
                MainActivity.openBatch((String) mOption.data, 0);
                break;

            case 102: // open batch from list (after group select)
                // Splits the "uid:set" value built in menu 101. For example, "abc:2" opens batch
                // "abc" at set 2.
                String[] z = ((String) mOption.data).split(":");
                MainActivity.openBatch(z[0], Integer.valueOf(z[1]));
                break;

            // data is the last menuBatch of the device group, used only for its gage and probe
            // serial numbers. Both buttons step back one menu level afterwards through this
            // class's onBackPressed.
            case 121:  // delete all for device
                final AlertDialog.Builder aBuilder;
                final AlertDialog alertDialog;
                aBuilder = new AlertDialog.Builder(MenuActivity.this);
                alertDialog = aBuilder.create();
                final menuBatch b = (menuBatch) mOption.data;
                alertDialog.setTitle(getString(R.string.deleteBatches));
                alertDialog.setMessage(String.format(getString(R.string.deleteProbeBatches), b.probe_sn + ""));
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The b rows are deleted first, because they are found through rb;
                        // deleting rb first would leave them unmatched. If the open batch no
                        // longer exists, it is closed.
                        MainActivity.database.query("DELETE FROM b WHERE batch_uid IN (SELECT batch_uid FROM rb WHERE gagesn=" + b.gage_sn + " AND probe_sn=" + b.probe_sn + ");");
                        MainActivity.database.query("DELETE FROM rb WHERE gagesn=" + b.gage_sn + " AND probe_sn=" + b.probe_sn + ";");
                        if (MainActivity.currentBatch != null && !MainActivity.database.batchExists(MainActivity.currentBatch.batch_uid)) {
                            closeBatch();
                        }
                        onBackPressed();
                    }
                });
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                        onBackPressed();
                    }
                });
                alertDialog.show();
                return;

            case 122:  // delete selected
                final AlertDialog.Builder bBuilder;
                final AlertDialog deleteSelectedDialog;
                bBuilder = new AlertDialog.Builder(MenuActivity.this);
                deleteSelectedDialog = bBuilder.create();
                deleteSelectedDialog.setTitle(getString(R.string.DeleteSelected));
                deleteSelectedDialog.setMessage(getString(R.string.deleteSelectedText));
                deleteSelectedDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Joins the escaped uids of the checked rows with id 120 into an IN list.
                        // For example, two checked rows give 'a','b' once the trailing comma is
                        // removed. With nothing checked, the deletes are skipped.
                        String s = "";
                        for (menuOption mo : menuOptions) {
                            if (mo.id == 120 && mo.checked) {
                                s += DatabaseUtils.sqlEscapeString((String) mo.data) + ",";
                            }
                        }
                        if (s.length() > 0) {
                            s = s.substring(0, s.length() - 1);
                            MainActivity.database.query("DELETE FROM b WHERE batch_uid IN (" + s + ");");
                            MainActivity.database.query("DELETE FROM rb WHERE batch_uid IN (" + s + ");");
                        }
                        if (MainActivity.currentBatch != null && !MainActivity.database.batchExists(MainActivity.currentBatch.batch_uid)) {
                            closeBatch();
                        }
                        onBackPressed();
                    }
                });
                deleteSelectedDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteSelectedDialog.dismiss();
                        onBackPressed();
                    }
                });
                deleteSelectedDialog.show();
                return;
            // Deletes every batch in both tables after confirmation, then closes the open batch if
            // it is gone.
            case 123:  // delete all
                final AlertDialog.Builder cBuilder;
                final AlertDialog deleteAllDialog;
                cBuilder = new AlertDialog.Builder(MenuActivity.this);
                deleteAllDialog = cBuilder.create();
                deleteAllDialog.setTitle(getString(R.string.deleteBatches));
                deleteAllDialog.setMessage(getString(R.string.deleteAllBatchesText));
                deleteAllDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.database.query("DELETE FROM rb;");
                        MainActivity.database.query("DELETE FROM b;");
                        if (MainActivity.currentBatch != null && !MainActivity.database.batchExists(MainActivity.currentBatch.batch_uid)) {
                            closeBatch();
                        }
                        onBackPressed();
                    }
                });
                deleteAllDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteAllDialog.dismiss();
                        onBackPressed();
                    }
                });
                deleteAllDialog.show();
                return;
            // Builds one PDF from every batch that getProbeBatches returns for the device's gage
            // and probe serial numbers.
            case 141:  // generate all
                menuBatch reportDevice = (menuBatch) mOption.data;
                showPDF(MainActivity.database.getProbeBatches(reportDevice.gage_sn, reportDevice.probe_sn));
                break;
            case 142:  // generate selected
                List<String> reportBatches = new ArrayList<>();
                for (menuOption mo : menuOptions) {
                    // Only rows with id 140 that are checked are included, in list order.
                    if (mo.id == 140 && mo.checked) {
                        reportBatches.add((String) mo.data);
                    }
                }
                showPDF(reportBatches);
                break;
            case 151:  // export all for device
                menuBatch exportDevice = (menuBatch) mOption.data;
                showCSV(MainActivity.database.getProbeBatches(exportDevice.gage_sn, exportDevice.probe_sn));
                break;
            // Sets mode 7 and closes the menu, like the other mode launchers.
            case 191:  // new pa2
                MainActivity.mode = 7;  // pa2
                break;
            case 152:  // export selected
                List<String> exportBatches = new ArrayList<>();
                for (menuOption mo : menuOptions) {
                    if (mo.id == 150 && mo.checked) {
                        exportBatches.add((String) mo.data);
                    }
                }
                showCSV(exportBatches);
                break;
            case 153:  // export all
                List<String> allExportBatches = new ArrayList<>();
                for (menuOption mo : menuOptions) {
                    // Export all takes every row with id 150 in the export menu, whether checked
                    // or not.
                    if (mo.id == 150) {
                        allExportBatches.add((String) mo.data);
                    }
                }
                showCSV(allExportBatches);
                break;
            // data is the 0-based slot index from menu 531. The previous current slot is set to 1
            // and the chosen slot to 3, then the states are written and read back.
            case 5310:  // open cal
                byte[] openValue = connectedDevice.cals.clone();
                if (connectedDevice.calIndex > 0)
                    openValue[connectedDevice.calIndex - 1] = (byte) 1;
                openValue[(int) mOption.data] = (byte) 3;
                if (MainActivity.mBluetoothLeService != null)
                    MainActivity.mBluetoothLeService.writeCharacteristic(connectedDevice.UUID_cals_state, openValue);
                if (MainActivity.mBluetoothLeService != null)
                    MainActivity.mBluetoothLeService.readCharacteristic(connectedDevice.UUID_cals_state);
                break;
            case 5320:  // delete cal
                byte[] delValue = connectedDevice.cals.clone();
                // Sets the chosen slot's state to 0 in a copy and writes it; menu 532 only offers
                // slots whose state is 1 or 2.
                delValue[(int) mOption.data] = (byte) 0;
                if (MainActivity.mBluetoothLeService != null)
                    MainActivity.mBluetoothLeService.writeCharacteristic(connectedDevice.UUID_cals_state, delValue);
                if (MainActivity.mBluetoothLeService != null)
                    MainActivity.mBluetoothLeService.readCharacteristic(connectedDevice.UUID_cals_state);
                break;

            // Opens the map screen for the chosen project, then clears the initial device type,
            // disconnects any gauge and closes the batch before the menu closes.
            case 600:  // Load existing project
                Intent existingProject = new Intent(this, MapViewActivity.class);
                existingProject.putExtra("DATA", (int) mOption.data);
                startActivity(existingProject);
                MainActivity.initialDeviceType = "";
                if(MainActivity.mBluetoothLeService != null) MainActivity.mBluetoothLeService.disconnect();
                closeBatch();
                break;

            case 610:  // delete project
                // data is the project's last_area, as in menu 60.
                final Object[] area = {mOption.data};
                final String pid = "(SELECT project_id FROM project_area WHERE _id=?)";
                final AlertDialog deleteProjectDialog = new AlertDialog.Builder(MenuActivity.this).create();
                deleteProjectDialog.setTitle(getString(R.string.deleteProject));
                deleteProjectDialog.setMessage(mOption.text);
                deleteProjectDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The areas go last, because the other two statements find the project through them.
                        MainActivity.database.dbHelper.getWritableDatabase().execSQL("DELETE FROM project_hole WHERE area_id IN (SELECT _id FROM project_area WHERE project_id=" + pid + ");", area);
                        MainActivity.database.dbHelper.getWritableDatabase().execSQL("DELETE FROM project WHERE _id=" + pid + ";", area);
                        MainActivity.database.dbHelper.getWritableDatabase().execSQL("DELETE FROM project_area WHERE project_id=" + pid + ";", area);
                        onBackPressed();
                    }
                });
                deleteProjectDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteProjectDialog.dismiss();
                        onBackPressed();
                    }
                });
                deleteProjectDialog.show();
                return;

            default:
                break;
        }
        super.onBackPressed();
    }

    public static void showPDF(List<String> batches) {
        // The PDF is named after the current time's digits, parsed to a long, in the app's
        // external files directory. pdfGenerator writes it in its constructor, and any failure
        // there shows a toast and stops.
        String path = MainActivity.context.getExternalFilesDir(null) + String.format("/%s.pdf", Long.parseLong(new SimpleDateFormat("yyyyMMddhhmmss").format(new Date())));
        try {
            new pdfGenerator(batches, MainActivity.context, path);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(MainActivity.context, MainActivity.context.getString(R.string.reportError), Toast.LENGTH_SHORT).show();
            return;
        }

        File file = new File(path);
        // FileProvider turns the file into a content URI that can be shared, using the provider
        // authority hard-coded here; the viewer is given read permission through the intent flag.
        Uri uri = FileProvider.getUriForFile(MainActivity.context, "com.taltevik.positector.provider", file);
        System.out.println("path[" + uri.getPath() + "]");

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        try {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ((MainActivity) MainActivity.context).startActivityForResult(intent, 1000);
        } catch (Exception e) {
            e.printStackTrace();
            ArrayList<Uri> files = new ArrayList<Uri>();
            files.add(uri);
            intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
            intent.setType("text/plain");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
            intent.putExtra(Intent.EXTRA_SUBJECT, MainActivity.context.getString(R.string.app_name) + " PDF " + MainActivity.context.getString(R.string.report));
            intent.putExtra(Intent.EXTRA_TEXT, " ");
            try {
                MainActivity.context.startActivity(Intent.createChooser(intent, MainActivity.context.getString(R.string.emailSend)));
            } catch (android.content.ActivityNotFoundException ex) {
                Toast.makeText(MainActivity.context, MainActivity.context.getString(R.string.emailError), Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Writes two files for the same batches, a CSV and a .db file from desktopExport, both named
     * after the current time's digits, and shares both through a single send-multiple chooser. Any
     * failure while building the files is only printed.
     */
    public static void showCSV(List<String> batches) {

        try {
            String datapath = MainActivity.context.getExternalFilesDir(null) + String.format("/%s.csv", Long.parseLong(new SimpleDateFormat("yyyyMMddhhmmss").format(new Date())));
            csv.generate(batches, datapath);
            File file = new File(datapath);
            Uri uri = FileProvider.getUriForFile(MainActivity.context, "com.taltevik.positector.provider", file);

            // The timestamp is read again for the second name, so the two files can end up with
            // different numbers if the second ticks over between the calls.
            String dbpath = MainActivity.context.getExternalFilesDir(null) + String.format("/%s.db", Long.parseLong(new SimpleDateFormat("yyyyMMddhhmmss").format(new Date())));
            desktopExport.buildFile(dbpath, batches);
            File file2 = new File(dbpath);
            Uri uri2 = FileProvider.getUriForFile(MainActivity.context, "com.taltevik.positector.provider", file2);

            System.out.println("path[" + uri.getPath() + "]");
            ArrayList<Uri> files = new ArrayList<Uri>();
            files.add(uri);
            files.add(uri2);
            Intent intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);

            intent.setType("text/plain");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
            intent.putExtra(Intent.EXTRA_SUBJECT, MainActivity.context.getString(R.string.app_name) + " " + MainActivity.context.getString(R.string.export));
            intent.putExtra(Intent.EXTRA_TEXT, " ");
            try {
                MainActivity.context.startActivity(Intent.createChooser(intent, MainActivity.context.getString(R.string.emailSend)));
            } catch (android.content.ActivityNotFoundException ex) {
                Toast.makeText(MainActivity.context, MainActivity.context.getString(R.string.emailError), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows a message with one OK button. Pressing it runs the base back handler, so the menu
     * closes instead of staying on the current screen.
     */
    private void alert(String title, String message) {
        final AlertDialog alertDialog = new AlertDialog.Builder(MenuActivity.this).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        MenuActivity.super.onBackPressed();
                    }
                });
        alertDialog.show();
    }

    /**
     * Thin wrapper so the launch cases and dialog callbacks close the current batch through
     * MainActivity.
     */
    void closeBatch() {
        MainActivity.closeBatch();
    }

    /**
     * Shows the OK and Cancel toolbar and sets the launcher that OK runs; createMenu hides the
     * toolbar again on the next menu change.
     */
    void showToolbar(int launcher) {
        findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
        MenuActivity.okButtonLauncher = launcher;
    }
}
