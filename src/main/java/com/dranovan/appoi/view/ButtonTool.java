package com.dranovan.appoi.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.MotionEvent;
import android.view.View;

public class ButtonTool {

	/**
	 * Multiplied over the background while a finger is down.
	 */
	public static final int PRESSED_DARK_COLOR = 0xFF999999;

	Context context;

	public ButtonTool(Context context) {
		this.context = context;
	}

	/**
	 * checkedRes while the view is selected or pressed, normalRes otherwise. A ToggleButton's own
	 * checked state is left out: it flips on every click, while the segments are set by
	 * setSelected.
	 */
	public StateListDrawable createCheckedBGDrawable(int normalRes, int checkedRes) {
		Resources res = context.getResources();
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] { android.R.attr.state_selected }, res.getDrawable(checkedRes));
		drawable.addState(new int[] { android.R.attr.state_pressed }, res.getDrawable(checkedRes));
		drawable.addState(new int[] {}, res.getDrawable(normalRes));
		return drawable;
	}

	/**
	 * Darkens the view's background while a finger is down. The listener returns false, so the
	 * click still goes through.
	 */
	public static void setPressedDarkByOnTouchListener(View view) {
		view.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				Drawable background = v.getBackground();
				if (background == null)
					return false;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// mutate, so views sharing the picture are not darkened too
					background.mutate().setColorFilter(PRESSED_DARK_COLOR, PorterDuff.Mode.MULTIPLY);
					v.invalidate();
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					background.clearColorFilter();
					v.invalidate();
					break;
				}
				return false;
			}
		});
	}
}
