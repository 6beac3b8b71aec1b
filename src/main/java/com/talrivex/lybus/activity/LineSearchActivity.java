/*
 * Searches bus lines in a fixed city as the user types and lists the matches; tapping one saves it
 * to a JSON history in shared preferences and opens BusLineStationActivity. Each edit sends a
 * Baidu POI city search and arms a 5-second Timer. If no result arrives first, the timer posts
 * TIME_OUT to myHandler, which searches again and re-arms itself, so retries repeat until
 * onGetPoiResult cancels the timer. The isClean flag, set by the clear button, makes results that
 * arrive after a clear be ignored.
 */
package com.talrivex.lybus.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.util.Pair;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.trinea.android.common.util.StringUtils;

import com.baidu.mapapi.search.busline.BusLineResult;
import com.baidu.mapapi.search.busline.OnGetBusLineSearchResultListener;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.talrivex.lybus.R;
import com.talrivex.lybus.adapter.LineSearchAdapter;
import com.talrivex.lybus.common.MyHelper;
import com.talrivex.lybus.config.AppConfig;
import com.talrivex.lybus.model.SimpleModel;
import com.talrivex.lybus.utils.SharedPreferenceHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 线路查询页面
 */
public class LineSearchActivity extends BaseActivity implements
		View.OnClickListener, OnGetPoiSearchResultListener,
		OnGetBusLineSearchResultListener {
	// 定义搜索相关成员
	private PoiSearch mSearch = null;
	// 定义列表对象
	private List<SimpleModel> list = null;
	// 输入框，清除按钮，列表对象
	private EditText etSearch = null;
	private ImageButton ibtnClear = null;
	private ListView lvStationList = null;
	// 记录点击的标志
	private boolean isClean = false;
	private LineSearchAdapter adapter = null;

	private LinearLayout mLoadlingLinearLayout = null;
	private ProgressBar mLoadlingProgressBar = null;
	private TextView mLoadingTextView = null;

	private SharedPreferenceHelper mHelper = null;

	// 定义计时器
	private Timer timer = null;
	private final static int TIME_OUT = 0x0000;
	private final static int SUCCESS = 0x0001;
	/**
	 * Delay in milliseconds before an unanswered search is retried, both after an edit and after
	 * each retry.
	 */
	private final static int TIME_LIMIT = 5 * 1000;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置渲染视图
		setContentView(R.layout.activity_line_search);
		AppConfig.getInstance().addActivity(this);
		initView();
		initPoiSearch();
	}

	@Override
	protected void onDestroy() {
		if (timer != null) {
			timer.cancel();
		}
		// Drops any TIME_OUT already queued by the timer thread, so the handler cannot start a
		// search after mSearch is destroyed on the next line.
		myHandler.removeMessages(TIME_OUT);
		mSearch.destroy();
		super.onDestroy();
	}

	/**
	 * 初始化
	 */
	private void initView() {
		mHelper = new SharedPreferenceHelper(LineSearchActivity.this);
		// 状态控件初始化
		mLoadlingLinearLayout = (LinearLayout) findViewById(R.id.app_loading);
		mLoadlingProgressBar = (ProgressBar) findViewById(R.id.app_loading_pbar);
		mLoadingTextView = (TextView) findViewById(R.id.app_loading_tip);

		list = new ArrayList<SimpleModel>();
		etSearch = (EditText) findViewById(R.id.etSearch);
		ibtnClear = (ImageButton) findViewById(R.id.ibtnClear);
		lvStationList = (ListView) findViewById(R.id.lvStationList);
		lvStationList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						// Positions match list because the adapter is built on this same list
						// object.
						SimpleModel model = list.get(position);
						Intent intent = new Intent(LineSearchActivity.this,
								BusLineStationActivity.class);
						final String buslineName = model.name;
						final String address = model.Address;
						// History is a JSON array of {"name","address"} objects; a missing or
						// empty value starts a new array.
						String history = mHelper.getValue("history_line");
						try {
							JSONArray array = null;
							if (StringUtils.isEmpty(history)) {
								array = new JSONArray();
							} else {
								array = new JSONArray(history);
							}
							// Duplicates are matched by trimmed name only: with "1路" stored,
							// tapping " 1路" adds nothing, even if its address differs.
							boolean isExits = false;
							if (array.length() > 0) {
								for (int i = 0; i < array.length(); i++) {
									if (array.getJSONObject(i).getString("name")
											.trim().equals(buslineName.trim())) {
										isExits = true;
									}
								}
							}
							// New lines are appended at the end. If the stored text is not valid
							// JSON, the catch below leaves history unchanged and the tap still
							// proceeds.
							if (!isExits) {
								JSONObject jsonObject = new JSONObject();
								jsonObject.put("name", buslineName);
								jsonObject.put("address", address);
								array.put(jsonObject);
								mHelper.setValue("history_line",
										array.toString());
							}

						} catch (JSONException e) {
						}
						intent.putExtra("address", address);
						// An empty name opens nothing, but it may still have been recorded in the
						// history above.
						if (!StringUtils.isEmpty(buslineName)) {
							intent.putExtra("buslineName", buslineName);
							startActivity(intent);
						}
					}
				});
		ibtnClear.setOnClickListener(this);
		etSearch.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// 重置定时器
				if (timer != null) {
					timer.cancel();
				}
				// Every edit cancels the pending timeout and arms a new TIME_LIMIT (5 second) one,
				// so retries always follow the latest text. An emptied box searches nothing.
				timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						sendTimeOutMsg();
					}
				}, TIME_LIMIT);
				// 如果为空
				if (TextUtils.isEmpty(etSearch.getText().toString().trim())) {
					// Cancels the timer that was just armed, so an empty box gets no retries.
					timer.cancel();
					mLoadlingLinearLayout.setVisibility(View.GONE);
					ibtnClear.setVisibility(View.GONE);
					if (list.size() > 0) {
						list.clear();
						adapter.notifyDataSetChanged();
					}
				} else {
					// Typing again ends the ignore-results state left by a clear.
					isClean = false;
					// Asks for at most 15 POIs per page; the reply arrives later through
					// onGetPoiResult.
					mSearch.searchInCity((new PoiCitySearchOption()
							.pageCapacity(15).city("洛阳")).keyword(etSearch
							.getText().toString()));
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
		Message timeOutMsg = new Message();
		timeOutMsg.what = TIME_OUT;
		// Timer tasks run on a background thread; posting to myHandler moves the retry and its
		// view changes onto the main thread that built the activity and its handler.
		myHandler.sendMessage(timeOutMsg);
	}

	/**
	 * 初始化POI搜索模块
	 */
	private void initPoiSearch() {
		mSearch = PoiSearch.newInstance();
		mSearch.setOnGetPoiSearchResultListener(this);
	}

	@Override
	public void onGetPoiDetailResult(PoiDetailResult arg0) {
	}

	@Override
	public void onGetPoiResult(PoiResult result) {
		// Any reply, even a failed one, stops the retry cycle; timer is non-null here because
		// every search is preceded by arming it.
		timer.cancel();
		// While isClean is true neither branch touches the views, so a late reply after a clear
		// changes nothing.
		if (!isClean && (result == null || result.getAllPoi() == null
				|| result.error != SearchResult.ERRORNO.NO_ERROR)) {
			showEmpty();
			return;
		} else {
			if (!isClean) {
				list.clear();
				for (PoiInfo poi : result.getAllPoi()) {
					// Only bus-line POIs are kept; a reply with only other POI types leaves the
					// list empty and shows the empty message.
					if (poi.type == PoiInfo.POITYPE.BUS_LINE) {
						SimpleModel model = new SimpleModel();
						// Bus-line names have the form "name(address)": "1路(A-B)" gives name "1路"
						// and address "A-B". Without brackets the whole name is the line name.
						Pair<String, String> line = MyHelper.splitLineName(poi.name);
						model.Address = line.second;
						model.name = line.first;
						model.buslineId = poi.uid;
						list.add(model);
					}
				}
				if (list.size() > 0) {
					// The adapter is created on the first non-empty result and then reused, since
					// later results refill the same list.
					if (adapter == null) {
						adapter = new LineSearchAdapter(LineSearchActivity.this,
								list);
						lvStationList.setAdapter(adapter);
					} else {
						adapter.notifyDataSetChanged();
					}
					mLoadlingLinearLayout.setVisibility(View.GONE);
					lvStationList.setVisibility(View.VISIBLE);
				} else {
					showEmpty();
				}
			}
		}
	}

	@Override
	public void onGetBusLineResult(BusLineResult busLineResult) {
	}

	/**
	 * Keeps the loading panel visible but hides the spinner, so its text serves as the no-result
	 * message.
	 */
	private void showEmpty() {
		mLoadlingLinearLayout.setVisibility(View.VISIBLE);
		mLoadlingProgressBar.setVisibility(View.GONE);
		mLoadingTextView.setVisibility(View.VISIBLE);
		lvStationList.setVisibility(View.GONE);
		mLoadingTextView.setText(getString(R.string.app_line_loading_none));
	}

	private void showFail() {
		mLoadlingProgressBar.setVisibility(View.INVISIBLE);
		mLoadingTextView.setText(R.string.app_loading_fail);
		lvStationList.setAdapter(null);
		lvStationList.setVisibility(View.INVISIBLE);
	}

	/**
	 * Handles only TIME_OUT; it resends the search for the current text and re-arms the timer, so
	 * retries continue every TIME_LIMIT until a reply cancels it.
	 */
	final Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TIME_OUT:
				timer.cancel();
				try {
					mSearch.searchInCity((new PoiCitySearchOption()).city("洛阳")
							.keyword(etSearch.getText().toString()));
					// Switches the label to the waiting text unless the failure text is already
					// shown.
					if (!mLoadingTextView.getText().toString()
							.equals(getString(R.string.app_loading_fail))) {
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
			default:
				break;
			}
		}
	};

	/**
	 * 点击返回
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibtnClear:// 清除所有
			// The watcher runs synchronously here with empty text, cancelling the timer and hiding
			// the panel before isClean is set.
			etSearch.setText("");
			list.clear();
			// Set after the text is cleared, so replies still in flight are ignored until the user
			// types again.
			isClean = true;
			mLoadlingLinearLayout.setVisibility(View.GONE);
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			break;
		default:
			break;
		}
	}
}
