/*
 * Shows public-transit plans between two places, which arrive as names and optional coordinates in
 * the launching Intent. onCreate builds the start and end nodes and starts a time-first search.
 * onGetTransitRouteResult fills two index-aligned lists: raw TransitRouteLine objects, and
 * BusLineModel rows for the adapter. The radio group reruns the search with another policy on the
 * same nodes. A tap stores the chosen line in LocSession before opening DetailPlanActivity. A
 * failed or empty search also removes this start/end pair from the saved "history_plan" list.
 */
package com.talrivex.lybus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.core.VehicleInfo;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteLine;
import com.baidu.mapapi.search.route.TransitRoutePlanOption;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.talrivex.lybus.R;
import com.talrivex.lybus.adapter.RoutePlanAdapter;
import com.talrivex.lybus.config.AppConfig;
import com.talrivex.lybus.config.LocSession;
import com.talrivex.lybus.model.BusLineModel;
import com.talrivex.lybus.utils.SharedPreferenceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class RoutePlanActivity extends BaseActivity implements  OnGetRoutePlanResultListener, AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener{
	/**
	 * Used both as the city for name-only plan nodes and as the city of every transit search.
	 */
	private static final String CITY = "洛阳";
	// 地图搜索类
	private RoutePlanSearch mSearch = null; 
	/**
	 * Display names from the Intent; they fill the title bar and are the keys matched against
	 * saved history in showEmpty.
	 */
	private String st,end; 
	/**
	 * Boxed so that null means "no coordinate given", which makes searchButtonProcess fall back to
	 * a name-based node.
	 */
	private Double startLongitude,startLatitude,endLongitude,endLatitude;
	private ListView planListView;
	/**
	 * Kept index-aligned with lineModels: row i of the list view shows lineModels[i] and, when
	 * tapped, hands over lines[i].
	 */
	private ArrayList<TransitRouteLine> lines;
	private ArrayList<BusLineModel> lineModels;
	private TextView title_st,title_end;
	/**
	 * 布局元素
	 */
	private LinearLayout mLoadlingLinearLayout;
	private ProgressBar mLoadlingProgressBar;
	private TextView mLoadingTextView;
	private SharedPreferenceHelper mHelper;
	private Intent intent;
	
	private RadioGroup radioGroup;
	
	private RoutePlanAdapter routePlanAdapter;
	private ImageButton ibtnBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transfer_routeplan);
		AppConfig.getInstance().addActivity(this);
		mHelper=new SharedPreferenceHelper(this);
		intent = getIntent();
		st = intent.getStringExtra("st");
		end = intent.getStringExtra("end");
		// Coordinates are read only when the longitude extra is present; a missing latitude
		// alongside it would default to 0.
		if (intent.hasExtra("startLongitude")) {
			startLongitude = intent.getDoubleExtra("startLongitude", 0);
			startLatitude = intent.getDoubleExtra("startLatitude", 0);
		}
		if (intent.hasExtra("endLongitude")) {
			endLongitude = intent.getDoubleExtra("endLongitude", 0);
			endLatitude= intent.getDoubleExtra("endLatitude", 0);
		}
		mLoadlingLinearLayout=(LinearLayout)findViewById(R.id.app_loading);
		mLoadlingProgressBar=(ProgressBar)findViewById(R.id.app_loading_pbar);
		mLoadingTextView=(TextView)findViewById(R.id.app_loading_tip); 
		ibtnBack=(ImageButton)findViewById(R.id.ibtnBack);
		planListView = (ListView) findViewById(R.id.hc_list_view);
		planListView.setOnItemClickListener(RoutePlanActivity.this);
		title_st=(TextView)findViewById(R.id.title_st);
		title_end=(TextView)findViewById(R.id.title_end);
		title_st.setText(st);
		title_end.setText(end);
		radioGroup=(RadioGroup)findViewById(R.id.radio_group);
		radioGroup.setOnCheckedChangeListener(RoutePlanActivity.this);
		ibtnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Both back paths set this shared flag before finishing, so the previous screen
				// can tell it was returned to from here.
				LocSession.isTransferBack = true;
				finish();
				
			}
		});
		lines=new ArrayList<TransitRouteLine>();
		lineModels=new ArrayList<BusLineModel>();
		// The adapter holds the same lineModels list that is cleared and refilled later, so
		// notifyDataSetChanged is enough to refresh the rows.
		routePlanAdapter=new RoutePlanAdapter(this, R.layout.route_plane_list_item_new, lineModels);
		planListView.setAdapter(routePlanAdapter);
		// 初始化搜索模块，注册事件监听 
		mSearch = RoutePlanSearch.newInstance(); 
		// The listener is registered before the first search is sent, so the result callback
		// cannot be missed.
		mSearch.setOnGetRoutePlanResultListener(RoutePlanActivity.this); 
		searchButtonProcess(st, end);
	}
	@Override
	public void onBackPressed() {
		LocSession.isTransferBack = true;
		finish();
	}
	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position,
			long arg3) {
		// position indexes lines directly because lines and lineModels are filled in the same
		// order.
		LocSession.line=lines.get(position);
		intent=new Intent(this, DetailPlanActivity.class);
		intent.putExtra("st", st);
		intent.putExtra("end", end);
		startActivity(intent);
	}

	private PlanNode stNode,enNode; 
	// 按起终点坐标发起公交换乘搜索；没有坐标的一端按名称检索
	private void searchButtonProcess(String st,String end) {
		// stNode and enNode are kept in fields because onCheckedChanged reuses them for every
		// later search.
		stNode = startLatitude == null ? PlanNode.withCityNameAndPlaceName(CITY, st)
				: PlanNode.withLocation(new LatLng(startLatitude, startLongitude));
		enNode = endLatitude == null ? PlanNode.withCityNameAndPlaceName(CITY, end)
				: PlanNode.withLocation(new LatLng(endLatitude, endLongitude));
		// The first search uses the time-first policy, the same one the hc_fast branch sends.
		mSearch.transitSearch((new TransitRoutePlanOption())
				.from(stNode)
				.policy(TransitRoutePlanOption.TransitPolicy.EBUS_TIME_FIRST)
				.city(CITY)
				.to(enNode));
		planListView.setVisibility(View.GONE);
		mLoadlingLinearLayout.setVisibility(View.VISIBLE);
		mLoadlingProgressBar.setVisibility(View.VISIBLE);
		mLoadingTextView.setText(R.string.app_searching);
	}
	@Override 
	 protected void onRestoreInstanceState(Bundle savedInstanceState) { 
	  super.onRestoreInstanceState(savedInstanceState); 
	 } 
	@Override
	public void onGetWalkingRouteResult(WalkingRouteResult result) {

	}
	@Override
	public void onGetTransitRouteResult(TransitRouteResult result) {
	    // A null result or any error shows the empty view; a null result then stops before
	    // result.error is read.
	    if ( result == null || result.error != SearchResult.ERRORNO.NO_ERROR ){ 
	        showEmpty(); 
	   } 
	   if ( result == null ) {
		   return;
	   }
	   if ( result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR){ 
	      // 起点或终点有歧义 
		   showEmpty();
	   } else if ( result.error == SearchResult.ERRORNO.NO_ERROR ) {
		   if (result.getRouteLines() != null
			   	         && result.getRouteLines().size() > 0) {
	   		// Both lists are cleared before refilling, so a repeated or re-policied result
	   		// replaces the old plans rather than appending to them.
	   		lineModels.clear();
	   		lines.clear();
		   	 for (int i = 0; i < result.getRouteLines().size(); i++) {
		   		 lines.add(result.getRouteLines().get(i));
		         // title holds the bus-line titles of this plan joined with no separator, and num
		         // holds the total stations passed.
		         HashMap<String, String> map=getPassBusStationAndTitle(getVehicleInfos(result.getRouteLines().get(i)));
		         BusLineModel busLineModel=new BusLineModel();
		         String title=map.get("title");
		         // Example: the title "2路56路" splits into ["2","56"]. Each piece gets "路 转 "
		         // appended, giving "2路 转 56路 转 ". A title with a single line splits into one
		         // piece and is kept unchanged.
		         String[] titles=title.split("\\路环线|\\路|\\电车");
		         String newTitle="";
		         if (titles.length>1) {
				for (int j = 0; j < titles.length; j++) {
					newTitle+=titles[j]+"路"+" 转 ";
				}
				// Dropping the last two characters removes the trailing "转 ", so "2路 转 56路 转 "
				// becomes "2路 转 56路 ".
				newTitle=newTitle.substring(0, newTitle.length()-2);
				}else {
					newTitle=title;
				}
		         
		         busLineModel.setBusLineNames(newTitle);
		         busLineModel.setBusLineStationsNum(map.get("num"));
		         busLineModel.setDistance(""+result.getRouteLines().get(i).getDistance());
		         busLineModel.setDuration(""+result.getRouteLines().get(i).getDuration());
		         // The "steps" field receives the summed station count from getStationNum, not the
		         // number of steps.
		         busLineModel.setSteps(""+getStationNum(result.getRouteLines().get(i)));
		         busLineModel.setBusLineST(st);
		         busLineModel.setBusLineED(end);
		         lineModels.add(busLineModel);
		     }
		   	mLoadlingLinearLayout.setVisibility(View.GONE);
			mLoadlingProgressBar.setVisibility(View.GONE);
			 routePlanAdapter.notifyDataSetChanged();
		     planListView.setVisibility(View.VISIBLE);
		   } else {
			   showEmpty();
		   }
	   }
	}
	@Override
	public void onGetDrivingRouteResult(DrivingRouteResult arg0) {
		
	}
	/**
	 * Only BUSLINE steps are collected; walking steps carry no vehicle to name.
	 */
	private List<VehicleInfo> getVehicleInfos(TransitRouteLine line){
		List<VehicleInfo> list=new ArrayList<VehicleInfo>();
		for (int i = 0; i < line.getAllStep().size(); i++) {
			if (line.getAllStep().get(i).getStepType()==TransitRouteLine.TransitStep.TransitRouteStepType.BUSLINE) {
				VehicleInfo vehicleInfo=line.getAllStep().get(i).getVehicleInfo();
				list.add(vehicleInfo);
			}
		}
		return list;
	}
	/**
	 * Sums getPassStationNum over the BUSLINE steps, giving the same total as the "num" entry of
	 * getPassBusStationAndTitle.
	 */
	private int getStationNum(TransitRouteLine line){
		int j=0;
		List<TransitRouteLine.TransitStep> msteps=line.getAllStep();
		for (TransitRouteLine.TransitStep stp : msteps ) {
			if (stp.getStepType() == TransitRouteLine.TransitStep.TransitRouteStepType.BUSLINE) {
				j += stp.getVehicleInfo().getPassStationNum();
			}

		}
		return j;
	}
	private HashMap<String, String> getPassBusStationAndTitle(List<VehicleInfo> list){
		HashMap<String, String> map=new HashMap<String, String>();
		// The "_" seed is stripped by substring(1), so an empty list yields title "" and num "0".
		String titles="_";
		int passNum=0;
		for (int i = 0; i < list.size(); i++) {
			titles+=list.get(i).getTitle();
			passNum+=list.get(i).getPassStationNum();
		}
		map.put("title", titles.substring(1, titles.length()));
		map.put("num", String.valueOf(passNum));
		return map;
	}
	@Override
	protected void onDestroy() {
		// Releases the search object created in onCreate before the activity itself is torn down.
		mSearch.destroy();
		super.onDestroy();
	}
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		mLoadlingLinearLayout.setVisibility(View.VISIBLE);
		mLoadlingProgressBar.setVisibility(View.VISIBLE);
		mLoadingTextView.setText(R.string.app_searching);
		// Each branch clears both lists and resends the search from the saved nodes with a
		// different policy: time first, transfer first or walk first.
		switch (checkedId) {
		case R.id.hc_fast:
			lines.clear();
			lineModels.clear();
			mSearch.transitSearch((new TransitRoutePlanOption())
					.from(stNode)
					.policy(TransitRoutePlanOption.TransitPolicy.EBUS_TIME_FIRST)
					.city(CITY)
					.to(enNode));
			radioGroup.check(R.id.hc_fast);
			break;
		case R.id.hc_steps:
			lines.clear();
			lineModels.clear();
			mSearch.transitSearch((new TransitRoutePlanOption())
					.from(stNode)
					.policy(TransitRoutePlanOption.TransitPolicy.EBUS_TRANSFER_FIRST)
					.city(CITY)
					.to(enNode));
			radioGroup.check(R.id.hc_steps);
			break;
		case R.id.hc_walking:
			lines.clear();
			lineModels.clear();
			mSearch.transitSearch((new TransitRoutePlanOption())
					.from(stNode)
					.policy(TransitRoutePlanOption.TransitPolicy.EBUS_WALK_FIRST)
					.city(CITY)
					.to(enNode));
			radioGroup.check(R.id.hc_walking);
			break;
		default:
			break;
		}
		// The old plans are gone from the lists, so the list view drops their rows.
		routePlanAdapter.notifyDataSetChanged();
}
	/**
	 * 失败视图
	 * 
	 */
	private void showFail() {
		mLoadlingProgressBar.setVisibility(View.INVISIBLE);
		mLoadingTextView.setText(R.string.app_loading_fail);
		planListView.setAdapter(null);
		planListView.setVisibility(View.INVISIBLE);
	}
	// 加载空数据，并从历史记录中移除本次起终点
	private void showEmpty() {
		// Runs when a search has nothing to show. It rewrites the saved history without this
		// start/end pair and then shows the "no plan" message.
		String history=mHelper.getValue("history_plan");
		try {
			JSONArray array=new JSONArray(history);
			int delIndex=-1;
			if (array.length()>0) {
				for (int i = 0; i < array.length(); i++) {
					// Stored names are trimmed before comparison, but st and end are not; only the
					// last matching index is kept.
					if (array.getJSONObject(i).getString("start").trim().equals(st) && array.getJSONObject(i).getString("end").trim().equals(end)) {
						delIndex=i;
					}
				}
			}
			// The history is rebuilt into a new array with the matched entry skipped. If nothing
			// matched, delIndex stays -1 and every entry is copied.
			JSONArray tempArray=new JSONArray();
			for (int i = 0; i < array.length(); i++) {
				if (i!=delIndex) {
					tempArray.put(array.get(i));
				}
			}
			mHelper.setValue("history_plan", tempArray.toString());
		} catch (JSONException e) {
				
		}
		mLoadlingLinearLayout.setVisibility(View.VISIBLE);
		mLoadlingProgressBar.setVisibility(View.GONE);
		mLoadingTextView.setVisibility(View.VISIBLE);
		planListView.setVisibility(View.GONE);
		mLoadingTextView.setText(getString(R.string.app_plan_loading_none));
	}
	
}
