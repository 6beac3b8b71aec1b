/*
 * Lets the user find a bus stop by typing a name, then opens the line list for that stop. Each
 * text change runs a keyword search in the city and restarts a 5 s timer; through myHandler, the
 * timer repeats the search every 5 s until onGetPoiResult cancels it. onGetPoiResult filters the
 * hits into list, which adapter shows in lvStationList. Tapping a row stores its map as the tag of
 * etSearch, and submit needs that tag before it saves the stop to the "history_station" preference
 * and starts BusLineListActivity. onResume rebuilds the history list from that same JSON
 * preference.
 */
package com.talrivex.lybus.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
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
import com.talrivex.lybus.activity.BusLineListActivity;
import com.talrivex.lybus.adapter.SearchHistoryAdapter;
import com.talrivex.lybus.common.MyHelper;
import com.talrivex.lybus.config.AppConfig;
import com.talrivex.lybus.model.SimpleModel;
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

/**
 * Implements both search listeners itself: initPoiSearch registers this fragment with the two
 * search objects, so their replies arrive in onGetPoiResult and in the two empty callbacks.
 */
public class StationPage extends Fragment implements View.OnClickListener,
		OnGetPoiSearchResultListener, OnGetBusLineSearchResultListener {
	private Button btn_search;
	private EditText etSearch;

	private ListView lvHistory;
	private ImageButton ibtnClear;
	private ListView lvStationList;
	private LinearLayout layHistory;
	/**
	 * Set by the clear button and reset by each new search. While it is true, onGetPoiResult drops
	 * successful replies, so a reply to a search started before clearing does not refill the list.
	 */
	private boolean isClean;
	private TextView tvHistoryHintStation;
	private SearchHistoryAdapter historyAdapter;
	/**
	 * History rows parsed in onResume, plus a final row named 清除常用站点 that clears everything;
	 * lvHistory positions index straight into this list.
	 */
	private List<SimpleModel> models;
	private SharedPreferenceHelper mHelper;
	// 声明自定义进度条组件
	private LinearLayout mLoadlingLinearLayout;
	private ProgressBar mLoadlingProgressBar;
	private TextView mLoadingTextView;
	/**
	 * 延迟时间
	 */
	private int delay = 1000;
	private Timer timer;
	/**
	 * The what code of the message the timer thread posts to myHandler.
	 */
	private static final int TIME_OUT = 0;// 请求超时
	/**
	 * Milliseconds to wait for a reply before myHandler repeats the search.
	 */
	private static final int TIME_LIMIT = 5 * 1000;// 请求时限

	/** 诗提供地名,地址信息类似,检索的poi 城市的兴趣点 */
	private PoiSearch mSearch = null;
	/** 获得公交线路检索结果数据 */
	private BusLineSearch mBuslineSearch = null;

	/**
	 * The text watcher added in initView calls mSearch, which initPoiSearch creates right after
	 * it, before the view is returned.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_station, container,
				false);
		initView(view);
		initPoiSearch();
		return view;
	}

	/**
	 * Releases the two search objects made in onCreateView, the pending timeout and the adapter
	 * of the old result list; a new view makes new ones.
	 */
	@Override
	public void onDestroyView() {
		if (timer != null)
			timer.cancel();
		// A TIME_OUT already queued would otherwise run the handler after the view is gone, which
		// would start a new search and a new timer.
		myHandler.removeMessages(TIME_OUT);
		adapter = null;
		mSearch.destroy();
		mBuslineSearch.destroy();
		super.onDestroyView();
	}

	/**
	 * list is created here empty and is the same object the adapter later wraps, so clearing it
	 * and calling notifyDataSetChanged empties the shown list.
	 */
	private void initView(View view) {
		mHelper = new SharedPreferenceHelper(getActivity());
		layHistory = (LinearLayout) view.findViewById(R.id.layHistory);
		// 初始化加载进度条组件
		mLoadlingLinearLayout = (LinearLayout) view.findViewById(R.id.app_loading);
		mLoadlingProgressBar = (ProgressBar) view.findViewById(R.id.app_loading_pbar);
		mLoadingTextView = (TextView) view.findViewById(R.id.app_loading_tip);
		mLoadlingLinearLayout.setVisibility(View.GONE);
		btn_search = (Button) view.findViewById(R.id.btn_search);
		btn_search.setOnClickListener(this);
		tvHistoryHintStation = (TextView) view
				.findViewById(R.id.tvHistoryHintStation);
		etSearch = (EditText) view.findViewById(R.id.etSearch);
		lvHistory = (ListView) view.findViewById(R.id.lvHistory);
		etSearch.setOnClickListener(this);
		list = new ArrayList<Map<String,Object>>();
		ibtnClear = (ImageButton) view.findViewById(R.id.ibtnClear);
		ibtnClear.setOnClickListener(this);
		lvStationList = (ListView) view.findViewById(R.id.lvStationList);
		lvStationList.setOnScrollListener(new MyHelper.ScrollCloseKeyBoard(
				getActivity().getApplicationContext(), etSearch, null));
		lvStationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> lvData = (HashMap<String, Object>) parent
						.getItemAtPosition(position);
				// Rows are maps built in onGetPoiResult with the keys name, info, type, latitude
				// and longitude. The whole map becomes the tag that submit reads.
				String name = lvData.get("name").toString();
				etSearch.setText(name);
				etSearch.setTag(lvData);
				list.clear();
				adapter.notifyDataSetChanged();
				mLoadlingLinearLayout.setVisibility(View.GONE);
			}
		});
		etSearch.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Any delete key press drops the chosen row, so submit then asks for a row again.
				// Returning false still lets the EditText handle the key.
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
				// Text that no longer is the chosen row's name drops the choice.
				if (etSearch.getTag() != null
						&& !((Map<?, ?>) etSearch.getTag()).get("name").toString().equals(s.toString()))
					etSearch.setTag(null);
				// Each edit cancels the previous timeout, so only the newest search is retried.
				if (timer != null)
					timer.cancel();
				// Text made only of spaces counts as blank and ends the search state instead of
				// starting a search.
				if (TextUtils.isEmpty(etSearch.getText().toString().trim())) {
					mLoadlingLinearLayout.setVisibility(View.GONE);
					ibtnClear.setVisibility(View.GONE);
					if (list.size() > 0) {
						list.clear();
						adapter.notifyDataSetChanged();
					}
				} else {
					// Armed together with the search, so that if no reply comes within TIME_LIMIT
					// the handler repeats it.
					timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							// 1.1在Timer类中添加一个newMessage
							sendTimeOutMsg();
						}
					}, TIME_LIMIT);
					isClean = false;
					// 在指定城市内查询
					mSearch.searchInCity((new PoiCitySearchOption())
							.city("洛阳").pageCapacity(15)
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

	/**
	 * Bound to the looper of the thread that built the fragment, so the Timer thread posts here
	 * through sendTimeOutMsg instead of touching views. On TIME_OUT it repeats the search without
	 * the page capacity of 15 and arms a new 5 s timer, so retries go on until onGetPoiResult
	 * cancels the timer. If anything throws, no new timer is set and the retries stop.
	 */
	final Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TIME_OUT: // 处理超时的函数
				timer.cancel();
				try {
					// 在指定城市内查询
					mSearch.searchInCity((new PoiCitySearchOption())
							.city("洛阳").keyword(etSearch.getText().toString()));
					// A failure text already on screen is kept; otherwise the tip changes to the
					// waiting text.
					if (!mLoadingTextView.getText().toString()
							.equals(getString(R.string.app_loading_fail)))
						mLoadingTextView.setText(R.string.networkWaitting);
					timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							// 1.1在Timer类中添加一个newMessage
							sendTimeOutMsg();
						}
					}, TIME_LIMIT);
				} catch (Exception e) {

				}
				break;
			}
		};
	};

	/**
	 * Runs on the Timer thread and only hands the work to myHandler.
	 */
	private void sendTimeOutMsg() {
		Message m = new Message();
		m.what = TIME_OUT;
		myHandler.sendMessage(m);

	}

	/**
	 * Both objects are destroyed in onDestroyView, so a re-created view calls this again and gets
	 * new ones.
	 */
	private void initPoiSearch() {
		mSearch = PoiSearch.newInstance();
		mSearch.setOnGetPoiSearchResultListener(this);
		mBuslineSearch = BusLineSearch.newInstance();
		mBuslineSearch.setOnGetBusLineSearchResultListener(this);
	}

	/**
	 * The message is set only when the dialog is created. A second call while a dialog exists
	 * shows the old message, and a new message takes effect only after hideProgressDialog drops
	 * the dialog.
	 */
	public void showProgressDialog(String msg) {
		if (mPdDialog == null) {
			mPdDialog = new ProgressDialog(getActivity());
			mPdDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mPdDialog.setMessage(" " + msg);
		}
		mPdDialog.show();
	}

	private ProgressDialog mPdDialog;

	public void hideProgressDialog() {
		if (mPdDialog != null) {
			mPdDialog.dismiss();
			mPdDialog = null;
		}
	}

	/**
	 * Rebuilds the history on every resume, so a stop saved by submit before leaving appears on
	 * return.
	 */
	@Override
	public void onResume() {
		super.onResume();
		String sHistory = mHelper.getValue("history_station");
		models = new ArrayList<SimpleModel>();
		// Entries are read in order until one fails. An empty or malformed preference gives no
		// history, and a bad entry keeps the entries before it and drops the rest. getDouble also
		// accepts the coordinates that submit stores as strings.
		try {
			JSONArray jsonArray = new JSONArray(sHistory);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				SimpleModel model = new SimpleModel();
				model.name = jsonObject.getString("name");
				model.Address = jsonObject.getString("Address");
				model.startLongitude = jsonObject.getDouble("longitude");
				model.startLatitude = jsonObject.getDouble("latitude");
				model.bs = jsonObject.getString("type");
				models.add(model);
			}
		} catch (JSONException e) {
		}
		// The clear row is added only when real entries exist, so an empty history shows the hint
		// text instead.
		if (models.size() > 0) {
			SimpleModel model = new SimpleModel();
			model.name = "清除常用站点";
			models.add(model);
			historyAdapter = new SearchHistoryAdapter(getActivity(), models);
			lvHistory.setAdapter(historyAdapter);
			tvHistoryHintStation.setVisibility(View.GONE);
		} else {
			tvHistoryHintStation.setVisibility(View.VISIBLE);
		}

		lvHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				SimpleModel item = models.get(position);
				if (item.name.equals("清除常用站点")) {
					// Stores an empty string, which the next parse in onResume treats as no
					// history.
					mHelper.setValue("history_station", "");
					models.clear();
					historyAdapter.notifyDataSetChanged();
					tvHistoryHintStation.setVisibility(View.VISIBLE);
				} else {
					Intent intent = new Intent(getActivity(),
							BusLineListActivity.class);
					intent.putExtra("stationName", item.name);
					intent.putExtra("stationAddress", item.Address);
					// The coordinates go in as strings, the same form that submit puts in its
					// intent.
					intent.putExtra("longitude",
							item.startLongitude.toString());
					intent.putExtra("latitude",
							item.startLatitude.toString());
					intent.putExtra("type", item.bs);
					startActivity(intent);
				}
			}
		});
		// Leaves exactly one of the history layout and the result list visible, with the loading
		// area hidden. A result list still on screen is kept.
		if (lvStationList.getVisibility() == View.GONE) {
			layHistory.setVisibility(View.VISIBLE);
			mLoadlingLinearLayout.setVisibility(View.GONE);
		} else {
			layHistory.setVisibility(View.GONE);
			mLoadlingLinearLayout.setVisibility(View.GONE);
		}
		if (layHistory.getVisibility() == View.VISIBLE) {
			lvStationList.setVisibility(View.GONE);
			mLoadlingLinearLayout.setVisibility(View.GONE);
		}

	}

	/**
	 * Needs the tag set by a row tap, so typed text alone never submits.
	 */
	private void submit() {
		if (etSearch.getTag() == null) {
			AppConfig.getInstance().alert("请选择一条关键字用于查询");
		} else {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> lvData = (HashMap<String, Object>) etSearch
					.getTag();
			final String name = lvData.get("name").toString();
			final String info = lvData.get("info").toString();
			final String latitude = lvData.get("latitude").toString();
			final String Longitude = lvData.get("longitude").toString();
			final String type = lvData.get("type").toString();
			// 将数据保存到手机中
			// 首先取得数据，判重后添加，保存
			String sHistory = mHelper.getValue("history_station");
			try {
				JSONArray jsonArray;
				if (StringUtils.isEmpty(sHistory)) {
					jsonArray = new JSONArray();
				} else {
					jsonArray = new JSONArray(sHistory);
				}
				// 查询是否存在相同的历史记录
				boolean exist = false;
				// Duplicates are matched on the trimmed name. If " 中州路" is already stored, saving
				// "中州路" adds nothing, but the activity still opens. New stops go to the end, so
				// the history keeps the order in which stops were first saved.
				if (jsonArray.length() > 0) {
					for (int i = 0; i < jsonArray.length(); i++) {
						String nameStr = jsonArray.getJSONObject(i).getString(
								"name");
						if (nameStr.trim().equals(name.trim())) {
							exist = true;
						}
					}
				}
				if (!exist) {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("Address", info);
					jsonObject.put("name", name);
					jsonObject.put("longitude", Longitude);
					jsonObject.put("latitude", latitude);
					jsonObject.put("type", type);
					jsonArray.put(jsonObject);
					mHelper.setValue("history_station", jsonArray.toString());
				}

			} catch (JSONException e) {

			}
			// 进入公交列表
			Intent intent = new Intent(getActivity(), BusLineListActivity.class);
			intent.putExtra("stationName", name);
			intent.putExtra("stationAddress", info);
			intent.putExtra("longitude", Longitude);
			intent.putExtra("latitude", latitude);
			intent.putExtra("type", type);
			startActivity(intent);
		}
	}

	private List<Map<String, Object>> list = null;

	@Override
	public void onClick(View v) {
		// setText runs the text watcher, which cancels the timer and empties list for blank text.
		// isClean then makes any late successful reply be ignored.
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

	@Override
	public void onGetBusLineResult(BusLineResult arg0) {
	}

	@Override
	public void onGetPoiDetailResult(PoiDetailResult arg0) {
	}

	private SimpleAdapter adapter;
	private String lastSearchKeyWords = "";

	@Override
	public void onGetPoiResult(PoiResult result) {
		// Each reply cancels the timer first, so one answer, success or failure, ends the 5 s
		// retries.
		timer.cancel();
		if (result == null
				|| result.error != SearchResult.ERRORNO.NO_ERROR
				|| result.getAllPoi() == null) {
			// On failure, reuse the last keyword that gave results if it still begins with the
			// current text. Example: last "中州路", field now "中州", so "中州路".startsWith("中州") holds
			// and "中州路" is searched again, once: it is forgotten until a search succeeds.
			if (!StringUtils.isEmpty(lastSearchKeyWords)
					&& lastSearchKeyWords.startsWith(etSearch.getText()
							.toString().trim())) {
				// An empty field matches any kept keyword, because every string starts with the
				// empty string.
				String keyWords = lastSearchKeyWords;
				lastSearchKeyWords = "";
				mSearch.searchInCity((new PoiCitySearchOption()).city("洛阳")
						.keyword(keyWords));
			} else {
				showEmpty();
			}
			return;
		}
		// poi查询返回的poi信息页面
		if (!isClean) {
			// Stored before filtering, so a reply that passes neither filter still counts as the
			// last keyword that gave results.
			lastSearchKeyWords = etSearch.getText().toString().trim();
			list.clear();
			boolean bCriteria = false;
			// Example: an address "12路;35路" matches .*\d{1,4}路.* and the hit is kept, while an
			// address with no digit right before 路 is not.
			for (PoiInfo info : result.getAllPoi()) {
				// 只保留公交站、公交线路或点类型，且地址中含“数字+路”的结果
				if (((info.type == PoiInfo.POITYPE.BUS_STATION)
						|| (info.type == PoiInfo.POITYPE.BUS_LINE) || (info.type == PoiInfo.POITYPE.POINT))
						&& info.address.matches(".*\\d{1,4}路.*")) {
					Map<String, Object> m = new HashMap<String, Object>();
					m.put("name", info.name);
					m.put("info", info.address);
					m.put("type", info.type);
					m.put("latitude", info.location.latitude);
					m.put("longitude", info.location.longitude);
					list.add(m);
					bCriteria = true;
				}
			}
			// The looser pass runs only when the strict pass kept nothing, so rows from the two
			// passes are never mixed in one list.
			if (!bCriteria) {
				for (PoiInfo info : result.getAllPoi()) {
					// 无符合条件的结果时放宽条件：公交站或点类型，排除县、村镇及偃师市的地址
					if (((info.type == PoiInfo.POITYPE.BUS_STATION) || (info.type == PoiInfo.POITYPE.POINT))
							&& !(info.address.contains("洛阳市") && info.address
									.contains("县"))
							&& !(info.address.contains("镇委") && info.address
									.contains("村委"))
							&& !info.address.contains("偃师市")) {
						Map<String, Object> m = new HashMap<String, Object>();
						m.put("name", info.name);
						m.put("info", info.address);
						m.put("type", info.type);
						m.put("latitude", info.location.latitude);
						m.put("longitude", info.location.longitude);
						list.add(m);
					}
				}
			}
			if (list.size() > 0) {
				// The adapter wraps list itself, so later replies refill the same list and only
				// need a refresh. onDestroyView sets it to null, so a new view gets a new adapter
				// bound to its new list.
				if (adapter == null) {
					adapter = new SimpleAdapter(getActivity(), list,
							R.layout.search_list_item, new String[] { "name",
									"info" }, new int[] { R.id.text1,
									R.id.text2 });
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

	/**
	 * Reuses the loading area as an empty-result notice: the spinner and the result list are
	 * hidden and the tip text is shown.
	 */
	private void showEmpty() {
		mLoadlingLinearLayout.setVisibility(View.VISIBLE);
		mLoadlingProgressBar.setVisibility(View.GONE);
		mLoadingTextView.setVisibility(View.VISIBLE);
		lvStationList.setVisibility(View.GONE);
		mLoadingTextView.setText(getString(R.string.app_station_loading_none));
	}
}
