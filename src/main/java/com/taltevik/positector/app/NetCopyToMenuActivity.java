/*
 * Lists the locally stored batches as checkable rows grouped under device headers, marks the ones
 * the server already holds, and queues the checked ones for sync. onCreate shows a spinner and
 * posts the gauge serial list and key to the batch-list endpoint, while the list starts empty
 * through createMenu(0). On success the callback builds batchList from the local database, sets
 * each entry's exists flag from the uids in the response, then rebuilds menuOptions with
 * createMenu(10) and refreshes the adapter. The OK row or button calls ok(), which gathers the
 * checked rows, asks for confirmation when any of them already exists on the server, and passes
 * their uids to uploadBatches.
 */
package com.taltevik.positector.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetCopyToMenuActivity extends AppCompatActivity {

    /**
     * Row type codes compared with menuOption.type; the adapter and click handler here test only
     * the launcher, menu, popup, header and check values.
     */
    final int
            TYPE_LAUNCHER = 0, TYPE_MENU = 1, TYPE_CONFIGSWITCH = 2,TYPE_HEADER = 3,TYPE_CHECK= 4,
            TYPE_ACTIONSWITCH = 5,TYPE_SLIDER = 6,TYPE_ALIGNMENT = 7,TYPE_POPUP = 8;

    ListView menuList;
    /**
     * Rows shown by the adapter; createMenu replaces the whole list, so the adapter has to be
     * notified after every replacement.
     */
    ArrayList<MenuActivity.menuOption> menuOptions;
    /**
     * Filled only in the success callback, and createMenu(10) iterates it, so that menu can only
     * be built after a response has been parsed.
     */
    List<netController.netMenuBatch> batchList;
    ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The spinner cannot be cancelled, so the screen stays blocked until the success, error or
        // failure path dismisses it.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();

        // Comma-separated gauge serials; when it is empty no request is sent.
        String gageList = MainActivity.database.getNetGageList();
        System.out.println("GAGESNS:["+gageList+"]");
        if(gageList.length() > 0) {
            params.put("GAGESN", gageList);
            // The key comes from the probe row of the first serial only, e.g. "123,456" looks up
            // gage_sn=123.
            params.put("KEY", MainActivity.database.queryForString("SELECT key FROM probe WHERE gage_sn=" + gageList.split(",")[0]+";","key"));
            params.put("SORTFIELD","batch_name");
            System.out.println("params:["+params.toString()+"]");
            // The request is asynchronous; its callbacks use menuList and its adapter, which are
            // set up further down in onCreate.
            client.post("https://"+netController.hostName+"/positector/mobile/BatchList.php", params ,new AsyncHttpResponseHandler() {
                public void onStart() {}
                public void onRetry(int retryNo) {}
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        // The body is expected to be a JSON array of batch objects; anything else
                        // throws and reaches the catch below.
                        JSONArray batchArray = new JSONArray(new String(responseBody));


                        batchList = new ArrayList<netController.netMenuBatch>();

                        List<MenuActivity.menuBatch> localBatches = MainActivity.database.getBatchList();
                        List<String> netUids = new ArrayList<>();

                        // Only server entries with a non-null gagesn count, so a batch listed
                        // without one is treated as absent from the server.
                        for (int i = 0; i < batchArray.length(); i++) {
                            JSONObject jsonObj = (JSONObject) batchArray.get(i);
                            if (!jsonObj.isNull("gagesn")) {
                                netUids.add((String) jsonObj.get("batch_uid"));
                            }
                        }

                        // Every local batch becomes one entry, copied field by field, with exists
                        // true when its uid is among the server uids. Example: local A and B,
                        // server holds A with a gagesn, so A gets the red sync icon and B gets
                        // none.
                        for (MenuActivity.menuBatch mb : localBatches) {
                            netController.netMenuBatch netbatch = new netController.netMenuBatch();

                            netbatch.batch_uid = mb.batch_uid;
                            netbatch.text = mb.text;
                            netbatch.device = mb.device;
                            netbatch.probe_sn = mb.probe_sn;
                            netbatch.gage_sn = mb.gage_sn;
                            netbatch.exists = netUids.contains(netbatch.batch_uid);

                            batchList.add(netbatch);
                        }

                        // The menu swap and adapter refresh are posted to the UI thread together,
                        // so the adapter never sees the new list without being notified.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                menuOptions = createMenu(10);
                                ((BaseAdapter)menuList.getAdapter()).notifyDataSetChanged();
                                mProgressDialog.dismiss();
                            }
                        });
                    } catch (Exception e) {
                        // On a parse error the spinner closes and the list stays empty, so nothing
                        // can be selected.
                        e.printStackTrace();
                        mProgressDialog.dismiss();
                    }
                }
                // On an HTTP failure the spinner closes and the error is reported through
                // MainActivity.netError.
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    mProgressDialog.dismiss();
                    ((MainActivity) MainActivity.context).netError();
                }
            });
        } else {
            // No gauge to ask for: nothing is requested, so there is nothing to wait for.
            mProgressDialog.dismiss();
        }


        setContentView(R.layout.activity_menu);
        getSupportActionBar().show();
        getSupportActionBar().setTitle("Menu");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Empty until the response arrives; getCount then returns 0.
        menuOptions = createMenu(0);

        menuList = findViewById(R.id.menu_list);
        menuList.setAdapter(new BaseAdapter() {
            @Override  public int getCount() {return menuOptions.size();}
            @Override public Object getItem(int position) { return menuOptions.get(position); }
            @Override public long getItemId(int position) {return menuOptions.get(position).id;}
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // Each recycled row keeps its child views in a holder stored as the view's tag, so
                // findViewById runs only when a row is first inflated.
                NetCopyFromMenuActivity.ViewHolder holder;
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.listitem_menu_batch, null);
                    holder = new NetCopyFromMenuActivity.ViewHolder();
                    holder.textView = convertView.findViewById(R.id.menu_item_text);
                    holder.nextArrow = convertView.findViewById(R.id.menu_item_next);
                    holder.checkBox = convertView.findViewById(R.id.menu_item_checkbox);
                    holder.syncStatusView = convertView.findViewById(R.id.menu_item_sync);

                    convertView.setTag(holder);
                } else {
                    holder = (NetCopyFromMenuActivity.ViewHolder) convertView.getTag();
                }
                final MenuActivity.menuOption mo = menuOptions.get(position);
                holder.textView.setText(mo.text);
                holder.nextArrow.setVisibility((mo.type == TYPE_MENU || mo.type == TYPE_POPUP) ? View.VISIBLE : View.GONE);
                holder.checkBox.setVisibility(mo.type == TYPE_CHECK ? View.VISIBLE : View.GONE);
                if(mo.type == TYPE_CHECK){
                    // The listener is set again on every bind so a recycled row writes to the
                    // option it now shows; the isShown check ignores state changes while the
                    // checkbox is off screen.
                    holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            if (compoundButton.isShown()) {
                                mo.checked = b;
                                System.out.println("2:" + mo.checked+":"+mo.data);
                            }
                        }
                    });
                    holder.syncStatusView.setVisibility(View.VISIBLE);
                    // Red icon when the batch already exists on the server, otherwise the empty
                    // sync icon.
                    holder.syncStatusView.setImageResource(((netController.netMenuBatch)mo.data).exists ? R.drawable.sync_red : R.drawable.sync_none);
                    // Restores the stored state after the listener is set, so recycled rows show
                    // their own option's check.
                    holder.checkBox.setChecked(mo.checked);
                }else{
                    holder.syncStatusView.setVisibility(View.INVISIBLE);
                }
                // Header rows get a grey background and 60 px top padding; other rows are reset
                // explicitly because their view may be a recycled header.
                if(mo.type == TYPE_HEADER) {
                    convertView.setBackgroundColor(Color.argb(0xFF,0xC8,0xC8,0xC8));
                    convertView.setPadding(0, 60, 0, 0);
                }else{
                    convertView.setBackgroundColor(Color.argb(0,0,0,0));
                    convertView.setPadding(0, 0, 0, 0);
                }
                return convertView;
            }
        });
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapter, final View view, int position,long arg) {
                MenuActivity.menuOption mo = menuOptions.get(position);
                // Only launcher and menu rows respond: id -1 leaves the screen and id 20 runs the
                // same path as the toolbar OK button.
                switch (mo.type) {
                    case TYPE_LAUNCHER:
                    case TYPE_MENU:
                        switch (mo.id) {
                            case -1:
                                onBackPressed();
                                break;
                            case 20:
                                ok();

                                break;
                        }
                        break;
                }
            }
        });

        Button cancel = findViewById(R.id.toolbarCancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        Button ok = findViewById(R.id.toolbarOk);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ok();
            }
        });

    }

    /**
     * Collects the uids of checked batch rows, which all carry id 100. With nothing checked the
     * method does nothing and the screen stays open. If any checked batch already exists on the
     * server a dialog asks first: OK uploads and leaves, Cancel leaves without uploading;
     * otherwise the upload starts at once and the screen closes.
     */
    void ok(){
        List<String> batch_uidList = new ArrayList<String>();
        boolean warnUpload = false;
        for(MenuActivity.menuOption mo : menuOptions){
            if(mo.id == 100 && mo.checked) {
                batch_uidList.add(((netController.netMenuBatch) mo.data).batch_uid);
                if (((netController.netMenuBatch) mo.data).exists)
                    warnUpload = true;
            }
        }
        if(batch_uidList.size() > 0) {
            if(warnUpload){
                new AlertDialog.Builder(NetCopyToMenuActivity.this)
                        .setMessage(getString(R.string.netWarningCopyTo))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                uploadBatches(batch_uidList);
                                NetCopyToMenuActivity.this.onBackPressed();
                            }
                        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NetCopyToMenuActivity.this.onBackPressed();
                    }
                }).show();
            }else{
                uploadBatches(batch_uidList);
                NetCopyToMenuActivity.this.onBackPressed();
            }
        }
    }


    /**
     * Menu 0 is empty; menu 10 puts a header row before a batch whenever its device differs from
     * the previous batch's, so devices X, X, Y give header X, two rows, header Y, one row. Headers
     * follow device changes in list order, so a device that reappears later gets a second header.
     * A blank header, the OK row (id 20) and the exit row close the list.
     */
    private ArrayList<MenuActivity.menuOption> createMenu(int menuId) {
        ArrayList<MenuActivity.menuOption> menuList = new ArrayList<MenuActivity.menuOption>();
        switch (menuId) {
            case 0:
                break;
            case 10:
                String lastDevice = "";
                for (netController.netMenuBatch mb : batchList) {
                    if(!mb.device.equals(lastDevice)){
                        menuList.add(new MenuActivity.menuOption(mb.device, TYPE_HEADER));
                        lastDevice = mb.device;
                    }
                    menuList.add(new MenuActivity.menuOption(mb.text, 100, mb, TYPE_CHECK));
                }
                menuList.add(new MenuActivity.menuOption("", -1, TYPE_HEADER));
                menuList.add(new MenuActivity.menuOption(getString(R.string.ok), 20, TYPE_MENU));
                menuList.add(new MenuActivity.menuOption(getString(R.string.exit), TYPE_MENU));
                break;
        }
        return menuList;
    }



    /**
     * Each uid is handled in list order: its whole batch is marked through
     * netSetWholeBatchSync(true, uid) and then syncNow is called for it.
     */
    private void uploadBatches(final List<String> uids) {
        MainActivity.database.getNetGageList();
        MainActivity.database.getTableColumns("rb");
        MainActivity.database.getTableColumns("b");
        for (final String uid : uids) {
            System.out.println(uid);
            MainActivity.database.netSetWholeBatchSync(true, uid);
            MainActivity.syncNow(uid);
        }
    }

}
