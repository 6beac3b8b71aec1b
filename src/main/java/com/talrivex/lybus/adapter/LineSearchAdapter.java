/*
 * Adapts a list of SimpleModel to two-line rows from the platform's simple_list_item_2 layout. The
 * first line shows the model's name and the second its Address. Rows are recycled, and the count
 * treats a null list as empty.
 */
package com.talrivex.lybus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talrivex.lybus.model.SimpleModel;

import java.util.List;

/**
 * 线路/站点搜索结果列表：名称 + 地址（起点-终点）
 */
public class LineSearchAdapter extends BaseAdapter {
	private Context mContext;
	private List<SimpleModel> mList;

	public LineSearchAdapter(Context context, List<SimpleModel> list) {
		mContext = context;
		mList = list;
	}

	@Override
	public int getCount() {
		// A null list gives zero rows, so the ListView never calls getItem or getView, which read
		// the list without a null check.
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A recycled row already has the two TextViews, so only a new row is inflated; both texts
		// are then overwritten for the current position.
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(
					android.R.layout.simple_list_item_2, parent, false);
		}
		SimpleModel model = mList.get(position);
		((TextView) view.findViewById(android.R.id.text1)).setText(model.name);
		((TextView) view.findViewById(android.R.id.text2)).setText(model.Address);
		return view;
	}
}
