/*
 * A ViewPager that never intercepts touches during a fake drag; if the superclass throws while
 * intercepting, it prints the exception and returns false so the touch goes on to child views.
 */
package com.dallavan.weatherapp.customviews;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class FixedViewPager extends ViewPager {
	public FixedViewPager(Context context) {
		super(context);
	}

	public FixedViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			if (isFakeDragging()) {
				return false;
			}
			return super.onInterceptTouchEvent(ev);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}
}
