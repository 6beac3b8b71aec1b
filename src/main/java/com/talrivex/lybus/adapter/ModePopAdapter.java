/*
 * Fills the start/end picker popup. Each HashMap row gives a name, an optional info line and
 * latitude/longitude values. Tapping a row parses those coordinates and calls the ICallBack with
 * the adapter's type tag, the row name and a LatLng. Which picker this adapter serves (start or
 * end) is fixed at construction and is passed back unchanged on every tap.
 */
package com.talrivex.lybus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.talrivex.lybus.common.ICallBack;

import java.util.HashMap;
import java.util.List;

/**
 * 换乘起点/终点选择弹窗的列表，点击一行回调 runCallBack(type, name, 经纬度)
 */
public class ModePopAdapter extends BaseAdapter {
	private Context mContext;
	private String mType; // "start" 或 "end"
	private String mKeyword; // 查询关键字
	private List<HashMap<String, Object>> mData;
	private ICallBack mCallBack;

	public ModePopAdapter(Context context, String type, String keyword,
			List<HashMap<String, Object>> data, ICallBack callBack) {
		mContext = context;
		mType = type;
		mKeyword = keyword;
		mData = data;
		mCallBack = callBack;
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(
					android.R.layout.simple_list_item_2, parent, false);
		}
		final HashMap<String, Object> item = mData.get(position);
		((TextView) view.findViewById(android.R.id.text1)).setText(String.valueOf(item.get("name")));
		Object info = item.get("info");
		((TextView) view.findViewById(android.R.id.text2)).setText(info == null ? "" : info.toString());
		// The listener is set again on every getView because a recycled row still holds the
		// listener for its old position; the new one captures the current item.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The values are parsed from their string form, so Double or String entries both
				// work. A missing key throws NullPointerException and a non-numeric value throws
				// NumberFormatException inside the click.
				LatLng latLng = new LatLng(Double.valueOf(item.get("latitude").toString()),
						Double.valueOf(item.get("longitude").toString()));
				mCallBack.runCallBack(mType, String.valueOf(item.get("name")), latLng);
			}
		});
		return view;
	}
}
