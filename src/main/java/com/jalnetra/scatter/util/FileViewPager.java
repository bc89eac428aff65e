/*
 * Shows image files in a swipeable pager. Each page's image is decoded when the pager asks for
 * that page, and its view is removed when the page is destroyed. setFilePaths installs a fresh
 * adapter over the given list, then moves to the page at current.
 */
package com.jalnetra.scatter.util;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalnetra.scatter.AppLog;

import java.io.IOException;
import java.util.ArrayList;

/** Pages through image files, one screen-sized image a page. */
public class FileViewPager extends ViewPager {

	public FileViewPager(Context context) {
		super(context);
	}

	public FileViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setFilePaths(final ArrayList<String> filePaths, int current) {
		setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return filePaths.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView image = new ImageView(getContext());
				// The bound is the longer screen side in both directions. For example, 1080 by
				// 1920 gives a 1920-square box, so one bound serves both orientations.
				int size = Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
				try {
					image.setImageBitmap(FilePreviews.getPreviewImageOfImageFile(getContext(), filePaths.get(position), new Rect(0, 0, size, size)));
				} catch (IOException e) {
					// An unreadable file is logged and still gets an empty page, so pages stay in
					// step with filePaths.
					AppLog.e(e);
				}
				container.addView(image);
				return image;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		setCurrentItem(current);
	}
}
