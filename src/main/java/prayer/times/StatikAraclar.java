/*
 * Holds one static helper that turns dp sizes into pixels using the screen's density.
 */
package prayer.times;

import android.content.Context;

public class StatikAraclar {

	/**
	 * Converts density-independent pixels to whole pixels, e.g. 18 gives 54 at density 3.
	 */
	public static int DPI2PX(Context context, int dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
}
