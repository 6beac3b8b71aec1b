/*
 * Lets the user type a bus line keyword, searches POIs in 洛阳 through the Baidu PoiSearch, and
 * lists only the bus-line results as suggestions. Each text change cancels the running timer,
 * starts a new search and arms a 5-second timer. If no result arrives in time, the timer posts
 * TIME_OUT to myHandler, which searches again and rearms itself until onGetPoiResult cancels it.
 * Picking a suggestion stores its SimpleModel as etSearch's tag; submit requires that tag, adds
 * the line to the JSON history under "history_line" and opens BusLineStationActivity. onResume
 * rebuilds the history list from that JSON, with a last row that clears it.
 */
package com.talrivex.lybus.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.util.Pair;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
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
import com.talrivex.lybus.activity.BusLineStationActivity;
import com.talrivex.lybus.adapter.LineSearchAdapter;
import com.talrivex.lybus.adapter.SearchHistoryAdapter;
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

public class LinePage extends Fragment implements View.OnClickListener,
		OnGetPoiSearchResultListener, OnGetBusLineSearchResultListener {

	private static final int SUCCESS = 1;
	/**
	 * The message code myHandler treats as a retry request.
	 */
	private static final int TIME_OUT = 0;
	/**
	 * Milliseconds a search may take before it is retried.
	 */
	private static final int TIME_LIMIT = 5000;
	/**
	 * 控件
	 */
	private EditText etSearch;
	private Button btn_search;// 查询
	private ImageButton ibtnClear;
	private ListView lvStationList,lvHistory;
	private LinearLayout layHistory;
	private LinearLayout mLoadlingLinearLayout;// 菊花加载
	private ProgressBar mLoadlingProgressBar;
	private TextView mLoadingTextView;
	private TextView tvHistoryHintLine;

	private PoiSearch mSearch = null;// 搜索模块
	private LineSearchAdapter adapter;
	private SearchHistoryAdapter historyAdapter;
	/**
	 * Cleared and refilled in place, so the adapter built on it keeps seeing the current
	 * suggestions.
	 */
	private List<SimpleModel> list = null;// 搜到的结果

	/**
	 * The pending timeout for the latest search; it is replaced on every keystroke and retry.
	 */
	private Timer timer;
	private SharedPreferenceHelper mHelper;// SharedPrefenced小助手

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_line, container, false);
		initView(view);
		initPoiSearch();
		return view;
	}

	/**
	 * History rows; when any exist, the last row is the clearing sentinel.
	 */
	private List<SimpleModel> models;

	@Override
	public void onResume() {
		super.onResume();

		// If parsing fails, the exception is swallowed and models keeps whatever entries were
		// added before the failure.
		String history = mHelper.getValue("history_line");
		models = new ArrayList<SimpleModel>();
		try {
			JSONArray jsonArray = new JSONArray(history);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				SimpleModel model = new SimpleModel();
				model.name = jsonObject.getString("name");
				model.Address = jsonObject.getString("address");
				models.add(model);
			}
		} catch (JSONException e) {
		}

		// The sentinel is appended only when history exists; the click handler recognises it by
		// this exact name.
		if (models.size() > 0) {
			SimpleModel model = new SimpleModel();
			model.name = "清除常用线路";
			models.add(model);
			historyAdapter = new SearchHistoryAdapter(getActivity(), models);
			lvHistory.setAdapter(historyAdapter);

			tvHistoryHintLine.setVisibility(View.GONE);
			layHistory.setVisibility(View.VISIBLE);
		} else {
			tvHistoryHintLine.setVisibility(View.VISIBLE);
		}

		lvHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes models directly, sentinel included.
				SimpleModel model = models.get(position);
				if (model.name.equals("清除常用线路")) {
					mHelper.setValue("history_line", "");
					models.clear();
					historyAdapter.notifyDataSetChanged();
					tvHistoryHintLine.setVisibility(View.VISIBLE);
				} else {

					 Intent intent = new Intent(getActivity(),
					 BusLineStationActivity.class);
					// The activity opens only for a non-empty line name.
					if (!StringUtils.isEmpty(model.name)) {
						intent.putExtra("buslineName", model.name);
						intent.putExtra("address", model.Address);
						startActivity(intent);
					}
				}
			}
		});

		// Hidden suggestions mean history shows; visible suggestions hide it.
		if (lvStationList.getVisibility() == View.GONE) {
			layHistory.setVisibility(View.VISIBLE);
			mLoadlingLinearLayout.setVisibility(View.GONE);
		} else {
			layHistory.setVisibility(View.GONE);
			mLoadlingLinearLayout.setVisibility(View.GONE);
		}

		// Whenever history ends up visible, suggestions and the loading area are hidden with it.
		if (layHistory.getVisibility() == View.VISIBLE) {
			lvStationList.setVisibility(View.GONE);
			mLoadlingLinearLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDestroyView() {
		// 释放搜索模块
		if (timer != null) {
			timer.cancel();
		}
		// Drops any queued retry, so handleMessage cannot call mSearch after it is destroyed.
		myHandler.removeMessages(TIME_OUT);
		// The next view has a new list, which a new adapter shows.
		adapter = null;
		mSearch.destroy();
		super.onDestroyView();
	}

	private void initView(View view) {
		mHelper = new SharedPreferenceHelper(getActivity());

		mLoadlingLinearLayout = (LinearLayout) view
				.findViewById(R.id.app_loading);
		mLoadlingProgressBar = (ProgressBar) view
				.findViewById(R.id.app_loading_pbar);
		mLoadingTextView = (TextView) view.findViewById(R.id.app_loading_tip);

		btn_search = (Button) view.findViewById(R.id.btn_search);
		btn_search.setOnClickListener(this);
		tvHistoryHintLine = (TextView) view.findViewById(R.id.tvHistoryHintLine);
		etSearch = (EditText) view.findViewById(R.id.etSearch);
		lvHistory = (ListView) view.findViewById(R.id.lvHistory);
		etSearch.setOnClickListener(this);
		layHistory = (LinearLayout) view.findViewById(R.id.layHistory);
		list = new ArrayList<SimpleModel>();
		ibtnClear = (ImageButton) view.findViewById(R.id.ibtnClear);
		lvStationList = (ListView) view.findViewById(R.id.lvStationList);
		lvStationList.setOnScrollListener(new MyHelper.ScrollCloseKeyBoard(
				getActivity().getApplicationContext(), etSearch, null));
		lvStationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// setText fires afterTextChanged first, starting a search for that name; the tag
				// is set afterwards, so the watcher cannot drop it.
				SimpleModel model = list.get(position);
				etSearch.setText(model.name);
				etSearch.setTag(model);
				list.clear();
				adapter.notifyDataSetChanged();
				mLoadlingLinearLayout.setVisibility(View.GONE);
			}
		});
		ibtnClear.setOnClickListener(this);
		etSearch.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Any delete key press drops the chosen suggestion, even before the text changes.
				if (keyCode == KeyEvent.KEYCODE_DEL) {
					etSearch.setTag(null);
				}

				return false;
			}
		});
		etSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Text that no longer is the chosen suggestion's name drops the choice.
				if (etSearch.getTag() != null && !((SimpleModel) etSearch.getTag()).name.equals(s.toString())) {
					etSearch.setTag(null);
				}
				// Cancelling before rearming leaves at most one pending timeout per search.
				if (timer != null) {
					timer.cancel();
				}
				// Blank text stops searching; list is only non-empty after onGetPoiResult has
				// created the adapter.
				if (TextUtils.isEmpty(etSearch.getText().toString().trim())) {
					mLoadlingLinearLayout.setVisibility(View.GONE);
					ibtnClear.setVisibility(View.GONE);
					if (list.size() > 0) {
						list.clear();
						adapter.notifyDataSetChanged();
					}

				} else {
					timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							sendTimeOutMsg();
						}
					}, TIME_LIMIT);
					// A new search re-enables showing results that an earlier clear suppressed.
					isClean = false;
					// Asks for 15 POIs per page, from which bus lines are filtered later.
					mSearch.searchInCity((new PoiCitySearchOption())
							.pageCapacity(15).city("洛阳")
							.keyword(etSearch.getText().toString()));

					lvStationList.setVisibility(View.GONE);
					mLoadlingLinearLayout.setVisibility(View.VISIBLE);
					mLoadlingProgressBar.setVisibility(View.VISIBLE);
					mLoadingTextView.setText(R.string.app_searching);
					ibtnClear.setVisibility(View.VISIBLE);
					layHistory.setVisibility(View.GONE);
				}
			}
		});
	}

	@SuppressLint("HandlerLeak")
	final Handler myHandler = new Handler() {
		// Timer threads post here, so the retry and the text updates run on the handler's thread;
		// the retry omits pageCapacity and uses the SDK default.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TIME_OUT:
				timer.cancel();
				try {
					mSearch.searchInCity(new PoiCitySearchOption()
							.city("洛阳")
							.keyword(etSearch.getText().toString()));
					// A shown load-failure message is kept rather than replaced by the waiting
					// text.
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

				break;
			}
		}
	};
	private boolean isClean;

	private void sendTimeOutMsg() {
		Message timeOutMsg = new Message();
		timeOutMsg.what = TIME_OUT;
		myHandler.sendMessage(timeOutMsg);
	}

	private void initPoiSearch() {
		mSearch = PoiSearch.newInstance();
		// 百度地图poi检索结果监听
		mSearch.setOnGetPoiSearchResultListener(this);
	}

	@Override
	public void onClick(View v) {
		// isClean makes onGetPoiResult ignore a reply to the search that was running; setText("")
		// also triggers the watcher's blank branch, which cancels the timer.
		if (v.getId() == R.id.ibtnClear) {
			etSearch.setText("");
			list.clear();
			etSearch.setTag(null);
			isClean = true;
			mLoadlingLinearLayout.setVisibility(View.GONE);
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}

		if (v.getId() == R.id.btn_search) {
			submit();
		}
	}

	private void submit() {
		// A null tag means no suggestion was picked, or the text changed after picking.
		if (etSearch.getTag() == null) {
			AppConfig.getInstance().alert("请选择一条关键字用于查询");
		} else {
			SimpleModel model = (SimpleModel) etSearch.getTag();

    		Intent intent = new Intent(getActivity(), BusLineStationActivity.class);
			String buslineName = model.name;
			String address = model.Address;
			String history = mHelper.getValue("history_line");
			try {
				JSONArray array;
				if (StringUtils.isEmpty(history)) {
					array = new JSONArray();
				} else {
					array = new JSONArray(history);
				}
				boolean isExits = false;

				// Duplicates match by trimmed name, so "3路 " equals "3路"; an existing entry keeps
				// its place.
				if (array.length() > 0) {
					for (int i = 0; i < array.length(); i++) {
						if (array.getJSONObject(i)
								.getString("name").trim()
								.equals(buslineName.trim())) {
							isExits = true;
						}
					}
				}

				if (!isExits) {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("name", buslineName);
					jsonObject.put("address", address);
					array.put(jsonObject);
					// History is written only for new names and before the activity starts.
					mHelper.setValue("history_line", array.toString());
				}
			} catch (JSONException e) {
			}

			// The activity is launched only when buslineName is non-empty.
			intent.putExtra("address", address);
			if (!StringUtils.isEmpty(buslineName)) {
				intent.putExtra("buslineName", buslineName);
				startActivity(intent);
			}

		}
	}

	@Override
	public void onGetBusLineResult(BusLineResult busLineResult) {

	}

	@Override
	public void onGetPoiDetailResult(PoiDetailResult poiDetailResult) {

	}

	@Override
	public void onGetPoiResult(PoiResult result) {
		// Stops the retry loop, whether the result succeeded or failed. After the clear button,
		// a late result is dropped, whether it succeeded or failed.
		timer.cancel();
		// A null result, missing POIs or any error code shows the empty state.
		if (!isClean && (result == null || result.getAllPoi() == null
				|| result.error != SearchResult.ERRORNO.NO_ERROR)) {
			showEmpty();
		} else if (!isClean) {

			list.clear();
			for (PoiInfo poi : result.getAllPoi()) {
				// Only BUS_LINE POIs become suggestions; if 15 results contain 2 lines, list holds
				// 2.
				if (poi.type == PoiInfo.POITYPE.BUS_LINE) {
					SimpleModel model = new SimpleModel();
					// 名称形如 "线路名(起点-终点)"，无括号时整体作为线路名
					Pair<String, String> line = MyHelper.splitLineName(poi.name);
					model.Address = line.second;
					model.name = line.first;
					// The uid is kept alongside the parsed name and address.
					model.buslineId = poi.uid;
					list.add(model);
				}
			}

			if (list.size() > 0) {
				// One adapter per view, created on the first non-empty result and notified
				// afterwards, since it holds the same list.
				if(adapter == null){
					adapter = new LineSearchAdapter(getActivity(), list);
					lvStationList.setAdapter(adapter);
				}else{
					adapter.notifyDataSetChanged();
				}
				mLoadlingLinearLayout.setVisibility(View.GONE);
				lvStationList.setVisibility(View.VISIBLE);

			} else {
				showEmpty();
			}

		}

	}

	/**
	 * Reuses the loading area as a message panel: the spinner is hidden and the no-line text is
	 * shown in its place.
	 */
	private void showEmpty() {
		mLoadlingLinearLayout.setVisibility(View.VISIBLE);
		mLoadlingProgressBar.setVisibility(View.GONE);
		mLoadingTextView.setVisibility(View.VISIBLE);
		lvStationList.setVisibility(View.GONE);
		mLoadingTextView.setText(getString(R.string.app_line_loading_none));
	}

}
