/*
 * Records the x position of each touch-down that passes through the layout and never intercepts,
 * so child views still receive every touch event.
 */
package com.galvemex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import java.io.Serializable;

public class RelativeTouchLayout extends RelativeLayout implements Serializable {

	/**
	 * Static, so it holds the latest down position across all instances.
	 */
	public static float lastActionDownX = 0;

	public RelativeTouchLayout(Context context, AttributeSet attrs,
							   int defStyle) {
		super(context, attrs, defStyle);

	}

	public RelativeTouchLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public RelativeTouchLayout(Context context) {
		super(context);

	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastActionDownX = ev.getX();
				break;

			case MotionEvent.ACTION_MOVE:
				break;

			case MotionEvent.ACTION_UP:
				break;
		}

		return false;

	}
}
