/*
 * Stand-in for the chart library's chart view (renamed form; no registry serves it).
 */
package org.achartengine;

import android.content.Context;
import android.view.View;

public class GraphicalView extends View {

	public GraphicalView(Context context) {
		super(context);
	}

	/** Repaints the chart. */
	public void b() {
		invalidate();
	}
}
