/*
 * Lists bus stations or bus lines for one place passed in the starting Intent. initView reads the
 * extras, and initPoiSearch takes one of two paths. If the address contains digits followed by 路,
 * a background thread splits it into line names and looks up each line's start and end through
 * LocSession.commonDao. Otherwise a nearby POI search runs around the given coordinates, and
 * onGetPoiResult keeps only the bus-station hits. For a non-station place, a Timer posts TIME_OUT
 * to myHandler after 5 seconds, which restarts the search and re-arms the timer until a result
 * cancels it. Tapping a station reopens this activity for that station, and tapping a line opens
 * BusLineStationActivity.
 */
package com.talrivex.lybus.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import cn.trinea.android.common.util.StringUtils;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.talrivex.lybus.R;
import com.talrivex.lybus.adapter.LineSearchAdapter;
import com.talrivex.lybus.config.AppConfig;
import com.talrivex.lybus.config.LocSession;
import com.talrivex.lybus.model.SimpleModel;
import com.talrivex.lybus.utils.LogHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 完成公交检索列表
 *
 */
public class BusLineListActivity extends BaseActivity implements
		OnGetPoiSearchResultListener, OnClickListener {

	/**
	 * 5秒后网络超时
	 */
	private static final int TIME_LIMIT= 5000;
	
	private ImageButton ibtnBack;
	private ListView lvBusLineList;//公交列表
	
	/**
	 * Both search paths fill this one list, the adapter wraps it, and the item click handler reads
	 * it by position.
	 */
	private List<SimpleModel> list=null;//查询出来的信息列表
	/** 搜索 */
    private PoiSearch mSearch = null;
    
    private LineSearchAdapter adapter;
    
    /** 加载条 */
	private LinearLayout mLoadlingLinearLayout;
    /** 进度条 */
	private ProgressBar mLoadlingProgressBar;
	/** 加载提示 */
	private TextView mLoadingTextView;
	
	/**
	 * These are copied from the Intent extras; the coordinates stay as strings and are parsed with
	 * Double.valueOf wherever they are used.
	 */
	private String mStationName;
	private String mStationAddress;
	private String mType;
	private String mlongitude;
	private String mlatitude;
	private TextView tvBusName;
	private LinearLayout layTip;
	private Button btnStart;
	/**搜索成功 */
	private static final int SUCCESS = 1;
	/**搜索超时 */
	private static final int TIME_OUT = 0;
	/**
	 * This is a one-shot timer. A cancelled Timer cannot be scheduled again, so every retry
	 * creates a new one.
	 */
	private Timer timer;
	
	private TextView tvLineTip;
	private Button btnEnd;
	private TableLayout layButtons;
	
	/**
	 * The handler is built with the activity on the main thread, so handleMessage can touch views.
	 * The TimerTask runs on the timer's own thread and posts here instead.
	 */
	final Handler myHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			case SUCCESS:
				break;
		
			case TIME_OUT:
				timer.cancel();
				try {
					initPoiSearch();
					// A failure text already on screen is kept; otherwise the waiting text is
					// shown during the retry.
					if(!mLoadingTextView.getText().toString().equals(getString(R.string.app_loading_fail)) ){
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
			default:break;
			}
		};
	};
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_busline_list);
		
		AppConfig.getInstance().addActivity(this);
		
		initView();
		
	}


	/**
	 * 关闭监听
	 */
	@Override
	protected void onDestroy() {
		if(timer != null){
			timer.cancel();
		}
		// This drops any TIME_OUT still queued, so no search restarts after the activity is gone.
		myHandler.removeMessages(TIME_OUT);
		if(mSearch != null){
			mSearch.destroy();
		}
		super.onDestroy();
	}
	
	
	private void initView(){
		tvLineTip=(TextView)findViewById(R.id.tvLineTip);
		layTip=(LinearLayout)findViewById(R.id.layTip);
		btnStart=(Button)findViewById(R.id.btnStart);
		btnEnd=(Button)findViewById(R.id.btnEnd);
		btnStart.setOnClickListener(this);
		btnEnd.setOnClickListener(this);
		layButtons=(TableLayout)findViewById(R.id.layButtons);
		
		mLoadlingLinearLayout=(LinearLayout)findViewById(R.id.app_loading);
		mLoadlingProgressBar=(ProgressBar)findViewById(R.id.app_loading_pbar);
		mLoadingTextView=(TextView)findViewById(R.id.app_loading_tip);
		lvBusLineList=(ListView)findViewById(R.id.lvBusLineList);
		ibtnBack=(ImageButton)findViewById(R.id.ibtnBack);
		list=new ArrayList<SimpleModel>();
		tvBusName=(TextView)findViewById(R.id.tvBusName);
		
		layButtons.setVisibility(View.GONE);
		
		// Without a stationName extra, no search runs and the station fields stay null.
		if(getIntent().hasExtra("stationName")){
			mStationName=getIntent().getStringExtra("stationName");
			mStationAddress=getIntent().getStringExtra("stationAddress");
			mType=getIntent().getStringExtra("type");
			mlongitude=getIntent().getStringExtra("longitude");
			mlatitude=getIntent().getStringExtra("latitude");
			
			if(timer != null){
				timer.cancel();
			}
			
			// A place that is not a bus station gets a "nearby stations" header and the 5-second
			// timeout. A bus station instead shows the tip and the start/end buttons, with no
			// timer.
			if(!mType.equals(PoiInfo.POITYPE.BUS_STATION.name())){
				layTip.setVisibility(View.GONE);
				tvBusName.setText(mStationName+" 附近站点");
				timer = new Timer();
				timer.schedule(new TimerTask() {
					
					@Override
					public void run() {
						sendTimeOutMsg();
					}
				}, TIME_LIMIT);
			}else{
				layTip.setVisibility(View.VISIBLE);
				layButtons.setVisibility(View.VISIBLE);
				tvBusName.setText(mStationName);
			}
			initPoiSearch();
		}
		
		ibtnBack.setOnClickListener(this);
		
		lvBusLineList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				SimpleModel model=list.get(position);
				
				// buslineId is set from poi.uid only on the nearby path, and the line path never
				// sets it. So a non-empty value marks the row as a station.
				if(!StringUtils.isEmpty(model.buslineId)){
					Intent intent=new Intent(getApplicationContext(),BusLineListActivity.class);
					intent.putExtra("stationName", model.name);
					intent.putExtra("stationAddress", model.Address);
					intent.putExtra("type", PoiInfo.POITYPE.BUS_STATION.name());
					intent.putExtra("longitude", model.startLongitude.toString());
					intent.putExtra("latitude", model.startLatitude.toString());
					startActivity(intent);
				}else{
					Intent intent=new Intent(BusLineListActivity.this,BusLineStationActivity.class);
					
					// For example, the name "12路" gives group(1) "12". The screen opens only if
					// the row also has an address, that is, the start-finish text.
					String regEx = "(\\d+)路";  
					Pattern p = Pattern.compile(regEx);  
					Matcher m = p.matcher(model.name);  
					
					if(m.find()){
						String buslineName = m.group(1);//路号
						if(!StringUtils.isEmpty(buslineName)){
							intent.putExtra("buslineName", buslineName);
							if(!StringUtils.isEmpty(model.Address)){
								intent.putExtra("address", model.Address);
								startActivity(intent);
							}
						}
					}
				}
				
			}
		});
	}


	/**
	 * Called from the Timer thread; the Message hands control back to myHandler on the main
	 * thread.
	 */
	private void sendTimeOutMsg(){
		Message timeOutMsg = new Message();
		timeOutMsg.what = TIME_OUT;
		myHandler.sendMessage(timeOutMsg);
	}
	/**
	 * 搜索公交
	 */
	private void initPoiSearch(){
		mLoadlingLinearLayout.setVisibility(View.VISIBLE);
		lvBusLineList.setVisibility(View.GONE);
		
		// 初始化搜索模块，注册事件监听；重试时先释放上一个
		if(mSearch != null){
			mSearch.destroy();
		}
        mSearch = PoiSearch.newInstance();
        mSearch.setOnGetPoiSearchResultListener(this);
        
        // This matches one to four digits followed by 路 anywhere in the string; for example,
        // "3路;15路电车" matches.
        if(mStationAddress.matches(".*\\d{1,4}路.*")){//处理地址中带有"路"的多种情况
        	// No nearby search runs here, so its timeout is not needed.
        	if(timer != null){
        		timer.cancel();
        	}
        	
        	//开启新线程处理
        	new Thread(new Runnable() {
				
				@Override
				public void run() {
					
					    // For example, "3路;15路电车" gives names ["3路", "15路电车"] and address
					    // "3路,15路".
					    List<String> names = Arrays.asList(mStationAddress.split("\\;"));
					    String address = mStationAddress.replace(';', ',').replace("电车", "");
						// The lookup is tried with false, then with true. If both return empty
						// text, updateData(2) runs and the false lookup is tried once more.
						String sf = LocSession.commonDao.getLineStartFinish(address, false);
						if (StringUtils.isEmpty(sf)) {
							sf = LocSession.commonDao.getLineStartFinish(address, true);
							if (StringUtils.isEmpty(sf)) {
								LocSession.commonDao.updateData(2);
								sf = LocSession.commonDao.getLineStartFinish(address, false);
							}
						}
						// Each comma-separated entry is read as "startFinish;lineName".
						final String[] sfs = sf.split("\\,");
						final int nameSize=names.size();
						BusLineListActivity.this.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								tvLineTip.setText(getString(R.string.busline_tip,nameSize));
								
							}
						});
						for (int i = 0; i < nameSize; i++) {
							SimpleModel model = new SimpleModel();
							model.name = names.get(i).trim();
							// Stripping the 电车 suffix, as in "15路电车" becoming "15路", lets the name
							// match the line name in sfs.
							if (model.name.endsWith("电车"))
								model.name = model.name.substring(0, model.name.indexOf("电车"));
							if (sfs.length > 0 && !StringUtils.isEmpty(sfs[0])) {
								for (int j = 0; j < sfs.length; j++) {
									String[] str = sfs[j].split("\\;");
									// Entries without a ';' give no line name and are skipped.
									if(str.length>1){
										String lineName=str[1];
										String startFinish=str[0];
										// The first entry with a matching name wins, and its
										// start-finish text becomes the row's Address, which the
										// click handler later needs.
										if (lineName.trim().equals(model.name)) {
											model.Address = startFinish.trim();
											break;
										}
									}else{
										LogHelper.log("");
									}
								}
							}
							list.add(model);
						}
						
						// The adapter and views can only be touched on the UI thread, so the
						// results are shown from there.
						BusLineListActivity.this.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								if (list.size() > 0) {
									if(adapter == null){
										adapter=new LineSearchAdapter(BusLineListActivity.this, list);
										lvBusLineList.setAdapter(adapter);
									}else{
										adapter.notifyDataSetChanged();
									}
									mLoadlingLinearLayout.setVisibility(View.GONE);
									lvBusLineList.setVisibility(View.VISIBLE);
								} else {
									showEmpty();
								}
							}
						});
				}
			}).start();
	        	
        }else{//地址中未含有"路"
        	 // 发起周边检索公交
            mSearch.searchNearby((new PoiNearbySearchOption())
            		    .location(new LatLng(Double.valueOf(mlatitude),Double.valueOf(mlongitude)))
                		.keyword("公交")
                		.radius(600)
                		.pageCapacity(15));
            
            // searchNearby only starts the query, with a 600 radius around the coordinates and at
            // most 15 hits. The answer arrives later in onGetPoiResult, so the loading state stays
            // up until then.
            lvBusLineList.setVisibility(View.GONE);
            mLoadlingLinearLayout.setVisibility(View.VISIBLE);
            mLoadlingProgressBar.setVisibility(View.VISIBLE);
    		mLoadingTextView.setText(R.string.app_searching);
        }
	}
	
	@Override
	public void onGetPoiDetailResult(PoiDetailResult arg0) {
		
	}

	@Override
	public void onGetPoiResult(PoiResult result) {
		// A result has arrived, so the pending timeout is cancelled and no retry is triggered.
		if(timer != null){
			timer.cancel();
		}
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
			 showEmpty();
			 return; 
		 }
		 
		 //判断是否是公交
		 list.clear();
		 // Only BUS_STATION hits are kept. Since the list is cleared first, repeated results
		 // replace the rows rather than adding to them.
		 for(PoiInfo poi : result.getAllPoi()){
			 if(poi.type == PoiInfo.POITYPE.BUS_STATION){
				 SimpleModel model=new SimpleModel();
				 model.Address=poi.address;
				 model.name=poi.name;
				 model.buslineId=poi.uid;
				 model.startLatitude=poi.location.latitude;
				 model.startLongitude=poi.location.longitude;
				 
				 list.add(model);
			 }
		 }
		 
		 if(list.size() > 0){
			 // The adapter holds the same list object, so later results only need
			 // notifyDataSetChanged.
			 if(adapter==null){
				 adapter=new LineSearchAdapter(this, list);
				 lvBusLineList.setAdapter(adapter);
			 }else{
				 adapter.notifyDataSetChanged();
			 }
			 mLoadlingLinearLayout.setVisibility(View.GONE);
			 lvBusLineList.setVisibility(View.VISIBLE);
		 }else{
			 showEmpty();
		 }
	}
	
	/**
	 * Also hides the start/end buttons, since there is nothing to choose from.
	 */
	private void showEmpty(){
		mLoadlingLinearLayout.setVisibility(View.VISIBLE);
		mLoadlingProgressBar.setVisibility(View.GONE);
		mLoadingTextView.setVisibility(View.VISIBLE);
		lvBusLineList.setVisibility(View.GONE);
		layButtons.setVisibility(View.GONE);
        mLoadingTextView.setText(getString(R.string.app_line_loading_none));
	}
	
	private void showFail(){
		mLoadlingProgressBar.setVisibility(View.INVISIBLE);
		mLoadingTextView.setText(R.string.app_loading_fail);
		lvBusLineList.setAdapter(null);
		lvBusLineList.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibtnBack:
			finish();
			break;
		// Puts this station into the shared LocSession as the transfer start, with its
		// coordinates, and sets MainPageIndex to 0 after calling AppConfig.exitClass.
		case R.id.btnStart:
			AppConfig.getInstance().exitClass();
			LocSession.MainPageIndex=0;
			LocSession.transferStart = mStationName;
			LocSession.transferStartLatlng = new LatLng(Double.valueOf(mlatitude), Double.valueOf(mlongitude));
			break;
		// The same as the start button, but the station is stored as the transfer end.
		case R.id.btnEnd:
			AppConfig.getInstance().exitClass();
			LocSession.MainPageIndex=0;
			LocSession.transferEnd = mStationName;
			LocSession.transferEndLatlng = new LatLng(Double.valueOf(mlatitude), Double.valueOf(mlongitude));
			break;
		default:
			break;
		}
		
	}

}
