/*
 * Binds a list of SimpleModel stations to horizontal_list_item rows for a horizontal bus line
 * view. getView reuses rows through a ViewHolder tag. It colours the name red at the position
 * stored by setSelectIndex and black elsewhere, and chooses a coloured, grey or missing bus icon
 * from hasBus and busOn. setSelectIndex only stores the index; rows pick it up the next time
 * getView runs for them.
 */
package com.talrivex.lybus.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrivex.lybus.R;
import com.talrivex.lybus.model.SimpleModel;

import java.util.List;

/**
 * 公交线路 水平 Bus LIne Detail 的Adapter
 * 
 */
public class HorizontalListViewAdapter extends BaseAdapter {
	private List<SimpleModel> mSimpleModels;
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * The default of -1 matches no position, so every name starts black.
	 */
	private int selectIndex = -1;

	public HorizontalListViewAdapter(Context context, List<SimpleModel> simpleModels) {
		this.mContext = context;
		this.mSimpleModels = simpleModels;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mSimpleModels.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the SimpleModel at that position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.horizontal_list_item, null);
			viewHolder.ivBusLeft = ((ImageView) convertView.findViewById(R.id.ivBusLeft));
			viewHolder.ivBusCenter = ((ImageView) convertView.findViewById(R.id.ivBusCenter));
			viewHolder.tvStation = ((TextView) convertView.findViewById(R.id.tvStation));
			viewHolder.tvIndex = ((TextView) convertView.findViewById(R.id.tvCount));
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The colour is set on every bind, in both branches, so a recycled row never keeps red
		// from an earlier position.
		if (position == selectIndex) {
			viewHolder.tvStation.setTextColor(Color.RED);
		} else {
			viewHolder.tvStation.setTextColor(Color.BLACK);
		}
		viewHolder.tvStation.setSelected(true);
		SimpleModel simpleModel = mSimpleModels.get(position);

		if (simpleModel.hasBus) {
			if (simpleModel.busOn) {
				viewHolder.ivBusCenter.setImageResource(R.drawable.bus_ico);
			} else {
				viewHolder.ivBusCenter.setImageResource(R.drawable.bus_ico_gray);
			}
		} else {
			viewHolder.ivBusCenter.setImageDrawable(null);
		}
		// Brackets are swapped for the ⌒ and ︶ glyphs, so "A(B)" becomes "A⌒B︶". The result is
		// written back into the model, so later binds find nothing left to replace.
		simpleModel.name = simpleModel.name.replace("(", "⌒");
		simpleModel.name = simpleModel.name.replace(")", "︶");
		viewHolder.tvStation.setText(simpleModel.name);
		viewHolder.tvIndex.setText(simpleModel.index);

		return convertView;
	}

	private static class ViewHolder {
		private ImageView ivBusLeft;
		private ImageView ivBusCenter;
		private TextView tvStation;
		private TextView tvIndex;
	}

	public void setSelectIndex(int i) {
		selectIndex = i;
	}
}
