/*
 * Shows history entries by name. The three clear-history entries appear as centred action rows
 * without the time and more icons, and every other entry appears as a normal row with both icons.
 */
package com.talrivex.lybus.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrivex.lybus.R;
import com.talrivex.lybus.model.SimpleModel;

import java.util.List;

public class SearchHistoryAdapter extends BaseAdapter {

	private List<SimpleModel> mList;
	private Context mContext;

	public SearchHistoryAdapter(Context context, List<SimpleModel> list) {
		this.mList = list;
		this.mContext = context;
	}

	@Override
	public int getCount() {
		// The list must not be null.
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			view = LayoutInflater.from(mContext).inflate(R.layout.history_list_item, null);
			holder.tvSTitle = (TextView) view.findViewById(R.id.tvSTitle);
			holder.ivMore = (ImageView) view.findViewById(R.id.ivMore);
			holder.ivTime = (ImageView) view.findViewById(R.id.ivTime);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		SimpleModel model = mList.get(position);
		// Both branches set gravity, icon visibility and colour because a recycled row may carry
		// the other style. Only a name equal to one of the three labels gets the centred action
		// look.
		if(model.name.equals("清除常用线路") || model.name.equals("清除常用站点") || model.name.equals("清除常用方案")){
			holder.tvSTitle.setGravity(Gravity.CENTER);
			holder.ivTime.setVisibility(View.GONE);
			holder.ivMore.setVisibility(View.GONE);
			holder.tvSTitle.setTextColor(mContext.getResources().getColor(R.color.black));
		}else{
			holder.tvSTitle.setGravity(Gravity.CENTER_VERTICAL);
			holder.ivTime.setVisibility(View.VISIBLE);
			holder.ivMore.setVisibility(View.VISIBLE);
			holder.tvSTitle.setTextColor(mContext.getResources().getColor(R.color.black));
		}
		holder.tvSTitle.setText(model.name);
		return view;
	}

	private class ViewHolder {
		public TextView tvSTitle;
		public ImageView ivMore;
		public ImageView ivTime;
	}

}
