/*
 * Base for PagerAdapters whose pages are plain Views built by getView. A page View removed in
 * destroyItem is kept in a queue and handed back as convertView for the next page created.
 */
package com.talrivex.lybus.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedList;

/**
 * 页面由 getView 生成的 PagerAdapter，销毁的页面 View 作为 convertView 重用
 */
public abstract class RecyclingPagerAdapter extends PagerAdapter {
	private final LinkedList<View> mScrapViews = new LinkedList<View>();

	public abstract View getView(int position, View convertView, ViewGroup container);

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// poll returns null when no page has been destroyed yet, so getView must inflate a fresh
		// view whenever convertView is null.
		View view = getView(position, mScrapViews.poll(), container);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View view = (View) object;
		container.removeView(view);
		mScrapViews.add(view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the View itself as the page key, so identity comparison is
		// enough.
		return view == object;
	}
}
