/*
 * Shows the stations of one bus line as a horizontal list and marks stations where a bus was last
 * reported. The line name arrives as an intent extra, and a POI search in a fixed city turns it
 * into a uid that feeds a bus line search. Each line search arms a five second timer; its message
 * makes the handler search again and re-arm, so retries repeat until a line result cancels the
 * timer or the activity is destroyed. On the first station result, a worker thread reads bus
 * position records from LocSession.commonDao, tags stations with plates and bus flags, then builds
 * the adapter on the UI thread. Two tabs flip the station order.
 */
package com.talrivex.lybus.activity;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.trinea.android.common.util.ListUtils;
import cn.trinea.android.common.util.StringUtils;
import cn.trinea.android.common.util.TimeUtils;

import com.baidu.mapapi.search.busline.BusLineResult;
import com.baidu.mapapi.search.busline.BusLineSearch;
import com.baidu.mapapi.search.busline.BusLineSearchOption;
import com.baidu.mapapi.search.busline.OnGetBusLineSearchResultListener;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.talrivex.lybus.R;
import com.talrivex.lybus.adapter.HorizontalListViewAdapter;
import com.talrivex.lybus.appwidget.HorizontalListView;
import com.talrivex.lybus.config.AppConfig;
import com.talrivex.lybus.config.LocSession;
import com.talrivex.lybus.model.DataBusHost;
import com.talrivex.lybus.model.DataBusline;
import com.talrivex.lybus.model.SimpleModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("SimpleDateFormat")
public class BusLineStationActivity extends BaseActivity implements
		OnGetBusLineSearchResultListener, OnGetPoiSearchResultListener, View.OnClickListener {
	private LinearLayout mLoadlingLinearLayout;
	private ProgressBar mLoadlingProgressBar;
	private TextView mLoadingTextView;
	private TextView tvWaitStation, tvNearStation;
	private HorizontalListView lvBusLineList;
	private TextView tvSummary, tvBusName, tvTab1, tvTab2;
	private View vTab1Line, vTab2Line;
	private ImageButton ibtnBack;
	/**
	 * Stations in the order currently shown. The adapter holds this same list object, and
	 * switchStartFinish replaces it with a reversed copy.
	 */
	private List<SimpleModel> list = null;
	private PoiSearch mSearch = null;
	private BusLineSearch mBusLineSearch = null;
	private String mBuslineId;
	private String mBusLineName;
	private String mAddress;
	private static final int TIME_OUT = 0;
	private static final int SUCCESS = 1;
	/**
	 * Timeout in milliseconds before a pending line search is issued again.
	 */
	private static final int TIME_LIMIT = 5000;
	private Timer timer;
	private long startTime;
	/**
	 * Latest record per bus, keyed by trimmed plate (cph). It is rebuilt on the worker thread
	 * whenever the adapter is first created.
	 */
	private HashMap<String, SimpleModel> busLocations;
	private List<SimpleModel> busOrderInfoList;
	private HorizontalListViewAdapter adapter;
	private	int clickStationIndex;
	private List<DataBusHost> busHosts;

	/**
	 * Runs on the main thread, so a timer thread reaches the search and the views only by posting
	 * TIME_OUT here.
	 */
	final Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case TIME_OUT:
				// Cancelling first leaves at most one timer alive, since a new one is created just
				// below.
				timer.cancel();
				try {
					mBusLineSearch
							.searchBusLine(new BusLineSearchOption().city("洛阳")
									.uid(mBuslineId));

					// A failure message already on screen is kept rather than replaced by the
					// waiting text.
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

	/**
	 * Called when the activity is first created.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_busline_detail);
		AppConfig.getInstance().addActivity(this);
		initView();
	}

	@Override
	protected void onDestroy() {
		// The timer and any queued TIME_OUT are both cleared, so no retry reaches a search object
		// that is destroyed below.
		if (timer != null) {
			timer.cancel();
		}
		myHandler.removeMessages(TIME_OUT);
		if (mBusLineSearch != null) {
			mBusLineSearch.destroy();
			mSearch.destroy();
		}
		super.onDestroy();
	}

	private void initView() {
		busOrderInfoList = new ArrayList<SimpleModel>();
		tvSummary = (TextView) findViewById(R.id.tvSummary);
		tvTab1 = (TextView) findViewById(R.id.tvTab1);
		tvTab2 = (TextView) findViewById(R.id.tvTab2);
		vTab1Line = findViewById(R.id.vTab1Line);
		vTab2Line = findViewById(R.id.vTab2Line);
		mLoadlingLinearLayout = (LinearLayout) this
				.findViewById(R.id.app_loading);
		mLoadlingProgressBar = (ProgressBar) this
				.findViewById(R.id.app_loading_pbar);
		mLoadingTextView = (TextView) this.findViewById(R.id.app_loading_tip);
		tvWaitStation = (TextView) findViewById(R.id.tvWaitStation);
		tvNearStation = (TextView) findViewById(R.id.tvNearStation);
		lvBusLineList = (HorizontalListView) findViewById(R.id.lvBusLineList);
		ibtnBack = (ImageButton) findViewById(R.id.ibtnBack);
		list = new ArrayList<SimpleModel>();
		tvBusName = (TextView) findViewById(R.id.tvBusName);
		// Without this extra no search is started and the loading view keeps its layout state.
		if (getIntent().hasExtra("buslineName")) {
			mBusLineName = getIntent().getStringExtra("buslineName");
			mAddress = getIntent().getStringExtra("address");
			// The displayed name always ends with "路"; initRemark later reads this displayed text
			// back.
			if (!mBusLineName.contains("路")) {
				tvBusName.setText(mBusLineName + "路");
			} else {
				tvBusName.setText(mBusLineName);
			}
			initSearch();
		}
		// An address such as "A-B" labels tab1 "A" and tab2 "B". With no dash, or no address, the
		// tabs keep their layout text.
		String addrS[] = mAddress == null ? new String[0] : mAddress.split("\\-");
		if(addrS.length>1){
			tvTab1.setText(addrS[0]);
			tvTab2.setText(addrS[1]);
		}
		ibtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				BusLineStationActivity.this.finish();
			}
		});
		  lvBusLineList.setOnItemClickListener(new AdapterView.OnItemClickListener()  
		    {  
		        @Override  
		        public void onItemClick(AdapterView<?> parent, View view,  
		                int position, long id)  
		        {  
		        	clickStationIndex=position;
		        }  
		    });  
		tvTab1.setOnClickListener(this);
		tvTab2.setOnClickListener(this);
		
		initRemark();
	}

	/**
	 * 获取线路信息
	 */
	private void initRemark() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Looks the line up by name plus "路". When the stored record has an empty xlh,
					// the data is refreshed with updateData(2) and fetched again under the
					// displayed name with true as the flag. Any exception is printed and ignored.
					DataBusline dataBusline = LocSession.commonDao.getLineInfo(mBusLineName.trim() + "路", false);
					if (StringUtils.isEmpty(dataBusline.xlh)) {
						LocSession.commonDao.updateData(2);
						LocSession.commonDao.getLineInfo(tvBusName.getText().toString().trim(), true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();

	}

	/**
	 * 初始化搜索
	 */
	private void initSearch() {
		// Both searches report back to this activity through the listener methods below. The POI
		// search runs first; the line search waits for its uid.
		mSearch = PoiSearch.newInstance();
		mBusLineSearch = BusLineSearch.newInstance();
		mBusLineSearch.setOnGetBusLineSearchResultListener(BusLineStationActivity.this);
		mSearch.setOnGetPoiSearchResultListener(BusLineStationActivity.this);
		mSearch.searchInCity(new PoiCitySearchOption().city("洛阳").keyword(
				mBusLineName));
		lvBusLineList.setVisibility(View.GONE);
		mLoadlingLinearLayout.setVisibility(View.VISIBLE);
		mLoadlingProgressBar.setVisibility(View.VISIBLE);
		mLoadingTextView.setText(R.string.app_searching);
	}

	/**
	 * 公交线路查询超时时发送消息
	 */
	private void sendTimeOutMsg() {
		Message timeOutMsg = new Message();
		timeOutMsg.what = TIME_OUT;
		myHandler.sendMessage(timeOutMsg);
	}

	@Override
	public void onGetBusLineResult(BusLineResult result) {
		// Any result, good or bad, stops the retry cycle.
		if (timer != null) {
			timer.cancel();
		}
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
			showEmpty();
			return;
		}
		List<BusLineResult.BusStation> busStations = result.getStations();
		int i = 0;
		list.clear();
		for (BusLineResult.BusStation busStation : busStations) {
			SimpleModel model = new SimpleModel();
			// Stations are numbered from "1" in the order the search returns them.
			model.index = ++i + "";
			model.name = busStation.getTitle();
			list.add(model);
		}
		if (list.size() > 0) {
			// Only the first successful result builds the adapter and reads bus records. Later
			// results refill the same list object and just redraw it.
			if(adapter==null){
				new Thread(new Runnable() {
					@Override
					public void run() {
						
						// With startTime at 0 the queried range runs from the epoch to the current time,
						// both formatted as yyyy/MM/dd HH:mm:ss.
						startTime = 0L;
						long endTime = System.currentTimeMillis();
						// The last argument is false when earlier records are already loaded, and
						// true when busHosts is null or empty.
						if (!ListUtils.isEmpty(busHosts)) {
							busHosts = LocSession.commonDao.getHost(mBusLineName.trim(),
									TimeUtils.getTime(startTime, new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")),
									TimeUtils.getTime(endTime, new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")), false);
						} else {
							busHosts = LocSession.commonDao.getHost(mBusLineName.trim(),
									TimeUtils.getTime(startTime, new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")),
									TimeUtils.getTime(endTime, new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")), true);
						}
						// For each station, the first record in busHosts whose trimmed station
						// name matches supplies the plate. Stations with no match keep cph unset.
						busLocations = new HashMap<String, SimpleModel>();
						for (SimpleModel listModel : list) {
							for (DataBusHost model : busHosts) {
								if (listModel.name.trim().equals(model.stationName.trim())) {
									listModel.cph = model.cph.trim();
									break;
								}
								
							}
						}
						for (int j = busHosts.size() - 1; j >= 0; j--) {
							DataBusHost model = busHosts.get(j);
							SimpleModel simpleModel=new SimpleModel();
							simpleModel.cph = model.cph;
							simpleModel.locationDatetime = model.time;
							simpleModel.bs = model.bs;
							simpleModel.xlh = model.xlh;
							simpleModel.name=model.stationName;
							// Keyed by trimmed cph. busHosts is newest first, so it is read from
							// the end and a bus keeps its latest record.
							busLocations.put(model.cph.trim(), simpleModel);
						}
						// A station gets hasBus and busOn only when the bus whose plate it carries
						// is latest at that same station. For example, station X tagged with plate
						// P1 is flagged if P1's latest record names X, and is not flagged if it
						// names Y. Untagged stations look up null and find no entry.
						for (int i = 0; i < list.size(); i++) {
							SimpleModel model = list.get(i);
							model.clickAble = true;
							if(busLocations.get(model.cph)!=null){
							String hasBusStation=busLocations.get(model.cph).name;
								if(!StringUtils.isEmpty(hasBusStation) &&
										model.name.trim().equals(hasBusStation.trim())){
									model.hasBus = true;
									model.busOn = true;
								}
							}
						}
						// The adapter and visibility changes are applied on the UI thread, after
						// all tagging is done on the worker.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								adapter = new HorizontalListViewAdapter(BusLineStationActivity.this, list);
								lvBusLineList.setAdapter(adapter);
								mLoadlingLinearLayout.setVisibility(View.GONE);
								lvBusLineList.setVisibility(View.VISIBLE);

							}
						});
					}
				}).start();
				
			}else {
				adapter.notifyDataSetChanged();
			}
		} else {
			showEmpty();
		}
	}

	/**
	 * 由poi搜索商户获得uid
	 */
	@Override
	public void onGetPoiResult(PoiResult result) {
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
			showEmpty();
		} else {
			// Only the first POI is used, and the line search starts only if it is a bus line.
			// Otherwise the no-line message is shown.
			List<PoiInfo> pois = result.getAllPoi();
			PoiInfo poi = ListUtils.isEmpty(pois) ? null : pois.get(0);
			if (poi == null || poi.type != PoiInfo.POITYPE.BUS_LINE) {
				showEmpty();
			} else {
				mBuslineId = poi.uid;
				// Clears a timer left by an earlier search, so that only one timeout is pending.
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
				// The timer is armed before the search is sent, so a reply that never arrives
				// still triggers the handler's retry.
				mBusLineSearch.searchBusLine(new BusLineSearchOption()
						.city("洛阳").uid(mBuslineId));
			}
		}
	}

	@Override
	public void onGetPoiDetailResult(PoiDetailResult arg0) {
	}

	/**
	 * Shown for an error, an empty station list, or a first POI that is not a bus line. The
	 * progress bar is hidden and the list removed, leaving only the no-line text.
	 */
	private void showEmpty() {
		mLoadlingLinearLayout.setVisibility(View.VISIBLE);
		mLoadlingProgressBar.setVisibility(View.GONE);
		mLoadingTextView.setVisibility(View.VISIBLE);
		lvBusLineList.setVisibility(View.GONE);
		mLoadingTextView.setText(this
				.getString(R.string.app_line_loading_none));
	}

	/**
	 * The progress bar and list become INVISIBLE and keep their space. The fail text set here is
	 * the one the handler refuses to overwrite.
	 */
	private void showFail() {
		mLoadlingProgressBar.setVisibility(View.INVISIBLE);
		mLoadingTextView.setText(R.string.app_loading_fail);
		lvBusLineList.setAdapter(null);
		lvBusLineList.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onClick(View v) {
		// The tab already chosen (drawn blue) keeps its order.
		if (((TextView) v).getCurrentTextColor() == getResources().getColor(R.color.blue)) {
			return;
		}
		switch (v.getId()) {
		case R.id.tvTab1:
			// Restyling happens before the reversal, so the blue check above blocks a second tap
			// on the same tab.
			setTabStyle(v, vTab1Line);
			switchStartFinish();
			break;
		case R.id.tvTab2:
			setTabStyle(v, vTab2Line);
			switchStartFinish();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		this.finish();
	}

	/**
	 * This reverses the current order and renumbers from 1. Each tab calls it when it is chosen
	 * in place of the other. For A, B, C the list becomes C "1", B "2", A "3".
	 * The station objects are reused, so cph and bus flags carry over.
	 */
	private void switchStartFinish() {
		List<SimpleModel> simpleModels = new ArrayList<SimpleModel>();
		int index = 0;
		// Reads the list from the end, so the reversed list renumbers from "1" at the old last
		// station.
		for (int i = list.size() - 1; i > -1; i--) {
			SimpleModel model = list.get(i);
			model.index = ++index + "";
			simpleModels.add(model);
		}
		list = simpleModels;
		// A new adapter is needed because list now refers to a new object that the old adapter
		// does not hold.
		adapter = new HorizontalListViewAdapter(BusLineStationActivity.this, list);
		lvBusLineList.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Both tabs are reset to grey with clear underlines before the chosen tab and its line turn
	 * blue. The blue text colour is what onClick checks.
	 */
	private void setTabStyle(View v, View vline) {
		tvTab1.setTextColor(Color.GRAY);
		tvTab2.setTextColor(Color.GRAY);
		vTab1Line.setBackgroundColor(getResources().getColor(R.color.transparent));
		vTab2Line.setBackgroundColor(getResources().getColor(R.color.transparent));
		((TextView) v).setTextColor(getResources().getColor(R.color.blue));
		vline.setBackgroundColor(getResources().getColor(R.color.blue));
	}
}
