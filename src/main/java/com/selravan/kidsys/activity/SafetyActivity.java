/*
 * Lists the geo-fences (safe zones) of one terminal and lets the user add, edit or delete them.
 * onCreate reads the terminal id, builds the views and requests the list; resultHandler parses the
 * reply into fencings, and updateFencingList derives centres and sizes, pins the default school
 * and home entries to the top (adding placeholders if they are missing), updates the free-slot
 * count and starts one address lookup per fence. Taps open SafetyEditActivity with request code
 * 10086, and a 10087 result reloads the list. Long taps open DeleteFencingDialog, whose request is
 * answered on addressHandler, which reloads the list after a successful delete.
 */
package com.selravan.kidsys.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selravan.kidsys.R;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.ConfigPrefs;
import com.selravan.kidsys.extra.GeoDistance;
import com.selravan.kidsys.extra.MapUtils;
import com.selravan.kidsys.extra.NetworkHelper;
import com.selravan.kidsys.extra.ResultHandler;
import com.selravan.kidsys.extra.TerminalUtils;
import com.selravan.kidsys.extra.ToastUtil;
import com.selravan.kidsys.extra.chooseterminalgallery.TerminalIcons;
import com.selravan.kidsys.extra.net.FencingListParams;
import com.selravan.kidsys.extra.net.FencingListResult;
import com.selravan.kidsys.extra.view.PullRefreshListView;
import com.selravan.kidsys.fragment.MapFragment;
import com.selravan.kidsys.parser.TerminalQueryTask;
import com.selravan.kidsys.service.FetchAddressIntentService;
import com.selravan.kidsys.view.WaitDialog;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SafetyActivity extends AutoLoginActivity implements OnClickListener, OnItemClickListener, OnItemLongClickListener {
    /**
     * Caches a row's child views in its tag, so a recycled row skips findViewById.
     */
    private static class ViewHolder {
        public TextView titleView;
        public TextView infoView;
        public TextView rectView;
        public View iconView;
        public View itemLayout;
    }

    /**
     * Confirmation dialog for deleting one fence relation. Confirm dismisses itself, shows the
     * activity's loadingDialog and sends the delete command; the reply goes to addressHandler, not
     * to this dialog.
     */
    public class DeleteFencingDialog extends Dialog {

        TextView titleView;
        Button confirmButton;
        Button cancelButton;
        Context context;
        String fencingName, relationId;

        public DeleteFencingDialog(Context context, String fencingName, String relationId) {
            super(context);
            this.context = context;
            this.relationId = relationId;
            this.fencingName = fencingName;
        }

        /**
         * Called from onCreate after setContentView. It centres the window, sets its width to
         * GlobalState.contentWidth and makes the window background transparent, so only the
         * layout's own background shows.
         */
        public void setupWindow() {
            Window window = this.getWindow();
            window.setGravity(Gravity.CENTER);
            LayoutParams p = window.getAttributes();
            p.width = GlobalState.contentWidth;
            window.setAttributes(p);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        public void initViews() {
            titleView = (TextView) findViewById(R.id.myTerminal);
            titleView.setText(getString(R.string.delete));
            ((TextView) findViewById(R.id.dialog_msg_tv)).setText(getString(R.string.confirm_delete));
            confirmButton = (Button) findViewById(R.id.sureBtn);
            // Both buttons act on ACTION_UP and return false, so the button still gets the rest of
            // the touch handling, such as its pressed state.
            confirmButton.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        dismiss();
                        // If buildDeleteRequest returns null after a JSONException, the task still
                        // runs with a null request.
                        String request = buildDeleteRequest(relationId);
                        loadingDialog.show();
                        (new TerminalQueryTask(addressHandler, "resultcode", context)).execute(request);
                    }
                    return false;
                }
            });

            cancelButton = (Button) findViewById(R.id.cancelBtn);
            cancelButton.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        dismiss();
                    }
                    return false;
                }
            });
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Android requires window features to be requested before setContentView and throws
            // otherwise.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_cancelterminal);
            setupWindow();
            initViews();
        }
    }

    /**
     * Row adapter over the activity's fencings list. It reads that list directly, so a change must
     * be followed by notifyDataSetChanged.
     */
    public class FencingAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public FencingAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // fencings stays null until the first successful reply, so the list starts empty.
            return fencings == null ? 0 : fencings.size();
        }

        @Override
        public Object getItem(int position) {
            return fencings.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows are looked up by position only, so the id is a constant.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.safetylist_item, null);
                holder.titleView = (TextView) convertView.findViewById(R.id.safetylist_item_title);
                holder.infoView = (TextView) convertView.findViewById(R.id.safetylist_item_info);
                holder.rectView = (TextView) convertView.findViewById(R.id.safetylist_item_rect);
                holder.iconView = convertView.findViewById(R.id.safetylist_item_imageview);
                holder.itemLayout = convertView.findViewById(R.id.item_rl);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            FencingListResult fencing = fencings.get(position);
            holder.titleView.setText(fencing.fencingname);
            // Recycled rows keep the last row's styling, so every branch must set the icon, the
            // background and all three text colours. School rows (name4 or name7) are gold, home
            // rows (name1) green, and all others blue with grey detail text.
            if (getString(R.string.default_fencing_name4).equals(fencing.fencingname)) {
                holder.iconView.setBackgroundResource(R.drawable.fencing_default_school);
                holder.itemLayout.setBackgroundResource(R.drawable.selector_lv_item_bg2);
                int gold = Color.rgb(249, 169, 93);
                holder.titleView.setTextColor(gold);
                holder.infoView.setTextColor(gold);
                holder.rectView.setTextColor(gold);
            } else if (getString(R.string.default_fencing_name7).equals(fencing.fencingname)) {
                holder.iconView.setBackgroundResource(R.drawable.fencing_default_school);
                holder.itemLayout.setBackgroundResource(R.drawable.selector_lv_item_bg2);
                int gold = Color.rgb(249, 169, 93);
                holder.titleView.setTextColor(gold);
                holder.infoView.setTextColor(gold);
                holder.rectView.setTextColor(gold);
            } else if (getString(R.string.default_fencing_name1).equals(fencing.fencingname)) {
                holder.iconView.setBackgroundResource(R.drawable.fencing_default_home);
                holder.itemLayout.setBackgroundResource(R.drawable.selector_lv_item_bg3);
                int green = Color.rgb(168, 215, 104);
                holder.titleView.setTextColor(green);
                holder.infoView.setTextColor(green);
                holder.rectView.setTextColor(green);
            } else {
                holder.iconView.setBackgroundResource(R.drawable.safezoom_icon);
                holder.itemLayout.setBackgroundResource(R.drawable.selector_lv_item_bg);
                int appBlue = getResources().getColor(R.color.app_blue);
                holder.titleView.setTextColor(appBlue);
                int grey = getResources().getColor(R.color.text2);
                holder.infoView.setTextColor(grey);
                holder.rectView.setTextColor(grey);
            }
            // Placeholder rows show an "add" prompt instead of an address. When the default
            // locale's language is Romanian, the trailing geo-fence word is left out.
            if (fencing.semiFinished) {
                Locale currentLoc = new Locale("ro");
                if (currentLoc.getLanguage().equals(Locale.getDefault().getLanguage())) {
                    holder.infoView.setText(getString(R.string.safezone_notice_add) + " " + fencing.fencingname);
                } else {
                    holder.infoView.setText(getString(R.string.safezone_notice_add) + " " + fencing.fencingname + " "
                            + getString(R.string.safezone_geo_fence));
                }
                // Clears the size text, which a recycled row may still hold.
                holder.rectView.setText("");
            } else {
                holder.infoView.setText(fencing.address);
                if (fencing.fencingtype == 1) {
                    // Multiplication binds before concatenation, so a radius of 150 shows as the
                    // diameter text followed by "300m".
                    holder.rectView.setText(getString(R.string.diameter) + fencing.radius * 2 + "m");
                } else if (fencing.fencingtype == 2) {
                    // Width and height come from updateFencingList, already rounded to 10 m and
                    // capped at 2000 m.
                    holder.rectView.setText(getString(R.string.length) + fencing.width + "m," + "\n" + getString(R.string.width)
                            + fencing.height + "m");
                } else {
                    holder.rectView.setText(getString(R.string.polygon));
                }
            }
            return convertView;
        }
    }

    /**
     * Receives one reverse-geocoded address from FetchAddressIntentService and writes it into the
     * fence object the receiver was built for. A reload replaces the list with new objects, so a
     * late result for an old object changes nothing on screen.
     */
    class AddressResultReceiver extends ResultReceiver {
        private FencingListResult fencing;

        public AddressResultReceiver(Handler handler, FencingListResult fencing) {
            super(handler);
            this.fencing = fencing;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Only result code 0 is used; other codes leave the address as it was.
            if (resultCode == 0) {
                fencing.address = resultData.getString("RESULT_DATA_KEY");
                adapter.notifyDataSetChanged();
            }
        }
    }

    FencingAdapter adapter;
    /**
     * Handles replies to the delete request, keyed on msg.arg1. It also serves as the callback
     * handler for AddressResultReceiver.
     */
    Handler addressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // After onDestroy, replies are dropped so no dialog or toast touches a finished
            // activity.
            if (!destroyed) {
                switch (msg.arg1) {

                case 497:
                    loadingDialog.dismiss();
                    ToastUtil.showShort(getApplicationContext(), getString(R.string.app_no_connection));
                    break;
                case 0:
                    requestFencingList();
                    break;
                default:
                    loadingDialog.dismiss();
                    break;
                }
            }
        }

    };

    ImageView addButton;
    /**
     * Builds the JSON body {userkey, relationId, cmd: "deletefencingrelation"}. It returns null if
     * a JSONException is thrown.
     */
    private String buildDeleteRequest(String relationId) {
        String str = null;
        JSONObject obj;
        try {
            obj = new JSONObject();

            obj.put("userkey", GlobalState.userKey);
            obj.put("relationId", relationId);
            obj.put("cmd", "deletefencingrelation");
            str = obj.toString();

        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        return str;
    }

    Context context;

    WaitDialog loadingDialog;

    PullRefreshListView listView;
    private boolean refreshing;

    /**
     * Handles the fence-list reply, message 1010.
     */
    private ResultHandler resultHandler = new ResultHandler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1010:
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                // SimpleDateFormat without a locale formats with the default locale.
                String refreshTime = getString(R.string.refresh_time) + new SimpleDateFormat("MM-dd HH:mm:ss").format(new Date());
                // A pull-to-refresh started the request, so finishRefresh closes the header; for
                // other loads only the time label changes.
                if (refreshing) {
                    refreshing = false;
                    listView.finishRefresh(refreshTime);
                } else {
                    listView.setRefreshTime(refreshTime);
                }

                String json = (String) msg.obj;
                if (json != null) {
                    int resultCode = NetworkHelper.getResultCode(json);
                    // A non-zero result code is ignored silently, and the previous list stays on
                    // screen.
                    if (resultCode == 0) {
                        fencings = NetworkHelper.parseResult(new TypeToken<List<FencingListResult>>() {
                        }.getType(), json);
                        // The count is saved under terminalId + "fencingCount" before
                        // updateFencingList adds placeholders, so it counts server fences only.
                        ConfigPrefs.putInt2(getApplication(), terminalId + "fencingCount", fencings.size());
                        updateFencingList();
                    }
                } else {
                    ToastUtil.showShort(getApplicationContext(), getString(R.string.app_no_connection));
                }
                break;
            }
        }
    };

    /**
     * Must run after terminalId is set, because the title bar's icon and name are taken from it.
     */
    private void initViews() {
        findViewById(R.id.title_bar_left_iv).setOnClickListener(this);
        TextView barTitle = (TextView) findViewById(R.id.title_bar_title_tv);
        barTitle.setText(getString(R.string.security_area_title));
        // Tapping the title also closes the activity, like the back icon.
        barTitle.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        ImageView title_bar_terminal_icon_iv = (ImageView) findViewById(R.id.title_bar_terminal_icon_iv);
        title_bar_terminal_icon_iv.setVisibility(View.VISIBLE);
        title_bar_terminal_icon_iv.setImageBitmap(TerminalIcons.loadIcon(SafetyActivity.this,
                TerminalUtils.userTerminalIdOf(terminalId), TerminalUtils.terminalGender(terminalId)));
        TextView title_bar_terminal_name_tv = (TextView) findViewById(R.id.title_bar_terminal_name_tv);
        title_bar_terminal_name_tv.setVisibility(View.VISIBLE);
        title_bar_terminal_name_tv.setText(TerminalUtils.terminalName(terminalId));

        listView = (PullRefreshListView) findViewById(R.id.safety_listview);
        listView.setCanRefresh(true);
        listView.setPullRefreshListener(new PullRefreshListView.PullRefreshListener() {

            @Override
            public void onRefresh() {
                // Sets the flag that makes resultHandler call finishRefresh when the reply
                // arrives.
                refreshing = true;
                requestFencingList();
            }

            @Override
            public void onLoadMore() {

            }
        });
        addButton = (ImageView) findViewById(R.id.title_bar_right_iv);
        addButton.setImageResource(R.drawable.selector_title_add_btn);
        addButton.setOnClickListener(this);
        fencingCountView = (TextView) findViewById(R.id.fencing_count_tv);
        // Created here because onCreate shows it right after initViews returns.
        loadingDialog = new WaitDialog(this, R.style.wait_dialog);

        adapter = new FencingAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
    }

    List<FencingListResult> fencings;

    private boolean destroyed;

    private TextView fencingCountView;

    private String terminalId;

    /**
     * Requests the fence list for terminalId; resultHandler's 1010 case handles the reply.
     */
    private void requestFencingList() {

        NetworkHelper.requestIfEnabled(resultHandler, new FencingListParams(GlobalState.userKey, terminalId), this);
    }

    /**
     * Rewrites fencings in place: it fills the derived geometry, reorders the default entries and
     * inserts placeholders, then updates the slot count and starts the address lookups.
     */
    private void updateFencingList() {
        if (fencings == null) {
            return;
        }
        List<FencingListResult> defaultSchools = new ArrayList<FencingListResult>();
        List<FencingListResult> defaultHomes = new ArrayList<FencingListResult>();
        String sName;
        // One fixed channel value uses default_fencing_name7 as the school name; all other
        // channels use name4.
        if ("一米阳光-WATCHU_Guardian".equals(GlobalState.channel)) {
            sName = getString(R.string.default_fencing_name7);
        } else {
            sName = getString(R.string.default_fencing_name4);
        }
        String hName = getString(R.string.default_fencing_name1);
        for (FencingListResult fencing : fencings) {
            if (fencing.fencingtype == 1) {
                // circle: "lat,lng,radius" with coordinates in millionths of a degree
                String[] coords = fencing.fencingdesc.split(",");
                // Example: "22543210,114057890,200" gives centre 22.54321, 114.05789 and radius
                // 200. A malformed value throws NumberFormatException, which is not caught here.
                fencing.centerLat = Double.valueOf(coords[0]) / 1000000;
                fencing.centerLng = Double.valueOf(coords[1]) / 1000000;
                fencing.radius = Integer.parseInt(coords[2]);
            } else {

                // The rotated description replaces fencingdesc, so it is also what onItemClick
                // passes to the editor. Points are separated by ';'.
                fencing.fencingdesc = MapUtils.rotateToMaxSegment(fencing.fencingdesc);
                String[] coords = fencing.fencingdesc.split(";");
                List<LatLng> pos = new ArrayList<LatLng>();
                for (int i = 0; i < coords.length; i++) {
                    pos.add(MapUtils.parseLatLng(coords[i]));
                }
                // The centre is the midpoint of the longitudes of points 2 and 1 and of the
                // latitudes of points 1 and 0. Example: longitudes 10.2 and 10.0 give 10.1. At
                // least three points are required, or get(2) throws.
                fencing.centerLng = pos.get(2).longitude + (pos.get(1).longitude - pos.get(2).longitude) / 2;
                fencing.centerLat = pos.get(1).latitude + (pos.get(0).latitude - pos.get(1).latitude) / 2;
                // sizes rounded to 10 m and capped at 2000 m
                fencing.width = (int) (GeoDistance.distanceMeters(pos.get(1), pos.get(2)) / 10 + 0.5) * 10;
                fencing.height = (int) (GeoDistance.distanceMeters(pos.get(1), pos.get(0)) / 10 + 0.5) * 10;
                fencing.width = fencing.width > 2000 ? 2000 : fencing.width;
                fencing.height = fencing.height > 2000 ? 2000 : fencing.height;
            }
            // Default fences are matched by exact name only.
            if (sName.equals(fencing.fencingname)) {
                defaultSchools.add(fencing);
            } else if (hName.equals(fencing.fencingname)) {
                defaultHomes.add(fencing);
            }
        }
        // Home is handled before school, and both insert at index 0. The final order is therefore
        // the school entries, then the home entries, then the rest. A missing default becomes a
        // semiFinished placeholder.
        if (defaultHomes.size() == 0) {
            FencingListResult fencing = new FencingListResult();
            fencing.fencingname = hName;
            fencing.semiFinished = true;
            fencings.add(0, fencing);
        } else {
            fencings.removeAll(defaultHomes);
            // removeAll followed by addAll(0, …) moves the existing default fences to the top and
            // keeps their relative order.
            fencings.addAll(0, defaultHomes);
        }
        if (defaultSchools.size() == 0) {
            FencingListResult fencing = new FencingListResult();
            fencing.fencingname = sName;
            fencing.semiFinished = true;
            fencings.add(0, fencing);
        } else {
            fencings.removeAll(defaultSchools);
            fencings.addAll(0, defaultSchools);
        }

        // There are ten slots, and placeholders take slots too. Example: two placeholders plus
        // three server fences leave " 5 ". At ten or more, the add button is hidden (INVISIBLE
        // keeps its space) and " 0 " is shown.
        int len = 10 - fencings.size();
        if (len > 0) {
            addButton.setVisibility(View.VISIBLE);
            fencingCountView.setText(" " + len + " ");
        } else {
            addButton.setVisibility(View.INVISIBLE);
            fencingCountView.setText(" 0 ");
        }
        adapter.notifyDataSetChanged();
        // Lookups run for every entry, placeholders included. Each result updates its own row
        // later through AddressResultReceiver.
        for (FencingListResult fencing : fencings) {
            fetchAddress(fencing);
        }
    }

    /**
     * Starts an address lookup for the fence's centre, except when MapFragment.mapType is 1. In
     * that case the address stays whatever the server list supplied.
     */
    public void fetchAddress(FencingListResult fencing) {
        if (MapFragment.mapType != 1) {
            Intent intent = new Intent(context, FetchAddressIntentService.class);
            intent.putExtra("RECEIVER", new AddressResultReceiver(addressHandler, fencing));
            intent.putExtra("PARAM_LAT_KEY", fencing.centerLat);
            intent.putExtra("PARAM_LNG_KEY", fencing.centerLng);
            startService(intent);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 10086 marks launches of SafetyEditActivity. That activity returns 10087 after its own
        // child finishes with 10088, and then the list is reloaded.
        if (requestCode == 10086) {
            if (resultCode == 10087) {
                loadingDialog.show();
                requestFencingList();
            }
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
        case R.id.title_bar_left_iv:
            finish();
            break;
        // The add button opens the editor in create mode (intenttype 1) with an empty id,
        // description and name, type 1 (circle) and notice 3.
        case R.id.title_bar_right_iv:
                Intent intent = new Intent(this, SafetyEditActivity.class);
                intent.putExtra("terminalid", terminalId);
                intent.putExtra("intenttype", 1);
                intent.putExtra("fencingid", "");
                intent.putExtra("fencingdesc", "");
                intent.putExtra("fencingtype", 1);
                intent.putExtra("fencingname", "");
                intent.putExtra("notice", 3);
                startActivityForResult(intent, 10086);
            break;
        }
    }

    /**
     * The order matters here. context is set before the dialogs or fetchAddress can use it, and
     * terminalId is read before initViews, which needs it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safety);
        context = this;
        // Registers the activity with ActivityManager2; onDestroy removes it again.
        ActivityManager2.getInstance().addActivity(this);
        terminalId = getIntent().getStringExtra("terminalid");
        initViews();
        loadingDialog.show();
        requestFencingList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops addressHandler from acting on replies that arrive later.
        destroyed = true;
        ActivityManager2.getInstance().removeActivity(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // the list has a pull-to-refresh header row at position 0
        FencingListResult fencing = fencings.get(position - 1);

        Intent intent = new Intent(SafetyActivity.this, SafetyEditActivity.class);
        // A placeholder opens create mode with its default name already filled in and
        // isDefaultFencing set. A real fence opens edit mode (intenttype 2) with its stored
        // fields.
        if (fencing.semiFinished) {
            intent.putExtra("terminalid", terminalId);
            intent.putExtra("intenttype", 1);
            intent.putExtra("fencingid", "");
            intent.putExtra("fencingdesc", "");
            intent.putExtra("fencingtype", 1);
            intent.putExtra("fencingname", fencing.fencingname);
            intent.putExtra("notice", 3);
            intent.putExtra("isDefaultFencing", true);
            startActivityForResult(intent, 10086);
        } else {
            intent.putExtra("terminalid", terminalId);
            intent.putExtra("intenttype", 2);
            intent.putExtra("fencingtype", fencing.fencingtype);
            intent.putExtra("fencingid", fencing.fencingid);
            intent.putExtra("fencingdesc", fencing.fencingdesc);
            intent.putExtra("fencingname", fencing.fencingname);
            intent.putExtra("notice", fencing.notice);
            intent.putExtra("maptype", fencing.maptype);
            // A fence with any default name is flagged, whatever the channel.
            if (getString(R.string.default_fencing_name4).equals(fencing.fencingname)
                    || getString(R.string.default_fencing_name1).equals(fencing.fencingname)
                    || getString(R.string.default_fencing_name7).equals(fencing.fencingname)) {
                intent.putExtra("isDefaultFencing",true);
            }
            startActivityForResult(intent, 10086);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The same position - 1 offset is used as in onItemClick.
        FencingListResult fencing = fencings.get(position - 1);
        // Placeholders have no relationId, so they cannot be deleted. Returning true consumes the
        // long press, so no item click follows it.
        if (!fencing.semiFinished) {
            new DeleteFencingDialog(this, fencing.fencingname, fencing.relationId).show();
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses and resumes the analytics session together with the activity.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

}
