/*
 * Searches for points of interest near a center point and returns the chosen one's coordinates to
 * the calling screen. onCreate reads an optional keyword and the center from the intent, then
 * builds the views and the search client. onStart runs the intent keyword once, and the title
 * bar's right button searches the typed text. Both show the wait dialog and request the first page
 * of up to 50 results within radius 10000 of center. onGetPoiResult closes the dialog and refills
 * the shared results list that the adapter draws, and tapping a row returns its coordinates.
 */
package com.selravan.kidsys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.selravan.kidsys.R;
import com.selravan.kidsys.entity.LocationPoint;
import com.selravan.kidsys.extra.ToastUtil;
import com.selravan.kidsys.fragment.MapFragment;
import com.selravan.kidsys.view.WaitDialog;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends AutoLoginActivity implements View.OnClickListener, OnGetPoiSearchResultListener {
    /**
     * Last searched keyword. onGetPoiResult compares it to choose the list header, so it must be
     * set before each search starts.
     */
    private String keyword;
    private View headLayout;
    private View divider;
    private ImageView headIcon;
    private TextView headText;
    private LatLng center;
    /**
     * Keyword from the launching intent. It is run once in onStart and then cleared.
     */
    private String pendingKeyword;

    private void initViews() {
        findViewById(R.id.title_bar_left_iv).setOnClickListener(this);
        findViewById(R.id.title_bar_right_iv).setOnClickListener(this);
        cityEdit = (EditText) findViewById(R.id.searchCityEdit);
        resultList = (ListView) findViewById(R.id.resultListView);
        adapter = new SearchResultAdapter();
        resultList.setAdapter(adapter);
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent();
                // position indexes results in the same order the adapter shows them.
                LocationPoint p = results.get(position);
                i.putExtra("latitude", p.latitude);
                i.putExtra("longitude", p.longitude);
                setResult(0, i);
                finish();
            }
        });
        headLayout = findViewById(R.id.listview_head_ll);
        divider = findViewById(R.id.divider);
        headIcon = (ImageView) findViewById(R.id.listview_head_iv);
        headText = (TextView) findViewById(R.id.listview_head_tv);
    }

    private void initPoiSearch() {
        // The client is created only when MapFragment.mapType is 1, so poiSearch can stay null,
        // which onDestroy checks before calling destroy.
        if (MapFragment.mapType == 1) {
            poiSearch = PoiSearch.newInstance();
            poiSearch.setOnGetPoiSearchResultListener(this);
        }
    }

    public void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(cityEdit.getWindowToken(), 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_bar_left_iv:
                finish();
                break;
            case R.id.title_bar_right_iv:
                // The trimmed text is stored in keyword as it is tested, so an empty or
                // whitespace-only entry shows a toast and starts no search.
                if (!TextUtils.isEmpty((keyword = cityEdit.getText().toString().trim()))) {
                    hideSoftKeyboard();
                    waitDialog.show();
                    poiSearch.searchNearby(new PoiNearbySearchOption().keyword(keyword).pageCapacity(50).pageNum(0)
                            .radius(10000).location(center));
                } else {
                    ToastUtil.showShort(getApplicationContext(), getString(R.string.input_keyword));
                }
                break;
                default:
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        Intent i = getIntent();
        pendingKeyword = i.getStringExtra("keyword");
        // Missing extras fall back to fixed coordinates, so center is never null when a search
        // option is built.
        center = new LatLng(i.getDoubleExtra("lat", 39.914714), i.getDoubleExtra("lng", 116.403694));
        initViews();
        initPoiSearch();
        // Created before onStart, which may show it immediately.
        waitDialog = new WaitDialog(this, R.style.wait_dialog);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (poiSearch != null) {
            poiSearch.destroy();
        }
    }

    @Override
    public void onGetPoiResult(PoiResult result) {
        // Dismissed first, so the dialog closes whether or not any points came back.
        waitDialog.dismiss();
        List<PoiInfo> l = result.getAllPoi();
        if (l != null) {
            // A keyword of exactly "学校" or "家" shows the header with a matching icon and the
            // keyword as its text, and any other keyword hides the header and divider. A search
            // started in onStart with "家" queries "小区", but keyword stays "家", so the home header
            // still appears.
            if ("学校".equals(keyword)) {
                headIcon.setImageResource(R.drawable.fencing_default_school);
                headText.setText("学校");
                headLayout.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
            } else if ("家".equals(keyword)) {
                headIcon.setImageResource(R.drawable.fencing_default_home);
                headText.setText("家");
                headLayout.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
            } else {
                headLayout.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
            }

            // The old entries are dropped only when the new result has a list. Points without a
            // location are skipped, so the shown list can be shorter than the returned page, or
            // even empty.
            results.clear();
            for (PoiInfo p : l) {
                if (p.location != null) {
                    results.add(new LocationPoint(p.name, p.address, p.location.latitude, p.location.longitude));
                }
            }
            adapter.notifyDataSetChanged();
        } else {
            // With no list returned, the previous results stay on screen.
            ToastUtil.showShort(getApplicationContext(), getString(R.string.no_search_result));
        }
    }

    @Override
    public void onGetPoiDetailResult(PoiDetailResult result) {

    }

    public EditText cityEdit;
    public PoiSearch poiSearch;
    public ListView resultList;
    WaitDialog waitDialog;
    public List<LocationPoint> results = new ArrayList<LocationPoint>();
    public SearchResultAdapter adapter;

    public class SearchResultAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return results.size();
        }

        @Override
        public Object getItem(int position) {
            return results.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A view without a holder tag is inflated again, so every reused view carries a
            // ViewHolder.
            if (convertView == null || convertView.getTag() == null) {
                convertView = getLayoutInflater().inflate(R.layout.listview_item_searchresult, null);
                holder = new ViewHolder();
                holder.nameText = (TextView) convertView.findViewById(R.id.resultText);
                holder.addressText = (TextView) convertView.findViewById(R.id.address_tv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            LocationPoint p = results.get(position);
            holder.nameText.setText(p.name);
            holder.addressText.setText(p.address);
            return convertView;
        }

        class ViewHolder {
            TextView addressText;
            TextView nameText;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This runs after onCreate has built the dialog and client. Clearing pendingKeyword before
        // searching stops the search from running again when the screen restarts.
        if (pendingKeyword != null) {
            keyword = pendingKeyword;
            pendingKeyword = null;
            waitDialog.show();
            // A "home" search looks for residential compounds nearby
            poiSearch.searchNearby(new PoiNearbySearchOption().keyword(("家".equals(keyword) ? "小区" : keyword))
                    .pageCapacity(50).pageNum(0).radius(10000).location(center));
        }
    }
}
