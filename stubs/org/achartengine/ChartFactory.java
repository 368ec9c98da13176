/*
 * Stand-in for the chart library's chart factory (renamed form; no registry serves it).
 */
package org.achartengine;

import android.content.Context;

public class ChartFactory {

	/** The pie chart of a category series. */
	public static GraphicalView d(Context context, s.a_2 series, t.b_2 renderer) {
		return new GraphicalView(context);
	}
}
