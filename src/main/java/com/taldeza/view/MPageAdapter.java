/*
 * Pager adapter over a fixed list of prebuilt views, with titles at the same positions. A page's
 * view is added to the pager when it is shown and removed when dropped, and the view itself serves
 * as the page's key.
 */
package com.taldeza.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;

public class MPageAdapter extends PagerAdapter {

	private final ArrayList<View> views;
	private final String[] titles;

	public MPageAdapter(Context context, ArrayList<View> views, String[] titles) {
		this.views = views;
		this.titles = titles;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	/**
	 * Adds the view at child index 0 and returns that same view as the key. A view that already
	 * has a parent can't be added again.
	 */
	@Override
	public Object instantiateItem(View container, int position) {
		((ViewPager) container).addView(views.get(position), 0);
		return views.get(position);
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView(views.get(position));
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity comparison works because instantiateItem returns the view itself.
		return view == object;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// titles must be at least as long as views.
		return titles[position];
	}
}
