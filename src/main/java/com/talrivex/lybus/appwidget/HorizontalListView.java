/*
 * A single-row horizontal list that adds one child per adapter item, lays the children out left to
 * right and scrolls by drag or fling. mDataChanged is the link between the adapter and layout. The
 * data observer and setAdapter set it and request layout, and the next onMeasure rebuilds the
 * children. onLayout then computes mMaxScrollX, the bound used by every scroll path through clamp.
 * Touches pass through a GestureDetector before normal dispatch, and a single tap is matched
 * against child hit rectangles to fire the item click.
 */
package com.talrivex.lybus.appwidget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * 水平滚动的列表：所有条目排成一行，可左右拖动/滑动，点击条目回调 OnItemClickListener
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	private ListAdapter mAdapter;
	/**
	 * Starts true so the first measure pass builds the children even when the adapter was set
	 * before attach.
	 */
	private boolean mDataChanged = true;
	/**
	 * Widest allowed scrollX: total content width minus the view's width, never below 0; it is
	 * recomputed on every layout.
	 */
	private int mMaxScrollX = 0;
	private final Scroller mScroller;
	private final GestureDetector mGesture;

	/**
	 * Both a change and an invalidation trigger the same full rebuild on the next layout.
	 */
	private final DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Touching down stops a running fling. Returning true makes the detector keep
				// delivering the scroll, fling and tap that follow.
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX is positive when the finger moves left, so the content scrolls right.
				// For example, scrollX 50 with a 30 px drag left gives 80, capped at mMaxScrollX.
				scrollTo(clamp(getScrollX() + (int) distanceX), 0);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// The velocity is negated because a leftward swipe (negative velocityX) must
				// increase scrollX; the fling is bounded to 0..mMaxScrollX horizontally and fixed
				// at 0 vertically.
				mScroller.fling(getScrollX(), 0, (int) -velocityX, 0, 0, mMaxScrollX, 0, 0);
				postInvalidate();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Hit rectangles are in content coordinates, so the scroll offset is added. A tap
				// at x=20 while scrolled by 300 tests the point 320.
				int x = (int) e.getX() + getScrollX();
				int y = (int) e.getY() + getScrollY();
				Rect rect = new Rect();
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					child.getHitRect(rect);
					if (rect.contains(x, y)) {
						// Every adapter item has exactly one child in the same order, so the child
						// index is also the adapter position.
						performItemClick(child, i, mAdapter.getItemId(i));
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The observer is moved from the old adapter to the new one, so changes to the old adapter
		// no longer rebuild this view.
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}
		// Old children are dropped without reuse, and scrolling restarts at 0 for the new data.
		removeAllViewsInLayout();
		mScroller.forceFinished(true);
		scrollTo(0, 0);
		mDataChanged = true;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	/** 数据变化后重建条目，旧的条目 View 作为 convertView 重用 */
	private void fillChildren() {
		// Children are copied first because removeAllViewsInLayout empties the list; old views are
		// then offered to the adapter by matching index.
		View[] old = new View[getChildCount()];
		for (int i = 0; i < old.length; i++) {
			old[i] = getChildAt(i);
		}
		removeAllViewsInLayout();
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		for (int i = 0; i < count; i++) {
			View child = mAdapter.getView(i, i < old.length ? old[i] : null, this);
			LayoutParams lp = child.getLayoutParams();
			if (lp == null) {
				// A child with no params gets content width and full height, which onMeasure
				// relies on when reading lp.width and lp.height.
				lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			}
			// addViewInLayout does not request another layout, so this call is safe inside
			// onMeasure.
			addViewInLayout(child, -1, lp, true);
		}
		mDataChanged = false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mDataChanged) {
			fillChildren();
		}
		int vPad = getPaddingTop() + getPaddingBottom();
		int maxHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams lp = child.getLayoutParams();
			// A positive fixed width is used exactly; anything else, including MATCH_PARENT, is
			// measured UNSPECIFIED so each item takes its natural width.
			int childWidthSpec = lp.width > 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			child.measure(childWidthSpec, getChildMeasureSpec(heightMeasureSpec, vPad, lp.height));
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}
		// The width follows the parent's spec, and the height is the tallest child plus vertical
		// padding, limited by the height spec.
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(maxHeight + vPad, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int x = getPaddingLeft();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(),
					getPaddingTop() + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		// For example, children totalling 600 px in a 400 px wide view with no padding give
		// mMaxScrollX 200; content narrower than the view gives 0.
		mMaxScrollX = Math.max(0, x + getPaddingRight() - (right - left));
		// Re-clamping keeps the current scroll valid when the content became shorter, for example
		// after the adapter shrank.
		scrollTo(clamp(getScrollX()), 0);
	}

	private int clamp(int scrollX) {
		return Math.max(0, Math.min(scrollX, mMaxScrollX));
	}

	@Override
	public void computeScroll() {
		// While the fling is running, each frame moves to its next x and schedules another frame;
		// the clamp stops overshoot when the bounds changed mid-fling.
		if (mScroller.computeScrollOffset()) {
			scrollTo(clamp(mScroller.getCurrX()), 0);
			postInvalidate();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector sees every event before children do, and the event counts as handled if
		// either side consumed it, so the view keeps receiving the gesture.
		boolean handled = mGesture.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev) || handled;
	}
}
