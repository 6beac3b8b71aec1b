/*
 * Shows a transit route as a list of bus and walking steps and can watch the user's position to
 * raise arrival alerts. onCreate reads the start and end names from the intent and the route from
 * LocSession.line. initData builds one StepModel per route step and hands them to
 * LineDetailAdapter, which also receives bus-line search results. Tapping the alarm area toggles
 * periodic location updates, and each fix goes to MyLocationListenner. The listener picks the step
 * nearest the user, sets that step's start or end markers and calls showDialogAndVibrator, which
 * builds the message, plays a sound, vibrates and switches the alarm off at the destination.
 * initView must run before initData, which sets the list's adapter, and initLocation creates the
 * client that toggleAlarm and onDestroy use.
 */
package com.talrivex.lybus.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.busline.BusLineSearch;
import com.baidu.mapapi.search.core.RouteNode;
import com.baidu.mapapi.search.route.TransitRouteLine;
import com.baidu.mapapi.utils.DistanceUtil;
import com.talrivex.lybus.R;
import com.talrivex.lybus.adapter.LineDetailAdapter;
import com.talrivex.lybus.config.AppConfig;
import com.talrivex.lybus.config.LocSession;
import com.talrivex.lybus.model.StepModel;
import com.talrivex.lybus.utils.BusLocationUtil;
import com.talrivex.lybus.utils.GpsUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DetailPlanActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Public and static, but set from LocSession.line in onCreate before initData reads it; a null
	 * route there makes initData throw.
	 */
	public static TransitRouteLine route = null;
	private LineDetailAdapter adapter;
	private ListView listView;
	private ImageButton backBtn;
	private LocationClient mLocClient;
	private BusLineSearch mBusLineSearch = null;
	private MyLocationListenner myListener = new MyLocationListenner();
	/**
	 * Milliseconds, used both as the interval between location fixes and as the location timeout.
	 */
	private final int mScantime = 8000;
	private AlertDialog dialog;
	private Vibrator vibrator;
	private RouteNode stepSt, stpEnd;
	private TextView start_p, end_p;// 起点标签
	private String st, end;
	private TextView tvStart, tvEnd;// 顶部起点和终点
	private RelativeLayout layAlarm;// 启动到站警告功能
	private boolean isStartAlarm = false;
	/**
	 * Arrival threshold, in whatever unit BusLocationUtil.getDistance returns; the listener
	 * compares every step distance against it.
	 */
	private float nearBy = 0.1f;// 足够近
	/**
	 * One model per route step, in route order, so an index here is a step index; the adapter
	 * shares this list, so flag changes show only after notifyDataSetChanged.
	 */
	private List<StepModel> models;
	private MediaPlayer mediaPlayer = null;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		st = getIntent().getStringExtra("st");
		end = getIntent().getStringExtra("end");
		AppConfig.getInstance().addActivity(this);
		setContentView(R.layout.activity_transfer_detail_plan);
		mBusLineSearch = BusLineSearch.newInstance();
		// The route must be set before initView and initData run, because initData reads it.
		route = LocSession.line;
		initView();
		initData();
		initLocation();
	}

	@Override
	protected void onDestroy() {

		this.hideProgressDialog();

		mBusLineSearch.destroy();
		mBusLineSearch = null;
		// Stops any location updates the alarm started and releases the player, so no alert fires
		// after the screen is gone.
		mLocClient.stop();
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}

	/**
	 * Only configures the client; fixes begin when toggleAlarm(true, ...) calls start.
	 */
	private void initLocation() {
		mLocClient = new LocationClient(getApplicationContext());
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		// Fixes use Baidu's bd09ll latitude and longitude, the form compared against the step
		// locations.
		option.setCoorType("bd09ll");
		option.setScanSpan(mScantime);
		option.setTimeOut(mScantime);
		option.setNeedDeviceDirect(false);
		option.setIsNeedAddress(false);
		mLocClient.setLocOption(option);
	}
	private LatLng userLatLng;// 用户当前经纬度

	/**
	 * Builds the step models: type 2 is a bus ride that keeps its line title, stop count, stop
	 * names and uid, and type 1 is a walk.
	 */
	private void initData() {
		models = new ArrayList<StepModel>();
		List<TransitRouteLine.TransitStep> steps = route.getAllStep();
		for (int i = 0; i < steps.size(); i++) {
			stepSt = steps.get(i).getEntrace();// 获得起点node
			stpEnd = steps.get(i).getExit();// 获得终点node
			if (TransitRouteLine.TransitStep.TransitRouteStepType.BUSLINE == steps.get(i).getStepType()) {//汽车线路			
				int staionNum = steps.get(i).getVehicleInfo().getPassStationNum();
				String busNum = steps.get(i).getVehicleInfo().getTitle();
				String uid = steps.get(i).getVehicleInfo().getUid();
				StepModel model = new StepModel(2, busNum, staionNum, stepSt.getTitle(),
						stpEnd.getTitle(), uid);
				model.setStartLatLng(stepSt.getLocation());
				model.setEndLatLng(stpEnd.getLocation());
				models.add(model);
			} else {//步行			
				// The straight-line length is cut to whole metres, e.g. 350.7 gives "步行350米"; the
				// listener and the alert text later find walk steps by the "步行" substring.
				int dis = (int) DistanceUtil.getDistance(stepSt.getLocation(), stpEnd.getLocation());
				StepModel model = new StepModel(1, "步行" + String.valueOf(dis) + "米", stepSt, stpEnd);
				model.setStartLatLng(stepSt.getLocation());
				model.setEndLatLng(stpEnd.getLocation());
				models.add(model);
			}

		}
		adapter = new LineDetailAdapter(this, models, mBusLineSearch);
		// The adapter also serves as the bus-line search listener, so search results come back to
		// the list rows.
		mBusLineSearch.setOnGetBusLineSearchResultListener(adapter);
		listView.setAdapter(adapter);	}

	private void initView() {
		tvStart = (TextView) findViewById(R.id.tv5);
		tvEnd = (TextView) findViewById(R.id.tv6);
		tvStart.setText(st);
		tvEnd.setText(end);
		layAlarm = (RelativeLayout) findViewById(R.id.layAlarm);
		listView = (ListView) findViewById(R.id.detail_plan);
		backBtn = (ImageButton) findViewById(R.id.ibtnBack);
		View head = LayoutInflater.from(this).inflate(R.layout.transfer_head_view, null);
		View foot = LayoutInflater.from(this).inflate(R.layout.transfer_foot_view, null);
		start_p = (TextView) head.findViewById(R.id.mmmstart_station);
		end_p = (TextView) foot.findViewById(R.id.end_point);
		start_p.setText(st);
		end_p.setText(end);
		// The header and footer are added here, before initData sets the adapter, and show the
		// trip's start and end names.
		listView.addHeaderView(head);// 添加起点item，并且默认不需要在这里获取起名称
		listView.addFooterView(foot);// 添加终点到item

		backBtn.setOnClickListener(this);
		layAlarm.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibtnBack:
			finish();
			break;
		case R.id.layAlarm:// 到站提醒			
			// If the GPS check fails, a dialog offers to open the settings and the alarm state is
			// left unchanged.
			if (!GpsUtils.hasGPSDevice(DetailPlanActivity.this))// 如果没有GPS弹出警告窗
			{
				new AlertDialog.Builder(DetailPlanActivity.this).setTitle("注意")
						.setMessage("需要打开GPS才能使用到站提醒，现在打开GPS？")
						.setPositiveButton(R.string.confirmOK, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								GpsUtils.openSetting(DetailPlanActivity.this);
							}
						}).setNegativeButton(R.string.confirmCancel, null).setCancelable(false).show();
				return;
			}
			if (isStartAlarm) {
				isStartAlarm = false;
			} else {
				isStartAlarm = true;
			}
			toggleAlarm(isStartAlarm,false);
			break;
		}
	}

	/**
	 * Applies the alarm state to the button and the location client. When stopping, it clears
	 * every step marker; showEnd then marks only the last step's end, as done once the destination
	 * is reached.
	 */
	private void toggleAlarm(boolean start,boolean showEnd) {
		isStartAlarm = start;
		TextView tvAlerm = (TextView) layAlarm.findViewById(R.id.tvAlerm);
		ImageView ivClock = (ImageView) layAlarm.findViewById(R.id.ivClock);
		if (!start) {
			layAlarm.setBackgroundColor(getResources().getColor(R.color.blue));
			ivClock.setImageResource(R.drawable.clock);
			if(mediaPlayer!=null)
				mediaPlayer.stop();
			tvAlerm.setTextColor(this.getResources().getColor(R.color.white));
			tvAlerm.setText("到站提醒");
			mLocClient.stop();
			if (vibrator != null) {
				vibrator.cancel();
			}
			// 关闭起止站点的标志
			for (StepModel model : models) {
				model.setShowStartLocation(false);
				model.setShowEndLocation(false);
			}
			if(showEnd)
				models.get(models.size()-1).setShowEndLocation(true);
			adapter.notifyDataSetChanged();
			return;
		} else {
			layAlarm.setBackgroundColor(getResources().getColor(R.color.titleBack));
			tvAlerm.setText("取消到站提醒");
			tvAlerm.setTextColor(this.getResources().getColor(R.color.white));
			ivClock.setImageResource(R.drawable.clock);
			// requestLocation asks for a fix at once rather than waiting the first 8000 ms
			// interval.
			mLocClient.start();
			mLocClient.requestLocation();

			// The start path only confirms with a message; vibration and sound come later from
			// showDialogAndVibrator.
			alert("设置成功！我们将在换乘站为您进行到站提醒");
		}
	}

	/**
	 * <p>
	 * Title: MyLocationListenner
	 * </p>
	 * <p>
	 * Description: 自动定位事件监听
	 * </p>
	 */
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(final BDLocation info) {
			if (info == null)
				return;
			
			// Overwritten on every fix, so it always holds the latest position.
			userLatLng = new LatLng(info.getLatitude(), info.getLongitude());
			// 定位失败时经纬度为4.9E-324，直接忽略
			 if ("4.9E-324".equals(String.valueOf(userLatLng.longitude)) ||
			 "4.9E-324".equals(String.valueOf(userLatLng.latitude))) {				 
			 return;			 
			 }
			// minDistance of -1 means no step has been measured yet in this fix.
			double minDistance = -1, dis, distStart;
			int minIndex = -1;
			boolean showStart = false;
			StepModel step;
			for (int i = 0; i < models.size(); i++) {
				step = models.get(i);
				// Whether this step is measured from its boarding stop.
				boolean atStart = false;
				// A final walking step is measured from where the walk begins, less 0.06, so it
				// counts as reached slightly early.
				if(step.getDistance()!=null&&step.getDistance().contains("步行")&&i==models.size()-1)
{
					dis = BusLocationUtil.getDistance(userLatLng.latitude, userLatLng.longitude,
						 step.getStartLatLng().latitude, step.getStartLatLng().longitude)-0.06;
				}
				else{
				
				 // For other steps the distance depends on position. The last step uses its end
				 // less 0.06. A step whose start is within nearBy while its end is not uses the
				 // start and sets atStart, e.g. distStart 0.05 and distEnd 0.8 give 0.05. Any
				 // other step uses its end.
				 double distEnd = BusLocationUtil.getDistance(userLatLng.latitude, userLatLng.longitude,
						 step.getEndLatLng().latitude, step.getEndLatLng().longitude);
				 distStart = BusLocationUtil.getDistance(userLatLng.latitude, userLatLng.longitude,
						 step.getStartLatLng().latitude, step.getStartLatLng().longitude);				 
				 if(i==models.size()-1)//如果是最后一个站
				 {
					 dis=distEnd-0.06;
				 }
				 else if(distStart<nearBy&&distEnd>nearBy)//第一次出现，最近在出发点				 
					{
						dis = distStart;
						atStart = true;
					}
					else
					{
						dis = distEnd;
					}
				}
			
				// The first step measured seeds the minimum.
				if (minDistance == -1) {
					minDistance = dis;
					minIndex = i;
				} 
				
				// With <= a later step wins a tie, so with equal distances the step further along
				// the route is chosen. showStart tells whether the chosen step is near its boarding
				// stop.
				if(dis<=minDistance)
					{
					showStart = atStart;
					minDistance = dis;
					minIndex = i;
				} 
				if(i==models.size()-1&&dis<=minDistance)//如果是最后一站，而且距离小于等于当前最小距离
					{
					minDistance=dis;
					minIndex=i;
				}	
			}
			// The nearest step is found on every fix, but alerts fire only when it is within
			// nearBy.
			StepModel curStepModel = models.get(minIndex);
			if (minDistance < nearBy) {
				// At the final step, markers on all other steps are cleared first.
				if(minIndex==models.size()-1)//如果到终点
				{
					for(int i=0;i<models.size();i++)
					{
						if(i!=minIndex)
						{
							StepModel stepModel = models.get(i);
							stepModel.setShowEndLocation(false);
							stepModel.setShowStartLocation(false);
						}
					}
					// A final walk alerts once: its end flag is set before the alert, and on later
					// fixes that set flag stops a repeat.
					if(curStepModel.getDistance()!=null&&curStepModel.getDistance().contains("步行"))
					{
						if(!curStepModel.isShowEndLocation())//步行尚未到达
						{
							for(StepModel model : models){
								model.setShowStartLocation(false);
								model.setShowEndLocation(false);
							}
							curStepModel.setShowEndLocation(true);
							adapter.notifyDataSetChanged();
							showDialogAndVibrator(false, curStepModel,models.size(),minIndex);	
						}
					}
					else//其他情况
					{				
						// A final bus step takes two fixes. The first sets its end flag and alerts
						// with showStart true, a transfer message. The next swaps to the start
						// flag and alerts with false, which gives the destination message and
						// stops the alarm.
						if(curStepModel.isShowEndLocation())
						{
							curStepModel.setShowStartLocation(true);
							curStepModel.setShowEndLocation(false);
							adapter.notifyDataSetChanged();
							showDialogAndVibrator(false, curStepModel,models.size(),minIndex);	
						}
						else if(!curStepModel.isShowEndLocation()&&!curStepModel.isShowStartLocation())
						{
							curStepModel.setShowStartLocation(false);
							curStepModel.setShowEndLocation(true);
							adapter.notifyDataSetChanged();
							showDialogAndVibrator(true, curStepModel,models.size(),minIndex);
						}
					}								
				}
				else// 普通站
				{
					// When the same step is nearest as on the previous fix, showStart picks
					// whether its start or end is announced, and each flag check lets that alert
					// fire once.
					if(lastMinIndex!=-1&&lastMinIndex==minIndex)
					{
						if(lastMinIndex==minIndex)
						{
							if(showStart)
							{
								if(!curStepModel.isShowStartLocation())					
								{
									for(StepModel model : models){
										model.setShowStartLocation(false);
									}
		
									curStepModel.setShowStartLocation(true);
									adapter.notifyDataSetChanged();
									showDialogAndVibrator(true, curStepModel,models.size(),minIndex);
								}
							}
							else
							{
								if(!curStepModel.isShowEndLocation())
								{
									for(StepModel model : models){
										model.setShowEndLocation(false);
									}
									curStepModel.setShowEndLocation(true);
									adapter.notifyDataSetChanged();
									showDialogAndVibrator(false, curStepModel,models.size(),minIndex);
								}
							}
						}									
					}
					else{// true if start location already appeared.					
						// When the nearest step has changed since the last fix, the step's start
						// is marked and one alert fires, worded by showStart.
						if(!curStepModel.isShowStartLocation())					
						{
							for(StepModel model : models){
								model.setShowStartLocation(false);
							}
	
							curStepModel.setShowStartLocation(true);
							adapter.notifyDataSetChanged();
							if (showStart) {
								showDialogAndVibrator(true, curStepModel,models.size(),minIndex);
							} else {
								showDialogAndVibrator(false, curStepModel,models.size(),minIndex);
							}
						}
					}
				}			
			}
			// Recorded even when no step is within range, so the next fix compares against the
			// latest nearest step.
			lastMinIndex = minIndex;
		}
	}

	/**
	 * Builds the alert text from where curIndex falls in the route, with length as the step count.
	 * Any earlier dialog is dismissed first, so only one is ever on screen.
	 */
	private void showDialogAndVibrator(boolean showStart, StepModel model, int length, int curIndex) {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		String message = "";
		
		// On a first step that is a walk, the text points to models.get(1), the ride the walk
		// leads to.
		if(curIndex==0&&length>1)//如果第一站(且不是唯一的一步)
		{
			if(model.getDistance()!=null&&model.getDistance().contains("步行"))
			{
				StepModel nextModel = models.get(1);
				message = models.get(0).getDistance()+"，到达"+nextModel.getStepStart()+"，乘坐"+nextModel.getBusNo();
			}
			else
				message = "下一步：到达"+model.getStepStart()+"，乘坐"+model.getBusNo();
		}
		else if(curIndex==length-1)//如果是最后一站
		{
			if(model.getDistance()!=null&&model.getDistance().contains("步行"))
			{	
				String targetStep;
				// If the walk has no start name, the previous step's exit name is used instead, or
				// the start of the route when the walk is its only step.
				if(model.getStepStart()==null)
				{
					// A walk with no start name is named by the previous step's exit, or by the
					// trip start when it is the only step.
					targetStep = curIndex > 0 ? models.get(curIndex-1).getStepEnd() : st;
				}
				else
					targetStep = model.getStepStart();
				message="您即将到达"+targetStep+"，下一步："+
					model.getDistance()+"到达"+end+"，到站提醒结束";	
				// Ending the alarm stops location updates and leaves only the last step's end
				// marked.
				toggleAlarm(false, true);
			}
			else{
				if(showStart)
					message="您即将到达"+model.getStepStart()+"，请换乘"+model.getBusNo();
				else if(!showStart)
				{
					message="您即将到达"+end+"，到站提醒结束";
					toggleAlarm(false, true);
				}			
			}						
		}
		else{
			if(showStart)
			{
				message="您即将到达"+model.getStepStart()+"，请换乘"+model.getBusNo();
			}
			else
			{
				message="您即将到达"+model.getStepEnd()+"，下一步：";
				// This branch runs only when curIndex is below length-1, so curIndex+1 is always a
				// valid index.
				StepModel nextModel = models.get(curIndex+1);
				if(nextModel.getDistance()!=null&&nextModel.getDistance().contains("步行"))		
				{
					// A walk with no stations and no start name is described by the stop it leads to,
					// or by the destination when it is the last step.
					if(nextModel.getStationNum()==0&&nextModel.getStepStart()==null)
					{
						if(curIndex+2<models.size())
							message+=nextModel.getDistance()+"到达"+models.get(curIndex+2).getStepStart();
						else
							message+=nextModel.getDistance()+"到达"+end;
					}
					else
						message+=nextModel.getDistance()+"到达"+nextModel.getStepStart()+"，换乘"+nextModel.getBusNo();
				}
				else
					message+="到达"+nextModel.getStepStart()+"，换乘"+nextModel.getBusNo();
			}
		}
		// The dialog can't be cancelled by back or outside taps; its button stops the sound and
		// the vibration.
		dialog = new AlertDialog.Builder(this).setTitle("洛阳手机公交提醒您").setMessage(message)
				.setCancelable(false).setPositiveButton("好的", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if(mediaPlayer!=null&&mediaPlayer.isPlaying())
							mediaPlayer.stop();
						vibrator.cancel();
					}
				}).show();		
		// Each alert plays the sound from the start, replacing any player still running.
		playMp3();
		// The vibrator is first fetched here, so it stays null until the first alert; toggleAlarm
		// checks for that.
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// The pattern waits 100 ms, vibrates 400 ms, pauses 100 ms and vibrates 400 ms.
		long[] pattern = { 100, 400, 100, 400 };
		// -1表示不重复
		vibrator.vibrate(pattern, -1);
	}
	/**
	 * Plays the bundled sound. Any previous player is stopped and released before a new one is
	 * made, so only one exists. On an IOException the trace is printed and no sound plays.
	 */
	private void playMp3() {
	    AssetManager assets = getAssets();
	    try {
			
			AssetFileDescriptor fileDescriptor = assets.openFd("orange.mp3");
			if(mediaPlayer!=null) {
				mediaPlayer.stop();
				mediaPlayer.release();
			}
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(),
			        fileDescriptor.getLength());   
			// The caller owns the asset descriptor, and it is closed once setDataSource has read
			// it.
			fileDescriptor.close();
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * -1 means no fix has been handled yet, so the first fix in range takes the changed-step
	 * branch.
	 */
	private int lastMinIndex=-1;
	@Override
	public void onBackPressed() {
		finish();
	}

}
