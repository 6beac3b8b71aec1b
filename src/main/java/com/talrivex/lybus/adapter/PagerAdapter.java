/*
 * Holds the home ViewPager's fragments in a plain list. The position of each page is the order in
 * which addFragment was called.
 */
package com.talrivex.lybus.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页 ViewPager 的 Fragment 适配器，页面顺序即添加顺序
 */
public class PagerAdapter extends FragmentPagerAdapter {
	private List<Fragment> mFragments = new ArrayList<Fragment>();

	public PagerAdapter(FragmentManager fm) {
		super(fm);
	}

	public void addFragment(Fragment fragment) {
		mFragments.add(fragment);
		// Notifying here lets an attached ViewPager read the new count; without it the pager keeps
		// its old page count.
		notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position) {
		return mFragments.get(position);
	}

	@Override
	public int getCount() {
		return mFragments.size();
	}
}
