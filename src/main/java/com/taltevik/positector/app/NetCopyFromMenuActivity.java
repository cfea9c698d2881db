/*
 * Lets the user pick batches stored on the server for the connected gauges and copies the chosen
 * ones into the local database. onCreate posts the gauge serial list and probe key to a batch-list
 * endpoint, turns each returned batch into a netMenuBatch in batchList, and then rebuilds
 * menuOptions from it so the list shows device headers followed by checkable batch rows. ok()
 * collects the checked rows and, after an overwrite warning if any already exist locally, hands
 * their uids to downloadBatches. getBatch then downloads them one at a time, each callback
 * starting the next request and the last one closing the progress dialog and leaving the screen.
 */
package com.taltevik.positector.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetCopyFromMenuActivity extends AppCompatActivity {

    /**
     * Rows shown by the list adapter; the adapter reads this field on every call, so reassigning
     * it and notifying the adapter is enough to change what is displayed.
     */
    ArrayList<MenuActivity.menuOption> menuOptions;
    /**
     * Row type codes compared against menuOption.type; this screen only creates header, check and
     * menu rows.
     */
    final int TYPE_LAUNCHER = 0;
    final int TYPE_MENU = 1;
    final int TYPE_CONFIGSWITCH = 2;
    final int TYPE_HEADER = 3;
    final int TYPE_CHECK = 4;
    final int TYPE_ACTIONSWITCH = 5;
    final int TYPE_SLIDER = 6;
    final int TYPE_ALIGNMENT = 7;
    final int TYPE_POPUP = 8;
    ListView menuList;
    ProgressDialog mProgressDialog;
    /**
     * Filled by the batch-list response, in server order, and read only by createMenu(10).
     */
    List<netController.netMenuBatch> batchList;
    /**
     * Static so the chained getBatch callbacks can dismiss the same dialog after the last batch.
     */
    static ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Non-cancelable spinner that stays up until the batch-list request succeeds, fails or is
        // skipped.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        final AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();

        // The gauge serials are sent as one comma-separated string, and the probe key of the first
        // serial authenticates the whole request.
        String gageSN = MainActivity.database.getNetGageList();
        System.out.println("GAGESNS:[" + gageSN + "]");

        if(gageSN.length()>0){
            params.put("GAGESN",gageSN);
            String key = MainActivity.database.queryForString("SELECT key FROM probe WHERE gage_sn=" + gageSN.split(",")[0] +";","key");
            params.put("KEY", key);
            params.put("SORTFIELD", "batch_name");
            System.out.println("params:[" + params.toString() +"]");
            client.post("https://" + netController.hostName + "/positector/mobile/BatchList.php",params, new AsyncHttpResponseHandler(){
                @Override
                public void onStart() {
                    // called before request is started
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                    try{
                        String responseStr = new String(response);
                        JSONArray array = new JSONArray(responseStr);
                        batchList = new ArrayList<>();
                        List<MenuActivity.menuBatch> allBatches = MainActivity.database.getBatchList();
                        for(int i=0; i< array.length(); i++){
                            System.out.println(array.get(i));
                            JSONObject batch = (JSONObject)array.get(i);
                            System.out.println(batch.get("batch_uid"));
                            // Batches with no gauge serial are dropped, because the device header
                            // and gage_sn below need one.
                            if(batch.isNull("gagesn") || batch.get("gagesn") ==null){
                                continue;
                            }

                            final netController.netMenuBatch bat = new netController.netMenuBatch();
                            bat.batch_uid = (String)batch.get("batch_uid");

                            // Row label, e.g. batch_name "Deck A" with reading_count "12" gives
                            // "Deck A n=12".
                            bat.text = batch.get("batch_name") + " n="+batch.get("reading_count");
                            // A non-numeric serial throws here, which ends the whole loop in the
                            // catch below and leaves the list empty.
                            int batchGageSN = Integer.parseInt((String)batch.get("gagesn"));
                            String gageType = MainActivity.database.queryForString("SELECT gage_type FROM probe WHERE gage_sn=" + batchGageSN +";","gage_type");
                            // Header text built from the local gauge type name, gauge serial,
                            // probe type and probe serial; rows are grouped under it by
                            // createMenu.
                            bat.device = connectedDevice.gageDisplayName(gageType) +" "+ (String)batch.get("gagesn") + " - " + (String)batch.get("probe_type") + " " + (String)batch.get("probe_sn");
                            bat.probe_sn = Integer.valueOf((String)batch.get("probe_sn"));
                            bat.gage_sn = batchGageSN;
                            // Mark batches that already exist locally
                            bat.exists = false;
                            for(MenuActivity.menuBatch menuBatch: allBatches){
                                if(menuBatch.batch_uid.equals(bat.batch_uid)){
                                    bat.exists = true;
                                    break;
                                }
                            }
                            batchList.add(bat);
                        }

                        // The list rebuild and adapter refresh are posted to the UI thread, since
                        // they touch views.
                        NetCopyFromMenuActivity.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                menuOptions = createMenu(10);
                                ((BaseAdapter)menuList.getAdapter()).notifyDataSetChanged();
                                mProgressDialog.dismiss();
                            }
                        });

                    }catch(Exception e){
                        e.printStackTrace();
                        mProgressDialog.dismiss();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    mProgressDialog.dismiss();
                    ((MainActivity)MainActivity.context).netError();
                }

                @Override
                public void onRetry(int retryNo) {

                }
            });
        }else{
            // No gauge to ask for: nothing is requested, so there is nothing to wait for.
            mProgressDialog.dismiss();
        }

        setContentView(R.layout.activity_menu);
        getSupportActionBar().show();
        getSupportActionBar().setTitle("Menu");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Starts with an empty list so the adapter has rows to count before the server answers.
        menuOptions = createMenu(0);

        menuList = findViewById(R.id.menu_list);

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
            public View getView(final int i, View view, ViewGroup viewGroup) {

                ViewHolder holder;

                if (view == null) {
                    // Views are recycled, so every setting below is applied on both branches to
                    // clear state left by a previous row.
                    view = getLayoutInflater().inflate(R.layout.listitem_menu_batch, null);

                    holder = new ViewHolder();
                    holder.textView = view.findViewById(R.id.menu_item_text);
                    holder.nextArrow = view.findViewById(R.id.menu_item_next);
                    holder.checkBox = view.findViewById(R.id.menu_item_checkbox);
                    holder.syncStatusView = view.findViewById(R.id.menu_item_sync);
                    view.setTag(holder);

                } else {
                    holder = (ViewHolder) view.getTag();
                }

                final MenuActivity.menuOption menuOption = menuOptions.get(i);
                holder.textView.setText(menuOption.text);
                holder.nextArrow.setVisibility((menuOption.type == TYPE_MENU || menuOption.type == TYPE_POPUP) ? View.VISIBLE : View.GONE);
                holder.checkBox.setVisibility((menuOption.type == TYPE_CHECK) ? View.VISIBLE : View.GONE);
                // The listener is replaced before setChecked, so restoring this row's state cannot
                // write into the option a recycled view showed before; isShown() also ignores
                // changes while the row is off screen.
                if(menuOption.type == TYPE_CHECK){
                    holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            if(compoundButton.isShown()){
                                menuOption.checked = b;
                                System.out.println("2:"+ menuOption.checked + ":"+menuOption.data);
                            }
                        }
                    });
                    holder.syncStatusView.setVisibility(View.VISIBLE);
                    netController.netMenuBatch myBatch = (netController.netMenuBatch)menuOption.data;
                    // A red sync icon marks batches whose uid already exists locally, the same
                    // flag that makes ok() ask for confirmation.
                    holder.syncStatusView.setImageResource(myBatch.exists?R.drawable.sync_red:R.drawable.sync_none);
                    holder.checkBox.setChecked(menuOption.checked);
                }else{
                    holder.syncStatusView.setVisibility(View.INVISIBLE);
                }

                // Headers get a grey background and 60 px top padding; other rows are reset to
                // transparent and no padding because views are reused.
                if(menuOption.type ==TYPE_HEADER){
                    view.setBackgroundColor(Color.argb(255,200,200,200));
                    view.setPadding(0,60,0,0);
                }else{
                    view.setBackgroundColor(Color.argb(0,0,0,0));
                    view.setPadding(0,0,0,0);
                }

                return view;
            }
        });

        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                MenuActivity.menuOption option = menuOptions.get(i);

                // Only menu and launcher rows react to taps; headers and check rows fall through,
                // and checkboxes are toggled through their own listener.
                switch (option.type) {
                    case TYPE_MENU:
                    case TYPE_LAUNCHER:
                        switch (option.id) {
                            // Id 20 is the OK row added by createMenu(10), which does the same as
                            // the toolbar OK button.
                            case 20:
                                ok();
                                break;

                            case -1:
                                onBackPressed();
                                break;
                        }
                        break;

                }
            }
        });

        Button cancel = findViewById(R.id.toolbarCancel);
        cancel.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        Button ok = findViewById(R.id.toolbarOk);
        ok.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                ok();
            }
        });

    }

    /**
     * Selected batches are check rows with id 100 and checked set; if none are checked nothing
     * happens and the screen stays open.
     */
    void ok(){
        final List<String> batch_uidList = new ArrayList<>();
        boolean needsConfirm = false;
        for(MenuActivity.menuOption item: menuOptions){
            if(item.id==100 && item.checked){
                batch_uidList.add(((netController.netMenuBatch)item.data).batch_uid);
                if(((netController.netMenuBatch)item.data).exists){
                    needsConfirm = true;
                }
            }
        }

        if(batch_uidList.size()>0){
            // Ask before overwriting batches that already exist locally
            if(needsConfirm){
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.netWarningCopyFrom))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                downloadBatches(batch_uidList);
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                onBackPressed();
                            }
                        }).show();
            }else{
                downloadBatches(batch_uidList);
            }

        }
    }

    /**
     * Column lists for rb and b are read once and reused for every batch, so only server fields
     * with matching local columns are stored.
     */
    private void downloadBatches(final List<String> batch_uidList){
        progress = new ProgressDialog(this);
        progress.setCancelable(false);
        progress.show();

        String gageSNList = MainActivity.database.getNetGageList();
        List<String> rbTableColumns = MainActivity.database.getTableColumns("rb");
        List<String> bTableColumns = MainActivity.database.getTableColumns("b");
        if(batch_uidList.size()>0){
            getBatch(gageSNList, rbTableColumns, bTableColumns, batch_uidList);
        }else{
            progress.dismiss();
            onBackPressed();
        }
    }

    /**
     * Copies batch_uidList.get(0) and removes it from the list when the request ends, so the list
     * is used up in order and only one request is in flight at a time.
     */
    void getBatch(final String gageSNList, final List<String> rbTableColumns, final List<String> bTableColumns, final List<String> batch_uidList){
        String batch_uid = batch_uidList.get(0);

        RequestParams params = new RequestParams();
        params.put("GAGESN", gageSNList);
        // The key again comes from the first gauge serial, as in the batch-list request.
        String key = MainActivity.database.queryForString("SELECT key FROM probe WHERE gage_sn=" + gageSNList.split(",")[0] +";","key");
        params.put("KEY", key);
        params.put("BATCH_UID", batch_uid);

        AsyncHttpClient client = new AsyncHttpClient();
        String url = "https://"+ netController.hostName + "/positector/gage/copy_batch_from_dot_net_revf.php";
        System.out.println("HTTP URL: "+ url);
        client.post(url,params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The local batch is replaced in one transaction, so a copy that fails keeps it.
                SQLiteDatabase db = MainActivity.database.dbHelper.getReadableDatabase();
                db.beginTransaction();
                try{

                    String resultString = new String(responseBody, "UTF-8");
                    System.out.println(resultString);
                    JSONObject responseObj = new JSONObject(resultString);

                    String fieldList = "";
                    String valueList = "";

                    Iterator<String> keys = responseObj.keys();
                    while( keys.hasNext() ){
                        String key = keys.next();
                        // Builds a matching column list and quoted value list, e.g. keys batch_uid
                        // and name with value He said "hi" give batch_uid,name and "...","He said
                        // ""hi""" after the trailing comma is cut.
                        if(rbTableColumns.contains(key)){
                            fieldList += key+",";
                            valueList += "\""+ responseObj.getString(key).replace("\"", "\"\"") +"\",";
                        }
                    }

                    // If no response key matches an rb column the string is empty and substring
                    // throws; the catch then rolls the transaction back.
                    fieldList = fieldList.substring(0, fieldList.length()-1);
                    valueList = valueList.substring(0, valueList.length()-1);

                    // Existing rows for this uid are deleted from both tables before inserting, so
                    // a repeat copy replaces the batch instead of duplicating it.
                    MainActivity.database.query("DELETE FROM b WHERE batch_uid IN (\""+ responseObj.getString("batch_uid").replace("\"", "\"\"") + "\");");
                    MainActivity.database.query("DELETE FROM rb WHERE batch_uid IN (\""+ responseObj.getString("batch_uid").replace("\"", "\"\"") + "\");");
                    MainActivity.database.query("INSERT INTO rb ("+ fieldList+") VALUES ("+ valueList+");");


                    // Picture annotations of the batch itself
                    System.out.println(responseObj.getString("pic_annotation"));
                    // Annotations of the batch itself are stored under the uid with suffix _-1,
                    // e.g. "X_-1".
                    JSONArray annotationArray = new JSONArray(responseObj.getString("pic_annotation"));
                    for(int i=0;i< annotationArray.length();i++){
                        JSONObject annotationObject = new JSONObject(annotationArray.getString(i));
                        MainActivity.database.addPicAnnotationString(batch_uid+"_-1",annotationObject.getString("points"),annotationObject.getInt("stroke_color"),annotationObject.getInt("stroke_width"));
                    }

                    // An empty readings string means the batch has no readings, and only the rb
                    // row and its annotations are written.
                    if(!responseObj.getString("readings").equals("")){
                        JSONArray readingsArray = new JSONArray(responseObj.getString("readings"));
                        for(int j=0;j< readingsArray.length();j++){
                            JSONObject readingObject = new JSONObject(readingsArray.getString(j));
                            fieldList = "";
                            valueList = "";

                            keys = readingObject.keys();
                            while( keys.hasNext() ){
                                String key = keys.next();
                                if(bTableColumns.contains(key)){
                                    fieldList += key+",";
                                    valueList += "\""+ readingObject.getString(key).replace("\"", "\"\"") +"\",";
                                }
                            }

                            fieldList = fieldList.substring(0, fieldList.length()-1);
                            valueList = valueList.substring(0, valueList.length()-1);

                            MainActivity.database.query("INSERT INTO b ("+ fieldList+") VALUES ("+ valueList+");");

                            // Only rows with value_no "0" carry picture annotations; they are
                            // keyed by uid and seq_no, e.g. uid "X" and seq_no "3" give "X_3".
                            if(readingObject.getString("value_no").equals("0")){
                                annotationArray = new JSONArray(readingObject.getString("pic_annotation"));
                                for(int k=0;k< annotationArray.length();k++){
                                    JSONObject annotationObject = new JSONObject(annotationArray.getString(k));
                                    MainActivity.database.addPicAnnotationString(batch_uid+"_"+readingObject.getString("seq_no"),annotationObject.getString("points"),annotationObject.getInt("stroke_color"),annotationObject.getInt("stroke_width"));
                                }
                            }
                        }
                    }
                    // Marked successful only after every insert, so any exception above leaves the
                    // earlier local rows in place when endTransaction runs.
                    db.setTransactionSuccessful();
                }catch(Exception e){
                    e.printStackTrace();
                    ((MainActivity)MainActivity.context).netError();
                }finally{
                    db.endTransaction();
                    db.close();
                }
                // Continue with the next batch in the list
                batch_uidList.remove(0);
                // Runs whether or not this copy succeeded, so one bad batch reports an error but
                // does not stop the rest.
                if(batch_uidList.size()>0){
                    getBatch(gageSNList, rbTableColumns, bTableColumns, batch_uidList);
                }else{
                    progress.dismiss();
                    onBackPressed();
                }

            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                ((MainActivity)MainActivity.context).netError();
                // A failed request is reported and skipped the same way, keeping the chain going
                // until the list is empty.
                batch_uidList.remove(0);
                if(batch_uidList.size()>0){
                    getBatch(gageSNList, rbTableColumns, bTableColumns, batch_uidList);
                }else{
                    progress.dismiss();
                    onBackPressed();
                }
            }

        });
    }

    /**
     * Menu 0 is the empty starting list and menu 10 the batch list; any other number also gives an
     * empty list.
     */
    private ArrayList<MenuActivity.menuOption> createMenu(int menu) {
        ArrayList<MenuActivity.menuOption> options = new ArrayList<>();

        switch (menu) {

            case 0:
                break;

            case 10:
                String curDevice = "";
                // A header is added only when the device changes from the previous row, so batches
                // A, A, B give header A, two rows, header B, one row; a device that returns later
                // gets another header.
                for(final netController.netMenuBatch bat: batchList){
                    if(!bat.device.equals(curDevice)){
                        options.add(new MenuActivity.menuOption(bat.device, TYPE_HEADER));
                        curDevice = bat.device;
                    }

                    options.add(new MenuActivity.menuOption(bat.text, 100,bat, TYPE_CHECK));
                }
                // Blank header with id -1 acts as a separator; because it is a header row, taps on
                // it are ignored.
                options.add(new MenuActivity.menuOption("", -1, TYPE_HEADER));
                options.add(new MenuActivity.menuOption(getString(R.string.ok), 20, TYPE_MENU));
                options.add(new MenuActivity.menuOption(getString(R.string.exit), TYPE_MENU));

                break;

        }

        return options;
    }


    /**
     * The base implementation is not called, so nothing about the views or fragments is written to
     * the bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
    // do nothing
    }

    /**
     * Caches the row's child views in the view tag so getView looks them up only when it inflates
     * a new row.
     */
    static class ViewHolder {
        TextView textView;
        ImageView nextArrow;
        CheckBox checkBox;
        ImageView syncStatusView;
    }
}
