/*
 * Lists the steps of one transit plan: walking steps show a distance and open PlanMapActivity with
 * their start and end coordinates on tap, and bus steps show line number, end stops and stop
 * count, with an inner list of the stops passed. The inner list is filled by a bus-line search by
 * the step's uid. getView starts the lookup through showTransfer, getBusLineData registers the
 * list in mStepModelsForSubList and waits on isCallBacking, and onGetBusLineResult finds the list
 * again by uid, cuts out the stops between the step's two ends and sets them on the UI thread. A
 * non-null tag on an inner list marks it as loaded and stops further searches for it.
 */
package com.talrivex.lybus.adapter;

import android.content.Intent;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.busline.BusLineResult;
import com.baidu.mapapi.search.busline.BusLineResult.BusStation;
import com.baidu.mapapi.search.busline.BusLineSearch;
import com.baidu.mapapi.search.busline.BusLineSearchOption;
import com.baidu.mapapi.search.busline.OnGetBusLineSearchResultListener;
import com.baidu.mapapi.search.core.SearchResult;
import com.talrivex.lybus.R;
import com.talrivex.lybus.activity.BaseActivity;
import com.talrivex.lybus.activity.PlanMapActivity;
import com.talrivex.lybus.appwidget.ListViewForScrollView;
import com.talrivex.lybus.model.StepModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LineDetailAdapter extends BaseAdapter implements OnGetBusLineSearchResultListener{
	/**
	 * Shared by all getView calls rather than local; each call sets it before using it.
	 */
	private ViewHolder holder = null;
	private List<StepModel> list;
	private LayoutInflater mInflater;
	private BaseActivity context;
	private BusLineSearch mBusLineSearch;
	/**
	 * Maps each bus step being looked up, or already shown, to the inner list that shows its
	 * stops. It is written on search threads and read in the result callback, and getView removes
	 * entries whose list view gets reused.
	 */
	private Map<StepModel,ListViewForScrollView> mStepModelsForSubList;
	/**
	 * Set while a search waits for its callback. The loop in getBusLineData runs until the
	 * callback or one of its early exits clears it, or for about seven seconds at most.
	 */
	private volatile boolean isCallBacking = false;
	public LineDetailAdapter(BaseActivity context, List<StepModel> list,BusLineSearch busLineSearch) {
		this.context = context;
		mStepModelsForSubList = new ConcurrentHashMap<StepModel, ListViewForScrollView>();
		mBusLineSearch = busLineSearch;
		mInflater = LayoutInflater.from(context);
		this.list = list;
		// A null list becomes an empty one, so the adapter shows no rows.
		if (list == null) {
			this.list = new ArrayList<StepModel>();
		}
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	/** Walking steps (flag 1) and bus steps have their own layouts, so rows are reused by type. */
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return list.get(position).getFlag() == 1 ? 0 : 1;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row is built from the current step's flag; a recycled row already has the right
		// layout because getItemViewType keys reuse on the same flag.
		if (convertView == null) {
			holder = new ViewHolder();
			if (list.get(position).getFlag() == 1) {
				convertView = mInflater.inflate(R.layout.transer_walk_view, null);
				holder.walk_distance = (TextView) convertView.findViewById(R.id.walk_distance);
				holder.walkArr = (ImageView) convertView.findViewById(R.id.walk_arr);
				holder.ivStepWalk = (Button) convertView.findViewById(R.id.ivStepWalk);
				convertView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The row is disabled while the intent is built and started, then enabled
						// again. The step comes from the detail_iv2 tag that getView sets on each
						// bind, so a recycled row opens the step it shows now.
						v.setEnabled(false);
						StepModel model = (StepModel) v.findViewById(R.id.detail_iv2).getTag();
						LatLng startLatLng = model.getNodeStart().getLocation();
						LatLng endLatLng = model.getNodeEnd().getLocation();
						Intent intent = new Intent(context,
								PlanMapActivity.class);
						// Flag 1 goes with the walk's start and end coordinates as four double
						// extras.
						intent.putExtra("flag", 1);
						intent.putExtra("stLat", startLatLng.latitude);
						intent.putExtra("stLon", startLatLng.longitude);
						intent.putExtra("endLat", endLatLng.latitude);
						intent.putExtra("endLon", endLatLng.longitude);
						context.startActivity(intent);
						v.setEnabled(true);
					}
				});
			} else {
				convertView = mInflater.inflate(R.layout.transfer_bus_line_view, null);
				holder.st_station = (TextView) convertView.findViewById(R.id.line_start_station);
				holder.end_station = (TextView) convertView.findViewById(R.id.end_station);
				holder.staion_num = (TextView) convertView.findViewById(R.id.station_num);
				holder.line_num = (TextView) convertView.findViewById(R.id.line_num);
				holder.busArr = (ImageView) convertView.findViewById(R.id.bus_arr);
				holder.ivStepBusLine = (Button) convertView.findViewById(R.id.ivStepBusLine);
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (list.get(position).getFlag() == 1) {
			convertView.findViewById(R.id.detail_iv2).setTag(list.get(position));
			// The distance view is looked up again if the holder lacks it.
			if (holder.walk_distance == null) {
				holder.walk_distance = (TextView) convertView.findViewById(R.id.walk_distance);
			}
			holder.walk_distance.setText(list.get(position).getDistance());
			// The walk button shows when either end location is flagged to show.
			if (!list.get(position).isShowStartLocation() && !list.get(position).isShowEndLocation()) {
				holder.ivStepWalk.setVisibility(View.GONE);
			} 
			else {
				holder.ivStepWalk.setVisibility(View.VISIBLE);
			}
		} else {
			// A row reused for another step drops the stops of the step it showed before.
			if (holder.busArr.getTag() != list.get(position)) {
				holder.busArr.setTag(list.get(position));
				ListViewForScrollView lv = (ListViewForScrollView) convertView.findViewById(R.id.mstation_detail);
				// Removes every map entry whose value is this list, so an earlier step no longer
				// resolves to a view that now shows another step.
				mStepModelsForSubList.values().removeAll(Collections.singleton(lv));
				lv.setTag(null);
				lv.setAdapter(null);
				lv.setVisibility(View.GONE);
				holder.busArr.setImageResource(R.drawable.arrow_down);
			}
			holder.st_station.setText(list.get(position).getStepStart() + "");
			holder.end_station.setText(list.get(position).getStepEnd() + "");
			holder.staion_num.setText("经过" + list.get(position).getStationNum() + "站");
			holder.line_num.setText(list.get(position).getBusNo() + "");

			// Steps passing two stops or fewer get no click handler and an invisible arrow, so
			// they can't open a stop list; with three or more, a tap toggles the list.
			if (list.get(position).getStationNum() <= 2) {
				convertView.setOnClickListener(null);
				holder.busArr.setVisibility(View.INVISIBLE);
			} else {
				convertView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						showTransfer(v);
					}
				});
				holder.busArr.setVisibility(View.VISIBLE);
			}
			// Runs on every bind. It returns at once when the list's tag is set, so only unloaded
			// lists start a search here, and they do so even while the list stays hidden.
			showTransfer(convertView, list.get(position));
			if (!list.get(position).isShowEndLocation() && !list.get(position).isShowStartLocation()) {
				holder.ivStepBusLine.setVisibility(View.GONE);
			} 
			else {
				holder.ivStepBusLine.setVisibility(View.VISIBLE);
			}
		}
		return convertView;
	}

	/**
	 * 列表点击的UI处理
	 * @param view
	 */
	private void showTransfer(View view) {
		ImageView busArr = (ImageView) view.findViewById(R.id.bus_arr);
		ListViewForScrollView lv = (ListViewForScrollView) view.findViewById(R.id.mstation_detail);
		// Opening a list that was never loaded shows the dialog and starts the search with the
		// step from the arrow's tag. The list is made visible straight away, before the stops
		// arrive.
		if (lv.getVisibility() == View.GONE) {
			if(lv.getTag() == null){
				context.showProgressDialog("正在查询");
				StepModel stepModel = (StepModel) busArr.getTag();
				getBusLineData(lv, stepModel);
			}
			lv.setVisibility(View.VISIBLE);
			busArr.setImageResource(R.drawable.arrow_up);
		} else {
			lv.setVisibility(View.GONE);
			busArr.setImageResource(R.drawable.arrow_down);
		}
	}
	/**
	 * 从百度地图获取数据的实现
	 * @param view
	 * @param stepModel
	 */
	private void showTransfer(View view, final StepModel stepModel) {
		final ListViewForScrollView lv = (ListViewForScrollView) view.findViewById(R.id.mstation_detail);
		if(lv.getTag() != null) return;
		
		context.showProgressDialog("正在查询");
		// Hands the lookup to a new thread; getBusLineData then starts its own thread for the
		// search and the wait, so this one ends at once.
		new Thread(new Runnable() {
			@Override
			public void run() {
				getBusLineData(lv, stepModel);
			}
		}).start();
	}
	private void getBusLineData(final ListViewForScrollView listview,final StepModel stepModel){
		// Lists already loaded are skipped.
		if(listview.getTag() != null) return;
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (mBusLineSearch == null) return;
				// Registers the list for this step before the search, so the callback can find it
				// again by uid however soon it comes.
				mStepModelsForSubList.put(stepModel, listview);
				// One flag serves every search, so a callback for any of them ends the wait of
				// every waiting thread.
				isCallBacking = true;
				try{
					mBusLineSearch.searchBusLine((new BusLineSearchOption()).city("洛阳").uid(stepModel.getUid()));
				}catch (Exception e) {
					
				}
				// Polls once a second until the callback clears the flag, for at most six sleeps
				// (1000 + 6 × 1000 = 7000); then the dialog is hidden here as well.
				int waitSecond = 1000;
				while(isCallBacking && waitSecond <= 6000){
					try {
						Thread.sleep(1000);
						waitSecond += 1000;
					} catch (InterruptedException e) {
						return;
					}
				}
				// Only a wait that ran out hides the dialog here; an earlier clear means the
				// callback already handled it.
				if(waitSecond > 6000){
					isCallBacking = false;
					context.hideProgressDialog();
				}
			}
		}).start();
	}

	@Override
	public void onGetBusLineResult(final BusLineResult result) {
		// A failed or missing result hides the dialog and ends the wait.
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
			context.hideProgressDialog();
			isCallBacking = false;
			return;
		}
		ListViewForScrollView listViewForScrollView = null;
		StepModel stepModel = null;
		StepModel model = new StepModel();
		model.setUid(result.getUid());
		// A probe carrying only the result's uid is checked with containsKey, then the keys are
		// scanned for the registered step with that uid and its list. If that list is already
		// loaded, the callback returns without touching the dialog or the flag.
		if(mStepModelsForSubList.containsKey(model)){
			Iterator<StepModel> iterator = mStepModelsForSubList.keySet().iterator();
			while(iterator.hasNext()){
				StepModel nModel = iterator.next();
				if(model.getUid().equals(nModel.getUid())){
					stepModel = nModel;
					listViewForScrollView = mStepModelsForSubList.get(stepModel);
					if(listViewForScrollView.getTag() != null){
						return;
					}
				}
			}
		}
		// With no registered step for this uid, the dialog is hidden and the wait ends. Otherwise
		// the dialog is shown again if the activity has none.
		if (stepModel == null) {
			context.hideProgressDialog();
			isCallBacking = false;
			return;
		}else{
			if(context.mPdDialog == null){
				context.showProgressDialog("正在查询");
			}
		}
		final ListViewForScrollView inListViewForScrollView = listViewForScrollView;
		final StepModel inStepModel = stepModel;
		// Both ends are trimmed here, before parsing moves to a worker thread.
		final String stepStart = stepModel.getStepStart().trim();
		final String stepEnd = stepModel.getStepEnd().trim();
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<BusStation> busStations = result.getStations();
				// Each result has its own lists, so results that come close together do not mix.
				ArrayList<Pair<String, LatLng>> arrayList = new ArrayList<Pair<String, LatLng>>();
				List<Pair<String, LatLng>> subLineStations;
				for (BusStation bStation : busStations) {
					Pair<String, LatLng> pair = new Pair<String, LatLng>(bStation.getTitle(), bStation.getLocation());
					arrayList.add(pair);
				}
				// Each end, with a trailing 站 dropped, is matched with contains() against stop
				// titles in line order. The first match wins and also sets that end's coordinates
				// on the step.
				String inStepStart = subEndWords(stepStart);
				String inStepEnd = subEndWords(stepEnd);
				int stNo = -1;
				int endNo = -1;
				for (int j = 0; j < arrayList.size(); j++) {
					if (arrayList.get(j).first.contains(inStepStart)) {
						stNo = j;
						inStepModel.setStartLatLng(arrayList.get(j).second);
						break;
					}
				}
				for (int j = 0; j < arrayList.size(); j++) {
					if (arrayList.get(j).first.contains(inStepEnd)) {
						endNo = j;
						inStepModel.setEndLatLng(arrayList.get(j).second);
						break;
					}
				}
				// If either end is not found on the line, no list is set, and the dialog and wait
				// flag are left to the wait's time limit.
				if (stNo == -1 || endNo == -1) {
					subLineStations = null;
				} else {
					// subList excludes its upper index and the loop below skips index 0, so only
					// the stops strictly between the two ends are listed, in line order whichever
					// way the step runs. For ends at 2 and 6, subList gives 2..5 and the names are
					// those at 3, 4 and 5; ends at 6 and 2 give the same three.
					if (stNo > endNo) {
						subLineStations = arrayList.subList(endNo, stNo);
					} else {
						subLineStations = arrayList.subList(stNo, endNo);
					}
					final ArrayList<String> stationNames = new ArrayList<String>();
					for (int i = 1; i < subLineStations.size(); i++) {
						stationNames.add(subLineStations.get(i).first);
					}
					// Setting the adapter, marking the list loaded, hiding the dialog and clearing
					// the flag all happen on the UI thread. The empty-string tag is non-null,
					// which is what showTransfer and getBusLineData test as loaded.
					context.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							inListViewForScrollView.setAdapter(new ArrayAdapter<String>(context, R.layout.transer_inner_list_item, R.id.mstation_name, stationNames));
							inListViewForScrollView.setTag("");
							context.hideProgressDialog();
							isCallBacking = false;
						}
					});
				}
			}
		}).start();
	}

	private String subEndWords(String stationName) {
		String lastWords = "站";
		// 模糊查询站名
		if (stationName.endsWith(lastWords)) {
			stationName = stationName.substring(0, stationName.length() - lastWords.length());
		}
		return stationName;
	}

	/**
	 * Holds the views of one row: walk rows fill walk_distance, walkArr and ivStepWalk, and bus
	 * rows fill the other six.
	 */
	private class ViewHolder {
		private ImageView walkArr;
		private Button ivStepBusLine;
		private TextView walk_distance;
		private Button ivStepWalk;
		private TextView st_station;
		private ImageView busArr;
		private TextView staion_num;
		private TextView end_station;
		private TextView line_num;
	}
}
