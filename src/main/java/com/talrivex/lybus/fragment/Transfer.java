/*
 * Lets the user pick a start and an end place in Luoyang and opens RoutePlanActivity with both
 * names and coordinates. Typing in either field runs a city POI search through one PoiSearch,
 * whose results fill lvResult; tapping a row, a one-shot location fix shown as "我的位置", intent
 * extras or LocSession values fill a field's text and its LatLng. Submitting validates the pair,
 * saves it as JSON history in shared preferences under "history_plan" and launches the route
 * screen. A field that still lacks coordinates is searched again and offered in a popup chooser,
 * whose pick comes back through runCallBack. The isGettingPosition flag marks text written by code
 * so afterTextChanged skips the search, and isSearchingStart/isSearchingEnd make onGetPoiResult
 * feed the chooser instead of the list.
 */
package com.talrivex.lybus.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.trinea.android.common.util.ListUtils;
import cn.trinea.android.common.util.StringUtils;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.talrivex.lybus.R;
import com.talrivex.lybus.activity.RoutePlanActivity;
import com.talrivex.lybus.adapter.ModePopAdapter;
import com.talrivex.lybus.adapter.SearchHistoryAdapter;
import com.talrivex.lybus.common.ICallBack;
import com.talrivex.lybus.common.MyHelper;
import com.talrivex.lybus.config.AppConfig;
import com.talrivex.lybus.config.LocSession;
import com.talrivex.lybus.model.SimpleModel;
import com.talrivex.lybus.utils.SharedPreferenceHelper;
import com.talrivex.lybus.utils.ViewHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is the click, text, focus, item, POI-result and location listener for its own
 * views, and it is also the ICallBack handed to the chooser's ModePopAdapter, so all these paths
 * share the fields below.
 */
