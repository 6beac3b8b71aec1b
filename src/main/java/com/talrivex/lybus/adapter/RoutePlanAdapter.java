/*
 * Renders each route plan as a numbered row showing its line names and a summary of duration,
 * distance in kilometres and a count, reusing rows through a ViewHolder kept in the row tag.
 */
package com.talrivex.lybus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talrivex.lybus.R;
import com.talrivex.lybus.model.BusLineModel;
import com.talrivex.lybus.utils.DateUtils;

import java.util.List;

public class RoutePlanAdapter extends ArrayAdapter<BusLineModel> {

	
	private LayoutInflater inflater;
	private List<BusLineModel> lineModels;
	public RoutePlanAdapter(Context context, int textViewResourceId,List<BusLineModel> lineModels) {
        super(context,textViewResourceId, lineModels);
        // This is the same list handed to ArrayAdapter; getView reads rows from it by position.
        this.lineModels = lineModels;
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			inflater = LayoutInflater.from(parent.getContext());
			convertView = inflater.inflate(R.layout.route_plane_list_item_new, null);
			viewHolder = new ViewHolder();
			viewHolder.planeNumber = (TextView) convertView.findViewById(R.id.plane_number);
			viewHolder.stationName = (TextView) convertView.findViewById(R.id.station_name);
			viewHolder.stationInfo = (TextView) convertView.findViewById(R.id.stations_info);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		// Rows are numbered from 1, so position 0 shows "1".
		viewHolder.planeNumber.setText("" + (position + 1));
		viewHolder.stationName.setText(lineModels.get(position).getBusLineNames());
		// Duration is formatted by DateUtils.getHour. Distance is divided by 1000 with integer
		// division, so 12500 shows as 12 km and anything under 1000 shows as 0. The third slot,
		// before 站, takes getSteps.
		viewHolder.stationInfo.setText(String.format("全程约" + "%s"+" 共%s公里 共%s站", DateUtils.getHour(Long.valueOf(lineModels.get(position).getDuration())), 
				                   (Integer.valueOf(lineModels.get(position).getDistance()).intValue()/1000), 
				                   lineModels.get(position).getSteps()));
    	
		return convertView;
	}
	static class ViewHolder {
		public TextView planeNumber;
		public TextView stationName;
		public TextView stationInfo;
	}
}
