/*
 * Builds a row of text tabs from the attached ViewPager's adapter, one per page, titled by
 * getPageTitle or by a 1-based number. It registers itself as the pager's page-change listener. A
 * page selection colours and centres the matching tab, and a tab click selects its page. An
 * outside OnPageChangeListener set via setOnPageChangeListener receives every page event
 * forwarded. setViewPager must be called before notifyDataSetChanged or setCurrentItem, which both
 * read mViewPager.
 */
package com.talrivex.lybus.appwidget;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * ViewPager 的标签指示器：每页一个标签（页标题），高亮当前页，点击标签切换页面
 */
public class TabPageIndicator extends HorizontalScrollView implements PageIndicator {
	private final LinearLayout mTabLayout;
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;

	public TabPageIndicator(Context context) {
		this(context, null);
	}

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		// fillViewport stretches the tab row to the full width when the tabs are narrower, so the
		// weight-1 tabs share that width.
		setFillViewport(true);
		mTabLayout = new LinearLayout(context);
		addView(mTabLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setViewPager(ViewPager view) {
		// Re-attaching the same pager returns early, so the listener is not added twice and the
		// tabs are not rebuilt.
		if (mViewPager == view) {
			return;
		}
		if (mViewPager != null) {
			mViewPager.removeOnPageChangeListener(this);
		}
		mViewPager = view;
		view.addOnPageChangeListener(this);
		// Tabs are rebuilt for the new pager's adapter, so that adapter must already be set on the
		// pager.
		notifyDataSetChanged();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void notifyDataSetChanged() {
		mTabLayout.removeAllViews();
		PagerAdapter adapter = mViewPager.getAdapter();
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			CharSequence title = adapter.getPageTitle(i);
			TextView tab = new TextView(getContext());
			// A page without a title shows its 1-based number; page 0 is labelled "1".
			tab.setText(title == null ? String.valueOf(i + 1) : title);
			tab.setGravity(Gravity.CENTER);
			// 10 dp horizontal and 5 dp vertical padding, converted to pixels with the screen
			// density.
			int pad = (int) (10 * getResources().getDisplayMetrics().density);
			tab.setPadding(pad, pad / 2, pad, pad / 2);
			final int index = i;
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mViewPager.setCurrentItem(index);
				}
			});
			// Width 0 with weight 1 gives every tab an equal share of the row.
			mTabLayout.addView(tab, new LinearLayout.LayoutParams(0,
					LayoutParams.MATCH_PARENT, 1));
		}
		// The highlight is restored for the pager's current page after the rebuild.
		setCurrentItem(mViewPager.getCurrentItem());
		requestLayout();
	}

	@Override
	public void setCurrentItem(int item) {
		// The guard stops a loop: setting the pager fires onPageSelected, which calls back here
		// with the same item, and then it is not set again.
		if (mViewPager.getCurrentItem() != item) {
			mViewPager.setCurrentItem(item);
		}
		for (int i = 0; i < mTabLayout.getChildCount(); i++) {
			TextView tab = (TextView) mTabLayout.getChildAt(i);
			boolean selected = i == item;
			tab.setSelected(selected);
			tab.setTextColor(selected ? Color.rgb(0x1e, 0x88, 0xe5) : Color.GRAY);
			if (selected) {
				// This scrolls so the tab sits in the middle. A tab at left 300 and 100 wide in a
				// 500 wide view scrolls to 300 - 200 = 100.
				smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
			}
		}
	}

	/**
	 * Only one outside listener is kept, because the indicator itself occupies the pager's
	 * listener slot and forwards every page event.
	 */
	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// The tab state is updated before the outside listener hears of the selection.
		setCurrentItem(position);
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}
}