public class Transfer extends Fragment implements View.OnClickListener,
        TextWatcher, OnGetPoiSearchResultListener, AdapterView.OnItemClickListener,
        BDLocationListener, View.OnFocusChangeListener, ICallBack {
    /**
     * The what value of the message sent by sendTimeOutMsg and matched in myHandler.
     */
    private static final int TIME_OUT = 0x00;
    /**
     * Delay in milliseconds before a search still unanswered is issued again, so a keyword with no
     * result is re-sent every 5 s until the timer is cancelled.
     */
    private static final int TIME_LIMIT = 5000;
    /**
     * Replaced by a new client on every getLocation call after the old one is stopped; also
     * stopped in onStop, onDestroyView and beforeTextChanged.
     */
    private LocationClient client;
    private EditText etStart, etEnd;
    private ListView lvResult;
    /**
     * Rows of lvResult, each a map with name, info, latitude, longitude and type; the adapter
     * holds this same list, so clearing it and calling notifyDataSetChanged empties the view.
     */
    private List<HashMap<String, Object>> list = null;
    private SimpleAdapter adapter;

    /**
     * Place names taken from the activity intent's "start" and "end" extras.
     */
    private String mStart, mEnd;

    private Button btnSearch;

    /**
     * At most one pending re-search timer is kept; each text change, POI result and location fix
     * cancels it.
     */
    private Timer timer;

    /**
     * Coordinates matching the text in etStart, and below for etEnd; null means the text is not
     * resolved yet, which makes isValidInput open the chooser.
     */
    private LatLng startLatLng;
    private LatLng endLatLng;
    private LatLng userLatLng;

    private RelativeLayout layMain;
    private LinearLayout layHistory;
    private ListView lvHistory;
    /**
     * Rebuilt on every onResume from the saved history, plus a trailing clear entry.
     */
    private List<SimpleModel> models;
    private SearchHistoryAdapter historyAdapter;
    private TextView tvHistoryHintPlan;

    private SharedPreferenceHelper mHelper;
    private ImageButton ibtnSwitch;

    private ImageView ivLocationStart, ivLocationEnd;

    private PoiSearch mPoiSearch;
    private LinearLayout mLoadlingLinearLayout;
    private ProgressBar mLoadlingProgressBar;
    private TextView mLoadingTextView;

    /**
     * Shared by the keyword searches from the fields and the chooser: city and page size are fixed
     * once, and the keyword is overwritten before each searchInCity call.
     */
    private PoiCitySearchOption cityOption;
    private PoiNearbySearchOption nearbySearchOption;

    // 上次查询的关键字
    private String lastStartKeyWords = "";
    private String lastEndKeyWords = "";
    // 上次关键字的重新查询正在进行，它再失败时不再重试
    private boolean isRetrying = false;

    private PopupWindow mMenuPopupWindow;
    private View mMenuView;

    private ListView lvMenuList;
    private TextView tvMenuTitle;

    private ModePopAdapter mMenuListAdapter;
    /**
     * Filled by onGetPoiResult while a chooser search runs and read by the polling thread of
     * showStartChooseDialog or showEndChooseDialog.
     */
    private List<HashMap<String, Object>> mMenuListData = null;

    /**
     * Placeholder shown while a fix is awaited; like "我的位置" it is never used as a search keyword,
     * and isValidInput refuses to submit it.
     */
    private static final String locatoning = "正在定位...";

    /**
     * Raised just before code writes into a field, so the next afterTextChanged consumes it
     * instead of searching; onGetPoiResult also consumes a true value by discarding that one
     * result.
     */
    private boolean isGettingPosition = false;

    /**
     * Read by the background polling threads and written on the main thread by onGetPoiResult,
     * hence volatile; while either is true a successful search feeds the chooser.
     */
    private volatile boolean isSearchingStart = false;
    private volatile boolean isSearchingEnd = false;
    /**
     * Created lazily by showProgressDialog and set back to null by hideProgressDialog.
     */
    private ProgressDialog mPdDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_transfer_line, container,
                false);

        initView(root);

        return root;
    }

    @Override
    public void onStart() {
        // Names left in LocSession by another screen are applied once: each name is cleared after
        // use so a later onStart skips it, and the flag is raised before setText so the written
        // name starts no search.
        if (!StringUtils.isEmpty(LocSession.transferStart)) {
            isGettingPosition = true;
            etStart.setText(LocSession.transferStart);
            LocSession.transferStart = null;
            startLatLng = LocSession.transferStartLatlng;
        }
        if (!StringUtils.isEmpty(LocSession.transferEnd)) {
            isGettingPosition = true;
            etEnd.setText(LocSession.transferEnd);
            LocSession.transferEnd = null;
            endLatLng = LocSession.transferEndLatlng;
        }

        super.onStart();
    }

    @Override
    public void onStop() {
        // Stops location work while the fragment is not visible.
        if (client != null) {
            client.stop();
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Releases the search instance created in initPoiSearch.
        mPoiSearch.destroy();
        if (client != null) {
            client.stop();
        }
        super.onDestroyView();
    }

    private void initView(View root) {

        layMain = (RelativeLayout) root.findViewById(R.id.layMain);

        layHistory = (LinearLayout) root.findViewById(R.id.layHistory);

        etStart = (EditText) root.findViewById(R.id.etStart);
        etEnd = (EditText) root.findViewById(R.id.etEnd);

        btnSearch = (Button) root.findViewById(R.id.btn_search);
        ibtnSwitch = (ImageButton) root.findViewById(R.id.ibtnSwitch);

        mHelper = new SharedPreferenceHelper(getActivity());

        tvHistoryHintPlan = (TextView) root
                .findViewById(R.id.tvHistoryHintPlan);
        lvHistory = (ListView) root.findViewById(R.id.lvHistory);

        ivLocationStart = (ImageView) root.findViewById(R.id.ivLocationStart);
        ivLocationEnd = (ImageView) root.findViewById(R.id.ivLocationEnd);

        // loading
        mLoadlingLinearLayout = (LinearLayout) root.findViewById(R.id.app_loading);
        mLoadlingProgressBar = (ProgressBar) root
                .findViewById(R.id.app_loading_pbar);
        mLoadingTextView = (TextView) root.findViewById(R.id.app_loading_tip);

        lvResult = (ListView) root.findViewById(R.id.lvResult);
        list = new ArrayList<>();
        // Each row map's "name" goes to text1 and "info" to text2; the adapter shares list, which
        // onGetPoiResult fills.
        adapter = new SimpleAdapter(getActivity(), list, R.layout.search_list_item,
                new String[] { "name", "info" }, new int[] { R.id.text1,
                        R.id.text2 });

        lvResult.setAdapter(adapter);

        // These run before the text watchers are added and before the intent handling below,
        // because setText on a watched field calls afterTextChanged, which uses cityOption and
        // mPoiSearch.
        initPoiSearch();
        initPoiNearBySearch();

        // 注册监听事件
        btnSearch.setOnClickListener(this);
        etStart.addTextChangedListener(this);
        etEnd.addTextChangedListener(this);
        lvResult.setOnItemClickListener(this);

        ivLocationEnd.setOnClickListener(this);
        ivLocationStart.setOnClickListener(this);

        etStart.setOnFocusChangeListener(this);
        etEnd.setOnFocusChangeListener(this);

        // A "start" extra fills etStart and moves focus to etEnd without locating; otherwise the
        // current position is requested, after an "end" extra, if any, fills etEnd. The flag is
        // raised before each setText so the name is not searched.
        if (getActivity().getIntent().hasExtra("start")) {
            mStart = getActivity().getIntent().getStringExtra("start");
            isGettingPosition = true;
            etStart.setText(mStart);
            etEnd.requestFocus();
        } else {
            if (getActivity().getIntent().hasExtra("end")) {
                mEnd = getActivity().getIntent().getStringExtra("end");
                isGettingPosition = true;
                etEnd.setText(mEnd);
                getLocation();
            } else {
                getLocation();
            }
        }

        // On a delete key, a field still showing "我的位置" or the locating placeholder is emptied in
        // one step, and the stored coordinates are dropped in every case because the text no
        // longer names the resolved place.
        etStart.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    String text = ((TextView) v).getText().toString();
                    if (text.equals("我的位置") || text.equals(locatoning)) {
                        // 如果是定位状态,
                        isGettingPosition = false;
                        ((TextView) v).setText("");
                    }
                    startLatLng = null;
                }
                // Returning false lets the field handle the key as usual, so an ordinary character
                // is still deleted.
                return false;
            }
        });

        etEnd.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    String text = ((TextView) v).getText().toString();
                    if (text.equals("我的位置") || text.equals(locatoning)) {
                        // 如果是定位状态,
                        isGettingPosition = false;
                        ((TextView) v).setText("");
                    }
                    endLatLng = null;
                }
                return false;
            }
        });
        // Starting hidden makes onResume show the history list instead of results.
        lvResult.setVisibility(View.GONE);

        ibtnSwitch.setOnClickListener(this);
        // The tag "start" matches etStart's visible locate icon; onReceiveLocation reads it to
        // choose the field for the fix, and toggleCurAddress flips tag and icons together.
        ibtnSwitch.setTag("start");

        // 列表滑动时收起键盘
        lvResult.setOnScrollListener(new MyHelper.ScrollCloseKeyBoard(getActivity()
                .getApplicationContext(), etStart, etEnd));

    }

    private void getLocation() {
        // Only one client is kept: an earlier one is stopped before a new one is made.
        if (client != null) {
            client.stop();
        }
        isGettingPosition = true;
        // The placeholder goes into the field whose locate icon is visible, the same field the
        // switch tag selects for the fix, and focus moves to the other field.
        if (ivLocationStart.getVisibility() == View.VISIBLE) {
            etStart.setText(locatoning);
            etEnd.requestFocus();
        } else {
            if (ivLocationEnd.getVisibility() == View.VISIBLE) {
                etEnd.setText(locatoning);
                etStart.requestFocus();
            }
        }
        client = new LocationClient(getActivity().getApplicationContext());

        LocationClientOption option = new LocationClientOption();
        // "bd09ll" asks for Baidu latitude/longitude coordinates, which onReceiveLocation stores
        // directly as a LatLng.
        option.setCoorType("bd09ll");
        option.setIsNeedAddress(false);
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        // A scan span of 0 requests a single fix rather than periodic updates.
        option.setScanSpan(0);
        option.setNeedDeviceDirect(false);
        client.setLocOption(option);
        client.registerLocationListener(this);

        client.start();
    }

    /**
     * Prepares a nearby search for "公交站" (bus stops) within 1000 m, up to 50 results a page, kept
     * in nearbySearchOption.
     */
    private void initPoiNearBySearch() {
        nearbySearchOption = new PoiNearbySearchOption();
        nearbySearchOption.radius(1000);
        nearbySearchOption.keyword("公交站");

        nearbySearchOption.pageCapacity(50);

    }

    private void initPoiSearch() {
        // Every search uses this one instance and reports back to onGetPoiResult; onDestroyView
        // releases it.
        mPoiSearch = PoiSearch.newInstance();
        cityOption = new PoiCitySearchOption();
        // Keyword searches are confined to the city "洛阳" with 20 results per page; the keyword is
        // set per search.
        cityOption.city("洛阳");
        cityOption.pageCapacity(20);
        mPoiSearch.setOnGetPoiSearchResultListener(this);
    }

    private void initModeWindow(String menuTitle, ModePopAdapter modePopAdapter) {
        // Builds a new popup on every call, replacing mMenuView, mMenuPopupWindow and the list and
        // title views; the popup fills the screen and is focusable, as the last constructor
        // argument is true.
        mMenuView = LayoutInflater.from(getActivity()).inflate(
                R.layout.mode_popupwindow_menu, null);
        mMenuPopupWindow = new PopupWindow(mMenuView, ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT, true);
        mMenuPopupWindow.setBackgroundDrawable(new BitmapDrawable(
                getResources()));

        mMenuPopupWindow.setAnimationStyle(R.style.ModePopupAnimation);

        lvMenuList = (ListView) mMenuView.findViewById(R.id.mode_pop_list);

        tvMenuTitle = (TextView) mMenuView.findViewById(R.id.tvMenuTitle);
        tvMenuTitle.setText(menuTitle);

        lvMenuList.setAdapter(modePopAdapter);

        ImageButton ibtnDel = (ImageButton) mMenuView.findViewById(R.id.ibtnDel);
        ibtnDel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The delete button only closes the popup; the chooser's other exit is
                // runCallBack, which dismisses it as well.
                mMenuPopupWindow.dismiss();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Saved history is a JSON array string; each object has "start" and "end" and, when
        // written by submit, four coordinate fields.
        String history = mHelper.getValue("history_plan");

        models = new ArrayList<>();

        // A value that is not a JSON array, such as the empty string written by the clear entry,
        // throws here and leaves models with the entries read so far, none in that case, which
        // shows the hint.
        try {
            JSONArray jsonArray = new JSONArray(history);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                SimpleModel model = new SimpleModel();
                // The row shows "start-->end", e.g. "A-->B"; bs keeps the start text and xlh the
                // end text for the route launch.
                model.name = jsonObject.getString("start") + "-->"
                        + jsonObject.getString("end");
                model.bs = jsonObject.getString("start");
                model.xlh = jsonObject.getString("end");
                // Coordinates are optional per entry; absent keys leave the model's coordinate
                // fields untouched.
                if (jsonObject.has("startLongitude")) {
                    model.startLongitude = jsonObject.getDouble("startLongitude");
                    model.startLatitude = jsonObject.getDouble("startLatitude");
                }
                if (jsonObject.has("endLongitude")) {
                    model.endLongitude = jsonObject.getDouble("endLongitude");
                    model.endLatitude = jsonObject.getDouble("endLatitude");
                }
                models.add(model);
            }
        } catch (JSONException e) {
        }

        // A pseudo entry named "清除常用方案" is appended as the last row; the click handler recognises
        // it by that name and clears all history.
        if (models.size() > 0) {
            SimpleModel model = new SimpleModel();
            model.name = "清除常用方案";
            models.add(model);

            historyAdapter = new SearchHistoryAdapter(Transfer.this.getActivity(), models);
            lvHistory.setAdapter(historyAdapter);
            tvHistoryHintPlan.setVisibility(View.GONE);
        } else {
            tvHistoryHintPlan.setVisibility(View.VISIBLE);
        }

        lvHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                SimpleModel model = models.get(position);
                // Clearing writes "" to the preference, so the next onResume parse fails and the
                // hint shows again.
                if (model.name.equals("清除常用方案")) {
                    mHelper.setValue("history_plan", "");
                    models.clear();
                    historyAdapter.notifyDataSetChanged();
                    tvHistoryHintPlan.setVisibility(View.VISIBLE);
                } else {
                    Intent intent = new Intent(getActivity(), RoutePlanActivity.class);
                    intent.putExtra("st", model.bs);
                    intent.putExtra("end", model.xlh);
                    // A latitude above 0 is taken to mean coordinates were saved; otherwise those
                    // extras are left out and only the names reach RoutePlanActivity.
                    if (model.startLatitude > 0) {
                        intent.putExtra("startLongitude", model.startLongitude);
                        intent.putExtra("startLatitude", model.startLatitude);
                    }
                    if (model.endLatitude > 0) {
                        intent.putExtra("endLongitude", model.endLongitude);
                        intent.putExtra("endLatitude", model.endLatitude);
                    }
                    startActivity(intent);
                }
            }
        });

        // History shows only when the results list is hidden; the loading area is hidden either
        // way.
        if (lvResult.getVisibility() == View.GONE) {
            layHistory.setVisibility(View.VISIBLE);
            mLoadlingLinearLayout.setVisibility(View.GONE);
        } else {
            layHistory.setVisibility(View.GONE);
            mLoadlingLinearLayout.setVisibility(View.GONE);
        }
        if (layHistory.getVisibility() == View.VISIBLE) {
            lvResult.setVisibility(View.GONE);
            mLoadlingLinearLayout.setVisibility(View.GONE);
        }
    }

    public void showProgressDialog(String msg) {
        // An existing dialog is shown again with its old message, so callers that need a new
        // message call hideProgressDialog first, as the chooser methods do.
        if (null == mPdDialog) {
            mPdDialog = new ProgressDialog(getActivity());
            mPdDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mPdDialog.setMessage(" " + msg);
            mPdDialog.setCancelable(false);
        }
        mPdDialog.show();
    }

    public void hideProgressDialog() {
        if (null != mPdDialog) {
            // Dropping the reference makes the next showProgressDialog build a dialog with its own
            // message.
            mPdDialog.dismiss();
            mPdDialog = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Both locate icons lead to getLocation, which itself picks the target field from icon
        // visibility.
        switch (v.getId()) {
        case R.id.btn_search:
            submit();
            break;
        case R.id.ibtnSwitch:
            toggleCurAddress(v);
            break;
        case R.id.ivLocationStart:
            getLocation();
            break;
        case R.id.ivLocationEnd:
            getLocation();
            break;
        }
    }

    private void toggleCurAddress(View v) {
        // Each setText below goes through afterTextChanged, which clears this flag when the text
        // is a real place name, so the flag is raised again before the second write; an empty or
        // "我的位置" text leaves it set.
        isGettingPosition = true;

        String end = etEnd.getText().toString().trim();
        String start = etStart.getText().toString().trim();

        // Texts and coordinates of the two fields swap, and the visible locate icon and the switch
        // tag move to the other field, so the next fix fills the field now showing the icon. E.g.
        // start "我的位置" and end "A" become start "A" and end "我的位置", with the icon on etEnd and the
        // tag "end".
        if (ivLocationStart.getVisibility() == View.VISIBLE) {
            v.setTag("end");
            etEnd.setText(start);
            isGettingPosition = true;
            etStart.setText(end);
            LatLng tempLatLng = startLatLng;
            startLatLng = endLatLng;
            endLatLng = tempLatLng;
            ivLocationEnd.setVisibility(View.VISIBLE);
            ivLocationStart.setVisibility(View.GONE);
        } else {
            if (ivLocationEnd.getVisibility() == View.VISIBLE) {
                v.setTag("start");
                etStart.setText(end);
                isGettingPosition = true;
                LatLng tempLatLng = endLatLng;
                endLatLng = startLatLng;
                startLatLng = tempLatLng;
                etEnd.setText(start);
                ivLocationEnd.setVisibility(View.GONE);
                ivLocationStart.setVisibility(View.VISIBLE);
            }
        }

    }

    private void submit() {
        String start = etStart.getText().toString().trim();
        String end = etEnd.getText().toString().trim();
        // isValidInput returns true only when both coordinates are known; otherwise it may have
        // started a chooser search, whose pick continues in runCallBack.
        if (isValidInput(start, end)) {

            String history = mHelper.getValue("history_plan");

            try {
                JSONArray array;
                if (StringUtils.isEmpty(history)) {
                    array = new JSONArray();
                } else {
                    array = new JSONArray(history);
                }

                // A pair already saved, compared after trimming, is not added again: with
                // [{"start":"A","end":"B"}] saved, submitting A to B adds nothing, while B to A
                // adds a second entry.
                boolean isExits = false;
                if (array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        if (array.getJSONObject(i).getString("start").trim()
                                .equals(start.trim())
                                && array.getJSONObject(i).getString("end")
                                        .trim().equals(end.trim())) {
                            isExits = true;
                        }
                    }
                }
                if (!isExits) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("start", start);
                    jsonObject.put("end", end);
                    jsonObject.put("startLongitude", startLatLng.longitude);
                    jsonObject.put("startLatitude", startLatLng.latitude);
                    jsonObject.put("endLongitude", endLatLng.longitude);
                    jsonObject.put("endLatitude", endLatLng.latitude);
                    array.put(jsonObject);

                    mHelper.setValue("history_plan", array.toString());
                }
            } catch (JSONException e) {
            }

            // The route screen gets the names under "st" and "end" and the coordinates as doubles;
            // it opens whether or not the history write succeeded.
            Intent intent = new Intent(getActivity(), RoutePlanActivity.class);
            intent.putExtra("st", start);
            intent.putExtra("end", end);
            intent.putExtra("startLongitude", startLatLng.longitude);
            intent.putExtra("startLatitude", startLatLng.latitude);
            intent.putExtra("endLongitude", endLatLng.longitude);
            intent.putExtra("endLatitude", endLatLng.latitude);
            startActivity(intent);
        }
    }

    /**
     * Checks stop at the first failure, each with its own alert: empty start, empty end, a field
     * still locating, both fields "我的位置". Then a start without coordinates opens the start
     * chooser, else an end without coordinates opens the end chooser; true comes back only when
     * both LatLng values are set.
     */
    private boolean isValidInput(String start, String end) {
        boolean isValid = false;
        if (StringUtils.isEmpty(start)) {
            AppConfig.getInstance().alert("请输入起点");
        } else {
            if (StringUtils.isEmpty(end)) {
                AppConfig.getInstance().alert("请输入终点");
            } else {
                if (start.equals(locatoning) || end.equals(locatoning)) {
                    // 判断是否正在定位中
                    AppConfig.getInstance().alert("正在确定您的位置..");
                } else {

                    // Passes unless both fields are "我的位置", so one field may hold the user's
                    // position.
                    if (!start.equals("我的位置") || !end.equals("我的位置")) {
                        if (start.equals("我的位置")) {
                        }
                        if (end.equals("我的位置")) {
                        }
                        if (startLatLng == null && !StringUtils.isEmpty(start)) {
                            showStartChooseDialog(start);
                        } else {
                            if (endLatLng == null && !StringUtils.isEmpty(end)) {
                                showEndChooseDialog(end);
                            } else {
                                isValid = true;
                            }
                        }
                    } else {
                        // 起点终点都为我的位置
                        AppConfig.getInstance().alert("请输入起点或终点");
                    }
                }
            }
        }

        return isValid;
    }

    private void showEndChooseDialog(final String end) {
        // Hiding first makes the dialog show this message even if another dialog was open.
        hideProgressDialog();
        showProgressDialog("正在读取终点...");
        mLoadlingLinearLayout.setVisibility(View.GONE);
        // Raised before the search so onGetPoiResult routes the result into mMenuListData and
        // clears the flag, which ends the polling loop below.
        isSearchingEnd = true;
        lvResult.setVisibility(View.GONE);
        cityOption.keyword(end);
        mPoiSearch.searchInCity(cityOption);
        // The thread waits for the result off the UI thread, checking the flag once a second.
        new Thread(new Runnable() {

            @Override
            public void run() {
                // waitting starts at 1000 and grows by 1000 per sleep, so it first exceeds 15000
                // after the 15th sleep (16000), about 15 s after the search started.
                int waitting = 1000;
                while (isSearchingEnd) {
                    try {
                        Thread.sleep(1000);
                        waitting += 1000;
                        if (waitting > 15000) {
                            // 超过15秒仍未查询到结果，提示超时；之后的结果不再当作选择列表
                            isSearchingEnd = false;
                            if (getActivity() == null) {
                                return;
                            }
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    hideProgressDialog();
                                    AppConfig.getInstance().alert("查询超时请重试");
                                }
                            });
                            return;
                        }
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                // The screen may be gone by now.
                if (getActivity() == null) {
                    return;
                }
                // An empty or null mMenuListData leads to the not-found notice instead of a popup.
                if (ListUtils.isEmpty(mMenuListData)) {
                    // 如果为空，显示，没找到
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            hideProgressDialog();
                            showEmpty();
                        }
                    });
                    return;
                }
                // The adapter gets the role "end" and the typed text, with this fragment as its
                // ICallBack; runCallBack handles the "end" role.
                mMenuListAdapter = new ModePopAdapter(getActivity(),
                        "end", end, mMenuListData, Transfer.this);
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        initModeWindow("请选择你的终点", mMenuListAdapter);
                        if (mMenuPopupWindow.isShowing()) {
                            mMenuPopupWindow.dismiss();
                        } else {
                            // The popup is anchored at the top of layMain, offset 52 pixels down.
                            mMenuPopupWindow.showAtLocation(layMain, Gravity.TOP, 0, 52);
                        }
                        ViewHelper.closeKeyboard(getActivity());
                        hideProgressDialog();
                    }
                });

            }
        }).start();

    }

    /**
     * Same flow as showEndChooseDialog but for the start field: isSearchingStart marks the search,
     * and the popup is built with the role "start" and its own title.
     */
    private void showStartChooseDialog(final String start) {
        hideProgressDialog();
        showProgressDialog("正在读取起点...");
        mLoadlingLinearLayout.setVisibility(View.GONE);

        lvResult.setVisibility(View.GONE);
        isSearchingStart = true;
        cityOption.keyword(start);
        mPoiSearch.searchInCity(cityOption);
        new Thread(new Runnable() {

            @Override
            public void run() {
                int waitting = 1000;
                while (isSearchingStart) {
                    try {
                        Thread.sleep(1000);
                        waitting += 1000;
                        if (waitting > 15000) {
                            // 超过15秒仍未查询到结果，提示超时；之后的结果不再当作选择列表
                            isSearchingStart = false;
                            if (getActivity() == null) {
                                return;
                            }
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    hideProgressDialog();
                                    AppConfig.getInstance().alert("查询超时请重试");
                                }
                            });
                            return;
                        }
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                // The screen may be gone by now.
                if (getActivity() == null) {
                    return;
                }
                if (ListUtils.isEmpty(mMenuListData)) {
                    // 如果为空，显示，没找到
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            hideProgressDialog();
                            showEmpty();
                        }
                    });
                    return;
                }
                mMenuListAdapter = new ModePopAdapter(getActivity(),
                        "start", start, mMenuListData, Transfer.this);
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        initModeWindow("请选择你的起点", mMenuListAdapter);
                        if (mMenuPopupWindow.isShowing()) {
                            mMenuPopupWindow.dismiss();
                        } else {
                            mMenuPopupWindow.showAtLocation(layMain, Gravity.TOP, 0, 52);
                        }
                        ViewHelper.closeKeyboard(getActivity());
                        hideProgressDialog();
                    }
                });

            }
        }).start();
    }

    /**
     * Runs on both gaining and losing focus, so moving from one field to the other clears the
     * results twice; it also drops a raised isGettingPosition, for instance the one getLocation
     * leaves set when it moves focus.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // 焦点变化时隐藏结果列表，显示历史记录
        isGettingPosition = false;

        switch (view.getId()) {
        case R.id.etStart:
            list.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                lvResult.setVisibility(View.GONE);
                layHistory.setVisibility(View.VISIBLE);
            }
            break;
        case R.id.etEnd:
            list.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                lvResult.setVisibility(View.GONE);
                layHistory.setVisibility(View.VISIBLE);
            }
            break;
        }
    }

    @Override
    public void onReceiveLocation(BDLocation bdLocation) {

        // A fix arriving cancels the pending re-search timer.
        if (timer != null) {
            timer.cancel();
        }

        if (bdLocation != null) {

            // Both branches clear the flag; on a null location the placeholder stays in the field,
            // and isValidInput keeps refusing it until the user edits it.
            isGettingPosition = false;

            // BDLocation gives latitude and longitude separately; LatLng takes latitude first.
            userLatLng = new LatLng(bdLocation.getLatitude(),
                    bdLocation.getLongitude());
            // The switch button's tag, "start" or "end", picks which field receives the current
            // position. It is set in initView and flipped in toggleCurAddress, together with which
            // locate icon is shown.
            if (ibtnSwitch.getTag().toString().equals("start")) {
                // "我的位置" is excluded by afterTextChanged, so writing it starts no search, and
                // beforeTextChanged stops the client when the old text was the locating
                // placeholder.
                etStart.setText("我的位置");
                startLatLng = userLatLng;
            } else {
                etEnd.setText("我的位置");
                endLatLng = userLatLng;
            }
        } else {
            isGettingPosition = false;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        TextView textView = (TextView) view.findViewById(R.id.text1);

        // The row's map supplies the coordinates, while the displayed text1 supplies the name,
        // which for a bus line is only the part before its bracket.
        HashMap<String, Object> hashMap = list.get(position);

        // The flag keeps the setText below from starting a new search for the chosen name.
        isGettingPosition = true;

        // Only the focused field takes the choice; with neither focused nothing is written.
        if (etStart.hasFocus()) {
            etStart.setText(textView.getText().toString());

            // Coordinates were stored as doubles and are read back through their string form.
            startLatLng = new LatLng(Double.valueOf(hashMap.get("latitude")
                    .toString()), Double.valueOf(hashMap.get("longitude")
                    .toString()));

            list.clear();
            adapter.notifyDataSetChanged();
            lvResult.setVisibility(View.GONE);
        }
        if (etEnd.hasFocus()) {
            etEnd.setText(textView.getText().toString());

            endLatLng = new LatLng(Double.valueOf(hashMap.get("latitude")
                    .toString()), Double.valueOf(hashMap.get("longitude")
                    .toString()));

            list.clear();
            adapter.notifyDataSetChanged();
            lvResult.setVisibility(View.GONE);
        }
    }

    @Override
    public void onGetPoiDetailResult(PoiDetailResult poiDetailResult) {
    }

    /**
     * Every search result, whether from typing, a chooser, a retry or the timer, reaches this one
     * listener, so the flags decide its use: isGettingPosition discards it; otherwise success
     * fills list and feeds either lvResult or the chooser, and failure may retry once with the
     * last successful keyword.
     */
    @Override
    public void onGetPoiResult(PoiResult poiResult) {

        hideProgressDialog();

        if (timer != null) {
            timer.cancel();
        }

        // While isGettingPosition is still set, the result is discarded and the flag cleared.
        if (isGettingPosition) {
            isGettingPosition = false;
        } else {
            // Success needs a non-null result, a POI list and NO_ERROR; anything else goes to the
            // retry branches.
            if (poiResult != null && poiResult.getAllPoi() != null
                    && poiResult.error == SearchResult.ERRORNO.NO_ERROR) {
                // A success ends any retry, so a later failure may retry again.
                isRetrying = false;
                list.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // The keyword is kept when the field's tag equals it. A retry tags the field with
                // the saved keyword (below), so a successful retry does not replace it with the
                // shorter text in the field.
                if (etStart.getTag() == null
                        || !etStart.getTag().toString()
                                   .equals(lastStartKeyWords)) {
                    lastStartKeyWords = etStart.getText().toString().trim();
                }
                if (etEnd.getTag() == null
                        || !etEnd.getTag().toString()
                                 .equals(lastEndKeyWords)) {
                    lastEndKeyWords = etEnd.getText().toString().trim();
                }
                try {
                    for (PoiInfo poi : poiResult.getAllPoi()) {
                        HashMap<String, Object> hashMap = new HashMap<String, Object>();

                        // 如果为县城范围内和镇级以下的都不显示
                        if ((poi.address.contains("洛阳市") && poi.address
                                .contains("县"))
                                || (poi.address.contains("镇委") && poi.address
                                        .contains("村委"))) {
                            continue;
                        }

                        // A place without coordinates cannot be a route's end.
                        if (poi.location == null) {
                            continue;
                        }
                        // Bus line names are split at the first "(" and the last ")": "X(Y)" gives
                        // name "X" and info "Y". Without brackets the whole name is the name.
                        if (poi.type == PoiInfo.POITYPE.BUS_LINE) {
                            Pair<String, String> line = MyHelper.splitLineName(poi.name);
                            hashMap.put("name", line.first);
                            hashMap.put("info", line.second);
                        } else {
                            hashMap.put("name", poi.name);
                            hashMap.put("info", poi.address);
                        }
                        // Coordinates are stored so onItemClick and the chooser can resolve the
                        // picked row.
                        hashMap.put("latitude", poi.location.latitude);
                        hashMap.put("longitude", poi.location.longitude);
                        hashMap.put("type", poi.type);
                        // Filtered entries add nothing, so a result with only excluded places
                        // leaves list empty and ends in showEmpty or the chooser's not-found
                        // notice.
                        list.add(hashMap);
                    }
                    // 判断是否为起站或者是终点表查询
                    if (!isSearchingStart && !isSearchingEnd) {
                        // The flag is reset once a list is shown, so the isTransferBack retry
                        // below applies only until then.
                        LocSession.isTransferBack = false;
                        if (list.size() > 0) {
                            adapter.notifyDataSetChanged();
                            mLoadlingLinearLayout.setVisibility(View.GONE);
                            lvResult.setVisibility(View.VISIBLE);
                            layHistory.setVisibility(View.GONE);
                        } else {
                            showEmpty();
                        }
                    } else {
                        // 是查询起点或者终点列表
                        mMenuListData = list;
                        // Clearing these flags lets the polling thread leave its loop and build
                        // the popup.
                        if (isSearchingStart) {
                            isSearchingStart = false;
                        }
                        if (isSearchingEnd) {
                            isSearchingEnd = false;
                        }

                        // The popup takes the place of the inline list, so both the loading area
                        // and the list stay hidden.
                        mLoadlingLinearLayout.setVisibility(View.GONE);
                        lvResult.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (isRetrying) {
                // The search with the last keyword failed too: no further retry.
                isRetrying = false;
                showEmpty();
            } else {
                // 没找到的时候判断
                if (LocSession.isTransferBack) {
                    // 用上次的关键字重新查询
                    if (isSearchingStart) {
                        // Tagging the field with the keyword makes the success path keep
                        // lastStartKeyWords instead of overwriting it with the field's text.
                        etStart.setTag(lastStartKeyWords);
                        isRetrying = true;
                        mPoiSearch.searchInCity((new PoiCitySearchOption())
                                .city("洛阳").keyword(lastStartKeyWords));
                    }
                    if (isSearchingEnd) {
                        etEnd.setTag(lastEndKeyWords);
                        isRetrying = true;
                        mPoiSearch.searchInCity((new PoiCitySearchOption())
                                .city("洛阳").keyword(lastEndKeyWords));
                    }
                } else {
                    // After a failure while typing, if the focused field's text is a prefix of the
                    // last keyword that found something, that keyword is searched once more. E.g.
                    // "abcd" found results and "abc" finds none: "abcd" is searched again with
                    // isRetrying set, and a second failure shows the empty notice.
                    if (etStart.hasFocus() && lastStartKeyWords.startsWith(etStart.getText().toString().trim())) {
                        etStart.setTag(lastStartKeyWords);
                        etEnd.setTag(lastEndKeyWords);
                        isRetrying = true;
                        mPoiSearch.searchInCity((new PoiCitySearchOption())
                                .city("洛阳").keyword(lastStartKeyWords));
                    } else if (etEnd.hasFocus() && lastEndKeyWords.startsWith(etEnd.getText().toString().trim())) {
                        // Both tags are set so neither field's saved keyword is replaced when the
                        // retry succeeds.
                        etStart.setTag(lastStartKeyWords);
                        etEnd.setTag(lastEndKeyWords);
                        isRetrying = true;
                        mPoiSearch.searchInCity((new PoiCitySearchOption())
                                .city("洛阳").keyword(lastEndKeyWords));
                    } else {
                        // 没有查询到
                        showEmpty();
                    }
                }
                // Outside chooser mode the flag is reset after one failure either way.
                if (!isSearchingStart && !isSearchingEnd) {
                    LocSession.isTransferBack = false;
                }
            }
        }
    }

    @Override
    public void afterTextChanged(final Editable s) {
        // Any edit first cancels the previous keyword's re-search timer.
        if (timer != null) {
            timer.cancel();
        }

        // Empty text, the locating placeholder and "我的位置" never start a search.
        if (!StringUtils.isEmpty(s.toString())
                && !s.toString().trim().equals(locatoning)
                && !s.toString().trim().equals("我的位置")) {
            // 文字由程序设置时不发起查询
            if (isGettingPosition) {
                // Text written by code consumes the flag here and only hides the loading area.
                isGettingPosition = false;
                mLoadlingLinearLayout.setVisibility(View.GONE);
            } else {
                // If no result arrives within TIME_LIMIT, the timer thread hands the keyword to
                // myHandler, which searches again; onGetPoiResult cancels this timer when any
                // result comes.
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        sendTimeOutMsg(s.toString());
                    }
                }, TIME_LIMIT);

                if (s.length() <= 0) {
                    mLoadlingLinearLayout.setVisibility(View.GONE);
                    if (list.size() > 0) {
                        list.clear();
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // A search starts at once on every edit, so typing "ab" issues searches for
                    // "a" and then "ab"; the loading area replaces both list and history
                    // meanwhile.
                    cityOption.keyword(s.toString());
                    mPoiSearch.searchInCity(cityOption);
                    lvResult.setVisibility(View.GONE);
                    mLoadlingLinearLayout.setVisibility(View.VISIBLE);
                    mLoadlingProgressBar.setVisibility(View.VISIBLE);
                    mLoadingTextView.setText(R.string.app_searching);
                    layHistory.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
        // Runs with the text about to be replaced, so it also fires when onReceiveLocation
        // overwrites the placeholder, stopping the single-fix client after delivery, and when the
        // user starts editing "我的位置".
        if (s.toString().trim().equals(locatoning)
                || s.toString().trim().equals("我的位置")) {
            // 修改定位文字时停止定位
            if (client != null) {
                client.stop();
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * The loading area doubles as the not-found notice: spinner hidden, the
     * app_transfer_loading_none text shown, results list hidden.
     */
    private void showEmpty() {
        mLoadlingLinearLayout.setVisibility(View.VISIBLE);
        mLoadlingProgressBar.setVisibility(View.GONE);
        mLoadingTextView.setVisibility(View.VISIBLE);
        lvResult.setVisibility(View.GONE);
        mLoadingTextView.setText(getString(R.string.app_transfer_loading_none));
    }

    /**
     * Keyword handed from the timer thread to myHandler and reused for each repeated search.
     */
    private String mInputString;

    /**
     * Runs on the Timer thread; it only stores the keyword and posts a message, so the search and
     * view changes happen in myHandler on the handler's thread.
     */
    private void sendTimeOutMsg(String inputString) {
        Message timeOutMsg = new Message();
        timeOutMsg.what = TIME_OUT;
        mInputString = inputString;
        myHandler.sendMessage(timeOutMsg);
    }

    /**
     * A Handler made with the no-argument constructor is bound to the looper of the thread that
     * creates the fragment.
     */
    final Handler myHandler = new Handler() {
        // 覆写这个方法，接收并且处理消息
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case TIME_OUT:
                // Cancels the timer that fired, then searches the same keyword again and schedules
                // the next timeout, so the search repeats every TIME_LIMIT ms until a result, a
                // location fix or a new edit cancels the timer.
                timer.cancel();
                try {
                    cityOption.keyword(mInputString);
                    mPoiSearch.searchInCity(cityOption);
                    // The waiting notice replaces the loading text unless that text already
                    // reports app_loading_fail.
                    if (!mLoadingTextView.getText().toString()
                            .equals(getString(R.string.app_loading_fail))) {
                        mLoadingTextView.setText(R.string.networkWaitting);
                    }
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            sendTimeOutMsg(mInputString);
                        }
                    }, TIME_LIMIT);
                } catch (Exception e) {
                }
                break;
            }
        }
    };

    /**
     * Called with the role the chooser was built for ("start" or "end"), the picked name and its
     * coordinates; the popup is closed first in both cases.
     */
    @Override
    public void runCallBack(String type, String name, LatLng latLng) {

        mMenuPopupWindow.dismiss();

        if (type.equals("start")) {
            // The start search's rows are dropped before a possible end search fills mMenuListData
            // anew.
            mMenuListData = null;
            String end = etEnd.getText().toString().trim();
            // If the end still lacks coordinates the end chooser starts now; it shows its popup
            // only after at least one poll, so the start field below is filled first.
            if (endLatLng == null && !StringUtils.isEmpty(end)) {
                showEndChooseDialog(end);
            }

            // The tag keeps the chosen start name; the "end" branch restores etStart from it, and
            // onGetPoiResult compares it with lastStartKeyWords.
            etStart.setTag(name);
            isGettingPosition = true;
            etStart.setText(name);
            startLatLng = latLng;

            // With the end already resolved the route opens straight away; launches from here skip
            // the history write that submit does.
            if (endLatLng != null) {
                Intent intent = new Intent(getActivity(),
                        RoutePlanActivity.class);
                intent.putExtra("st", etStart.getText().toString().trim());
                intent.putExtra("end", etEnd.getText().toString().trim());
                intent.putExtra("startLongitude", startLatLng.longitude);
                intent.putExtra("startLatitude", startLatLng.latitude);
                intent.putExtra("endLongitude", endLatLng.longitude);
                intent.putExtra("endLatitude", endLatLng.latitude);
                startActivity(intent);
            }
        }

        if (type.equals("end")) {
            isGettingPosition = true;
            etEnd.setText(name);
            endLatLng = latLng;

            // A tag left by the start choice means the start was picked in its chooser; etStart is
            // rewritten from it and the tag cleared so it is used only once.
            if (etStart.getTag() != null) {
                isGettingPosition = true;
                etStart.setText(etStart.getTag().toString());
                // 设置为空重新赋值
                etStart.setTag(null);

                Intent intent = new Intent(getActivity(),
                        RoutePlanActivity.class);
                intent.putExtra("st", etStart.getText().toString().trim());
                intent.putExtra("end", etEnd.getText().toString().trim());
                intent.putExtra("startLongitude", startLatLng.longitude);
                intent.putExtra("startLatitude", startLatLng.latitude);
                intent.putExtra("endLongitude", endLatLng.longitude);
                intent.putExtra("endLatitude", endLatLng.latitude);
                startActivity(intent);
            } else {
                // Otherwise the route opens only if the start already has coordinates.
                if (startLatLng != null) {
                    Intent intent = new Intent(getActivity(),
                            RoutePlanActivity.class);
                    intent.putExtra("st", etStart.getText().toString().trim());
                    intent.putExtra("end", etEnd.getText().toString().trim());
                    intent.putExtra("startLongitude", startLatLng.longitude);
                    intent.putExtra("startLatitude", startLatLng.latitude);
                    intent.putExtra("endLongitude", endLatLng.longitude);
                    intent.putExtra("endLatitude", endLatLng.latitude);
                    startActivity(intent);
                }
            }

        }
        // Whatever the role, the loading area ends hidden.
        mLoadlingLinearLayout.setVisibility(View.GONE);
    }
}
