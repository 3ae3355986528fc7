package com.tormeren.bts_kpop_piano;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Screen figures for the adaptive track grid.
 */
final class ScreenUtils {

	private ScreenUtils() {
	}

	static boolean isAdaptiveColumnsEnabled(Context context) {
		return context.getResources().getBoolean(R.bool.adaptive_columns);
	}

	/**
	 * The width in pixels of the screen the base column count was chosen for, in this display's
	 * density.
	 */
	static int getBaseWidth(Context context) {
		Resources res = context.getResources();
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				res.getInteger(R.integer.base_screen_width_dp), res.getDisplayMetrics()));
	}
}
