/*
 * Supplies ImageView pages for a ViewPager from a list of string pairs, loading each page's image
 * from the pair's second value through the shared LocSession.IMAGE_SD_CACHE. The constructor
 * registers callbacks on that shared cache: they show a placeholder while an image loads, set the
 * decoded bitmap on success and log failures. With setInfiniteLoop(true) and a non-empty list,
 * getCount reports Integer.MAX_VALUE and getPosition maps every page index back into the list by
 * modulo.
 */
package com.talrivex.lybus.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.trinea.android.common.entity.FailedReason;
import cn.trinea.android.common.service.impl.ImageSDCardCache;
import cn.trinea.android.common.util.ListUtils;

import com.talrivex.lybus.R;
import com.talrivex.lybus.config.LocSession;
import com.talrivex.lybus.utils.LogHelper;
import com.talrivex.lybus.utils.ViewHelper;

import java.util.List;

/**
 * PagerAdapter for ViewPager, which shows images on UI. <br />
 * Images here use {@link ImageSDCardCache}.
 */
public class ImagePagerAdapter extends RecyclingPagerAdapter {

	private Context context;
	private List<Pair<String, String>> imageUrlList;
	/**
	 * Looping starts off; setInfiniteLoop returns this, so it can be chained after the
	 * constructor.
	 */
	private boolean isInfiniteLoop;
	private int size;

	public ImagePagerAdapter(Context context, List<Pair<String, String>> imageUrlList) {
		this.context = context;
		this.imageUrlList = imageUrlList;
		// size is fixed at construction. An empty list has no pages, even with the infinite loop on.
		this.size = ListUtils.getSize(imageUrlList);
		isInfiniteLoop = false;

		ImageSDCardCache.OnImageSDCallbackListener imageCallBack = new ImageSDCardCache.OnImageSDCallbackListener() {

			@Override
			public void onPreGet(String imageUrl, View view) {
				((ImageView) view).setImageResource(R.drawable.list_thumbnail_loading_ss);

			}

			@Override
			public void onGetSuccess(String imageUrl, String imagePath, View view, boolean isInCache) {
				ImageView imageView = (ImageView) view;
				// The file at the cached path is decoded at full size. If decoding yields null,
				// the loading placeholder stays.
				Bitmap bm = BitmapFactory.decodeFile(imagePath);
				if (bm != null) {
					imageView.setImageBitmap(bm);
				}

			}

			@Override
			public void onGetNotInCache(String imageUrl, View view) {
			}

			@Override
			public void onGetFailed(String imageUrl, String imagePath, View view, FailedReason failedReason) {
				// A failed load is only logged, so the page keeps the placeholder set in onPreGet.
				LogHelper.log(failedReason.toString());
			}
		};

		LocSession.IMAGE_SD_CACHE.setOnImageSDCallbackListener(imageCallBack);
	}

	@Override
	public int getCount() {
		// Infinite loop
		return isInfiniteLoop && size > 0 ? Integer.MAX_VALUE : ListUtils.getSize(imageUrlList);
	}

	/**
	 * get really position
	 */
	private int getPosition(int position) {
		// With looping on, page 7 of a 3-image list maps to 7 % 3 = 1. getCount only reports the
		// looping count when size is above zero, so the modulo never runs with a zero divisor for
		// pages it reports.
		return isInfiniteLoop ? position % size : position;
	}

	@Override
	public View getView(int position, View view, ViewGroup container) {
		ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			// A new page is a bare ImageView that is also stored in its own holder.
			view = holder.imageView = new ImageView(context);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// Only the second element of each pair, the image URL, is read here.
		LocSession.IMAGE_SD_CACHE.get(imageUrlList.get(getPosition(position)).second, holder.imageView);
		holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// Each page is sized on every bind to the full screen width and 150 dp of height,
		// converted to pixels.
		holder.imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewHelper.getDisplayMetrics(context).widthPixels, ViewHelper.dip2px(context, 150.0F)));
		return view;
	}

	private static class ViewHolder {
		ImageView imageView;
	}

	/**
	 * @return the isInfiniteLoop
	 */
	public boolean isInfiniteLoop() {
		return isInfiniteLoop;
	}

	/**
	 * @param isInfiniteLoop
	 *            the isInfiniteLoop to set
	 */
	public ImagePagerAdapter setInfiniteLoop(boolean isInfiniteLoop) {
		this.isInfiniteLoop = isInfiniteLoop;
		return this;
	}
}
