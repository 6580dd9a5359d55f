/*
 * Positions and animates a panel view inside a FrameLayout, using the screen size read from a
 * Display. Width limits are derived once in setWidth from the screen width, a 30dp side margin and
 * a 360dp cap, converted to pixels with the display density. Each placement method measures the
 * view first and then rebuilds its FrameLayout.LayoutParams margins, because placement is done
 * purely through left and top margins.
 */
package com.obvarex.android.chinawalking.record;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.obvarex.android.chinawalking.GP;

public class TablePosition {
	private final int MAX_WIDTH_OF_TABLE_POSITION = 360;
	private final int MARGIN_OF_TABLE_POSITION = 30;	///dp

	private View tlPosition;
	private Context mContext;
	private int screenWidth;
	private int screenHeight;
	private int tablePositionWidth;
	private int tablePositionHeight;
	private int tablePositionMaxWidth;
	
	private float mDensity;
	
	private int iMarginToPixel;
	
	/**
	 * The density has to be read before setWidth runs, since setWidth converts the dp limits with
	 * it.
	 */
	TablePosition(Context context, View vLayoutTargetPosition, Display display) {
		mContext = context;
		tlPosition = vLayoutTargetPosition;
		
		mDensity = mContext.getResources().getDisplayMetrics().density;
		
		iMarginToPixel = (int) GP.dpToPx(mDensity, MARGIN_OF_TABLE_POSITION);
		Point size = new Point();
		display.getSize(size);
		
		setWidth(size.x, size.y);
	}
	
	/*
	 * Animation to Center of Screen
	 */
	public void animateToCenter() {
		// Measuring with zero specs, which is MeasureSpec.UNSPECIFIED, yields the view's natural
		// size.
		tlPosition.measure(0, 0);
		tablePositionHeight = tlPosition.getMeasuredHeight();
		tablePositionWidth = tlPosition.getMeasuredWidth();

		int iX = (screenWidth - tablePositionWidth) / 2;				///center
		int iY = (screenHeight - tablePositionHeight) / 2;
		FrameLayout.LayoutParams newParams = new FrameLayout.LayoutParams(tablePositionWidth, tablePositionHeight);
		newParams.setMargins(iX, iY, 10, 0);
		tlPosition.setLayoutParams(newParams);
		
		tlPosition.setVisibility(View.VISIBLE);

		// Starts the view offset down by screenHeight minus iY, so it slides up from the bottom
		// edge; for example, with a 1920-pixel screen and a 400-pixel panel, iY is 760 and the
		// start offset is 1160.
		TranslateAnimation ta = new TranslateAnimation(0, 0, screenHeight - iY, 0);
		ta.setDuration(300);
		tlPosition.setAnimation(ta);
		ta.startNow();
	}
	
	/*
	 * Animation to Left Invisible Part
	 */
	public void animateToLeftInvisible() {
		FrameLayout.LayoutParams oldParams = (FrameLayout.LayoutParams) tlPosition.getLayoutParams();
		FrameLayout.LayoutParams newParams = new FrameLayout.LayoutParams(oldParams.width, oldParams.height);

		// Measured, as fit leaves the width as wrap-content
		tlPosition.measure(0, 0);
		tablePositionWidth = tlPosition.getMeasuredWidth();
		int llWidth = (int) (tablePositionWidth * 1.1);
		// The margin first jumps to the new position, and the animation then starts the same
		// distance to the right; for example, width 300 and left margin 100 give a margin of -330
		// and a start offset of 430, so the view begins at 100.
		int iMovePixels = llWidth + oldParams.leftMargin;
		newParams.setMargins(-llWidth, oldParams.topMargin, 0, 0);
		tlPosition.setLayoutParams(newParams);

		TranslateAnimation ta = new TranslateAnimation(iMovePixels, 0, 0, 0);
		ta.setDuration(300);
		tlPosition.setAnimation(ta);
		ta.startNow();
	}

	public void fit(int divisor) {
		tlPosition.measure(0, 0);
		tablePositionHeight = tlPosition.getMeasuredHeight();
		tablePositionWidth = tablePositionMaxWidth / divisor;
		tablePositionWidth = tlPosition.getMeasuredWidth();
		// WRAP_CONTENT lets the view keep its own size; only the margins centre it.
		FrameLayout.LayoutParams newParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		///put it in center
		int iX = (screenWidth - tablePositionWidth) / 2;
		int iY = (screenHeight - tablePositionHeight) / 2;
		newParams.setMargins(iX, iY, 0, 0);
		tlPosition.setLayoutParams(newParams);
	}
	
	public void setWidth(int swidth, int sheight) {
		screenWidth = swidth;
		screenHeight = sheight;
		
		// For example, with density 2 and a 1080-pixel screen, 1080 minus 2 times 60 gives 960,
		// which is capped to 720.
		tablePositionWidth = screenWidth - iMarginToPixel * 2;
		tablePositionMaxWidth = (int) GP.dpToPx(mDensity, MAX_WIDTH_OF_TABLE_POSITION);
		if (tablePositionWidth > tablePositionMaxWidth) {
			tablePositionWidth = tablePositionMaxWidth;
		}
		// From here on, the maximum holds the capped width.
		tablePositionMaxWidth = tablePositionWidth;
		Log.d("ChinaWalking", "tablePosition width=" + tablePositionWidth);
		
	}
}
