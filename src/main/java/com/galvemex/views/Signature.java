package com.galvemex.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Signature pad: draws the finger's strokes in black on a white panel.
 */
public class Signature extends View {

	/** Static, so it tells of the latest pad: false for a new pad, true once a stroke is drawn. */
	private static boolean mIsDrawn = false;

	private final Paint mPaint = new Paint();
	private final Path mPath = new Path();
	private final LinearLayout mContent;

	public Signature(Context context, AttributeSet attrs, LinearLayout content) {
		super(context, attrs);
		mContent = content;
		mIsDrawn = false;
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.BLACK);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(5f);
	}

	public static boolean IsDrawn() {
		return mIsDrawn;
	}

	/**
	 * Returns the drawn view v (the panel's layout) as a bitmap on white.
	 */
	public Bitmap save(View v) {
		Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		v.draw(canvas);
		return bitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawPath(mPath, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mContent.requestDisallowInterceptTouchEvent(true);
				mPath.moveTo(x, y);
				return true;

			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				for (int i = 0; i < event.getHistorySize(); i++)
					mPath.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
				mPath.lineTo(x, y);
				mIsDrawn = true;
				break;

			default:
				return false;
		}

		invalidate();
		return true;
	}
}
