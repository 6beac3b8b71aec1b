/*
 * Searches bus stations in one fixed city as the user types. Each text change starts a Baidu POI
 * city search and restarts a 5-second timer; if the timer expires, myHandler reissues the search
 * on the main thread until onGetPoiResult cancels the timer. onGetPoiResult filters the results
 * into list, which backs a SimpleAdapter created on the first non-empty result. Tapping a row
 * appends that station to a JSON history in shared preferences and opens BusLineListActivity with
 * the station's fields. The clear button sets isClean, so a successful result that arrives
 * afterwards is dropped until the next non-empty edit resets the flag.
 */
package com.talrivex.lybus.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.trinea.android.common.util.StringUtils;

import com.baidu.mapapi.search.busline.BusLineResult;
import com.baidu.mapapi.search.busline.BusLineSearch;
import com.baidu.mapapi.search.busline.OnGetBusLineSearchResultListener;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.talrivex.lybus.R;
import com.talrivex.lybus.config.AppConfig;
import com.talrivex.lybus.utils.SharedPreferenceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StationSearchActivity extends BaseActivity implements View.OnClickListener, OnGetPoiSearchResultListener,
		OnGetBusLineSearchResultListener {

	/**
	 * 百度地图POI检索
	 */
	private PoiSearch mSearch = null;
	/**
	 * 百度地图公交线路检索
	 */
	private BusLineSearch mBuslineSearch = null;

	/**
	 * 检索输入框
	 */
	private EditText etSearch;
	
	/**
	 * 清空搜索文本框
	 */
	private ImageButton ibtnClear;
	
	/**
	 * 搜索结果listview
	 */
	private ListView lvStationList;
	/**
	 * 数据源list
	 */
	private List<Map<String, Object>> list = null;
	/**
	 * listview adapter
	 */
	private SimpleAdapter adapter;
	/**
	 * 上次搜索的关键字
	 */
	private String lastSearchKeyWords = "";
	/**
	 * 是否清空了搜索文本框
	 */
	private boolean isClean;
	/**
	 * 保存历史查询的工具类
	 */
	private SharedPreferenceHelper mHelper;
	/**
	 * 加载提示Layout
	 */
	private LinearLayout mLoadlingLinearLayout;
	/**
	 * 加载的圈圈
	 */
	private ProgressBar mLoadlingProgressBar;
	/**
	 * 加载中文字提示
	 */
	private TextView mLoadingTextView;

	/**
	 * 计时器监听时间戳
	 */
	private Timer timer;

	/**
	 * 时间戳超时时间(毫秒)
	 */
	private static final int TIME_LIMIT = 5000;
	/**
	 * 定时器超时输出
	 */
	private static final int TIME_OUT = 0;
	/**
	 * 搜索成功
	 */
	private static final int SUCCESS = 1;

	@SuppressLint({ "NewApi", "NewApi" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_station_search);
		AppConfig.getInstance().addActivity(this);
		// initView needs the layout inflated by setContentView. mSearch is created after it, in
		// initPoiSearch, and the text watcher only calls mSearch once the text changes.
		initView();
		initPoiSearch();
	}

	@Override
	protected void onDestroy() {
		// Both searches are created in onCreate, so they are non-null here. They are released
		// before super.onDestroy(), after the pending timeout.
		if (timer != null) {
			timer.cancel();
		}
		// A timer that fired just before cancel may already have queued a TIME_OUT message;
		// removing it keeps handleMessage from searching with a destroyed mSearch.
		myHandler.removeMessages(TIME_OUT);
		mSearch.destroy();
		mBuslineSearch.destroy();
		super.onDestroy();
	}

	/**
	 * 初始化控件,控件监听事件,adapter
	 */
	private void initView() {
		mHelper = new SharedPreferenceHelper(this);

		mLoadlingLinearLayout = (LinearLayout) findViewById(R.id.app_loading);
		mLoadlingProgressBar = (ProgressBar) findViewById(R.id.app_loading_pbar);
		mLoadingTextView = (TextView) findViewById(R.id.app_loading_tip);


		list = new ArrayList<>();
		etSearch = (EditText) findViewById(R.id.etSearch);

		ibtnClear = (ImageButton) findViewById(R.id.ibtnClear);
		ibtnClear.setOnClickListener(this);

		lvStationList = (ListView) findViewById(R.id.lvStationList);
		lvStationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The row is the HashMap built in onGetPoiResult. There latitude and longitude are
				// doubles and type is a POITYPE, so toString turns them into strings for the
				// history entry and the intent extras.
				HashMap<String, Object> map = (HashMap<String, Object>) adapterView.getItemAtPosition(position);
				String name = map.get("name").toString();
				String info = map.get("info").toString();
				String latitude = map.get("latitude").toString();
				String longitude = map.get("longitude").toString();
				String type = map.get("type").toString();
				// 历史搜索
				String history_json = mHelper.getValue("history_station");
				try {
					JSONArray historyArray;
					if (StringUtils.isEmpty(history_json)) {
						historyArray = new JSONArray();
					} else {
						historyArray = new JSONArray(history_json);
					}

					// A station whose trimmed name matches any stored entry is not added again,
					// even if its address or coordinates differ. New entries are appended, so the
					// array keeps the order in which stations were first tapped.
					boolean isExits = false;
					if (historyArray.length() > 0) {
						for (int i = 0; i < historyArray.length(); i++) {
							JSONObject jsonObject = historyArray.getJSONObject(i);
							if (jsonObject.getString("name").trim().equals(name.trim())) {
								isExits = true;
							}
						}
					}

					if (!isExits) {
						JSONObject object = new JSONObject();
						object.put("Address", info);
						object.put("name", name);
						object.put("longitude", longitude);
						object.put("latitude", latitude);
						object.put("type", type);

						historyArray.put(object);
						mHelper.setValue("history_station", historyArray.toString());
					}
				} catch (JSONException e) {
				}
				// The bus line screen opens even when the stored history fails to parse, because
				// the JSONException is caught and ignored.
				Intent intent = new Intent(StationSearchActivity.this, BusLineListActivity.class);
				intent.putExtra("stationName", name);
				intent.putExtra("stationAddress", info);
				intent.putExtra("longitude", longitude);
				intent.putExtra("latitude", latitude);
				intent.putExtra("type", type);
				startActivity(intent);
			}
		});

		etSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each edit cancels the previous timer and arms a new one, so the 5000 ms timeout
				// counts from the latest keystroke. The timer is armed even when the text has just
				// become empty.
				if (timer != null) {
					timer.cancel();
				}
				timer = new Timer();
				timer.schedule(new TimerTask() {

					@Override
					public void run() {
						sendTimeOutMsg();
					}
				}, TIME_LIMIT);

				// Whitespace-only text counts as empty. list only gains entries in onGetPoiResult,
				// which creates adapter in the same pass, so adapter is non-null whenever list is
				// non-empty here.
				if (TextUtils.isEmpty(etSearch.getText().toString().trim())) {
					mLoadlingLinearLayout.setVisibility(View.GONE);
					ibtnClear.setVisibility(View.GONE);
					if (list.size() > 0) {
						list.clear();
						adapter.notifyDataSetChanged();
					}
				} else {
					isClean = false;
					// Up to 15 results per page are requested. The keyword is the untrimmed text,
					// while lastSearchKeyWords is stored trimmed.
					mSearch.searchInCity(new PoiCitySearchOption().city("洛阳").pageCapacity(15)
							.keyword(etSearch.getText().toString()));

					lvStationList.setVisibility(View.GONE);
					mLoadlingLinearLayout.setVisibility(View.VISIBLE);
					mLoadlingProgressBar.setVisibility(View.VISIBLE);
					mLoadingTextView.setText(R.string.app_searching);
					ibtnClear.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * 发送超时消息
	 */
	private void sendTimeOutMsg() {
		// The TimerTask runs on the Timer's background thread, so the timeout is posted through
		// myHandler to reach the main thread, where views and the search are touched.
		Message timeOutMsg = new Message();
		timeOutMsg.what = TIME_OUT;
		myHandler.sendMessage(timeOutMsg);
	}

	/**
	 * 计时器超时处理程序
	 */
	final Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TIME_OUT:
				// On timeout the search is reissued without the page capacity. The tip switches to
				// the network-waiting text unless the failure text is already showing. A fresh
				// timer is then armed, so retries repeat every 5 s until onGetPoiResult cancels
				// it.
				timer.cancel();
				/** 定时器超时处理 */
				try {
					mSearch.searchInCity(new PoiCitySearchOption().city("洛阳").keyword(etSearch.getText().toString()));
					if (!mLoadingTextView.getText().toString().equals(getString(R.string.app_loading_fail))) {
						mLoadingTextView.setText(R.string.networkWaitting);
					}
					timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							sendTimeOutMsg();
						}
					}, TIME_LIMIT);
				} catch (Exception e) {
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * 初始化百度POI查询和公交查询
	 */
	private void initPoiSearch() {
		// Both searches report back to this activity through the listener interfaces it
		// implements, and both are released in onDestroy.
		mSearch = PoiSearch.newInstance();
		mSearch.setOnGetPoiSearchResultListener(this);
		mBuslineSearch = BusLineSearch.newInstance();
		mBuslineSearch.setOnGetBusLineSearchResultListener(this);
	}

	@Override
	public void onGetPoiDetailResult(PoiDetailResult result) {
	}

	@Override
	public void onGetPoiResult(PoiResult result) {
		// Any callback, success or failure, cancels the timer and so ends the timeout retry loop.
		timer.cancel();
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR || result.getAllPoi() == null) {
			// 检索失败时,若当前输入(非空)是上次关键字的前缀,则用上次的关键字重新检索
			if (!StringUtils.isEmpty(lastSearchKeyWords) && !StringUtils.isEmpty(etSearch.getText().toString().trim())
					&& lastSearchKeyWords.startsWith(etSearch.getText().toString().trim())) {
				// Example: a search for "abcd" has succeeded and the user deletes back to "abc".
				// If the "abc" search fails, "abcd".startsWith("abc") holds, so "abcd" is searched
				// again and its stations return instead of the empty view.
				mSearch.searchInCity(new PoiCitySearchOption().city("洛阳").keyword(lastSearchKeyWords));
			} else {
				showEmpty();
			}
			return;
		}
		// A successful result that arrives after the clear button was pressed is discarded.
		// Failures above are not affected by this flag.
		if (isClean) {
			return;
		}
		// The trimmed current text is recorded, not the keyword the result answered. After the
		// retry above succeeds, the stored keyword therefore becomes the shorter "abc".
		lastSearchKeyWords = etSearch.getText().toString().trim();
		list.clear();
		boolean hasStation = false;
		for (PoiInfo poi : result.getAllPoi()) {
			// The first pass keeps stations, lines and points whose address contains one to four
			// digits followed by 路; an address holding "18路" matches, and one with no digit before
			// 路 does not. Only when nothing matches does the second pass take every bus station or
			// point, whatever its address, leaving bus lines out.
			if ((poi.type == PoiInfo.POITYPE.BUS_STATION || poi.type == PoiInfo.POITYPE.BUS_LINE || poi.type == PoiInfo.POITYPE.POINT)
					&& poi.address.matches(".*\\d{1,4}路.*")) {
				HashMap<String, Object> hashMap = new HashMap<>();
				hashMap.put("name", poi.name);
				hashMap.put("info", poi.address);
				hashMap.put("latitude", poi.location.latitude);
				hashMap.put("longitude", poi.location.longitude);
				hashMap.put("type", poi.type);
				list.add(hashMap);
				hasStation = true;
			}
		}
		if (!hasStation) {
			for (PoiInfo poi : result.getAllPoi()) {
				if ((poi.type == PoiInfo.POITYPE.BUS_STATION || poi.type == PoiInfo.POITYPE.POINT)) {
					HashMap<String, Object> hashMap = new HashMap<>();
					hashMap.put("name", poi.name);
					hashMap.put("info", poi.address);
					hashMap.put("latitude", poi.location.latitude);
					hashMap.put("longitude", poi.location.longitude);
					hashMap.put("type", poi.type);
					list.add(hashMap);
				}
			}
		}

		if (list.size() > 0) {
			// The adapter is bound once to the shared list. Later results only notify it, because
			// list is cleared and refilled in place rather than replaced.
			if (adapter == null) {
				adapter = new SimpleAdapter(this, list, R.layout.search_list_item, new String[] { "name", "info" },
						new int[] { R.id.text1, R.id.text2 });
				lvStationList.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}
			mLoadlingLinearLayout.setVisibility(View.GONE);
			lvStationList.setVisibility(View.VISIBLE);
			return;
		} else {
			showEmpty();
			return;
		}
	}

	/**
	 * Reuses the loading layout with the spinner hidden to show the no-station text, and hides the
	 * list.
	 */
	private void showEmpty() {
		mLoadlingLinearLayout.setVisibility(View.VISIBLE);
		mLoadlingProgressBar.setVisibility(View.GONE);
		mLoadingTextView.setVisibility(View.VISIBLE);
		lvStationList.setVisibility(View.GONE);
		mLoadingTextView.setText(getString(R.string.app_station_loading_none));
	}

	/**
	 * Shows the failure text, which handleMessage checks so that it does not overwrite it, and
	 * unbinds the list from its adapter.
	 */
	private void showFail() {
		mLoadlingProgressBar.setVisibility(View.INVISIBLE);
		mLoadingTextView.setText(R.string.app_loading_fail);

		lvStationList.setAdapter(null);
		lvStationList.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.ibtnClear) {
			// setText("") fires afterTextChanged with empty text before isClean is set here; the
			// flag then discards a search that is still in flight.
			etSearch.setText("");
			list.clear();
			isClean = true;
			mLoadlingLinearLayout.setVisibility(View.GONE);
			if(adapter!=null) {
				adapter.notifyDataSetChanged();	
			}
		}
	}

	@Override
	public void onGetBusLineResult(BusLineResult result) {
	}
}
