/*
 * Stand-in for the chart library's default renderer, as the pie uses it (no registry serves it):
 * label and title sizes (scaled pixels), colours, margins (top, left, bottom, right), display
 * flags and the slice renderers.
 */
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

public class DefaultRenderer {

	public float labelsTextSize = 12;
	public int labelsColor;
	public float legendTextSize = 12;
	public boolean panEnabled;
	public boolean showLabels = true;
	public boolean zoomButtonsVisible;
	public String chartTitle = "";
	public float chartTitleTextSize = 16;
	public int[] margins = {0, 0, 0, 0};
	public final List<SimpleSeriesRenderer> renderers = new ArrayList<SimpleSeriesRenderer>();

	public void setLabelsTextSize(float size) {
		labelsTextSize = size;
	}

	public void setLabelsColor(int color) {
		labelsColor = color;
	}

	public void setLegendTextSize(float size) {
		legendTextSize = size;
	}

	/** Pan and zoom by touch (the stand-in has none). */
	public void setPanEnabled(boolean flag) {
		panEnabled = flag;
	}

	/** Slice labels beside the pie. */
	public void setShowLabels(boolean flag) {
		showLabels = flag;
	}

	/** Zoom buttons (the stand-in has none). */
	public void setZoomButtonsVisible(boolean flag) {
		zoomButtonsVisible = flag;
	}

	public void setChartTitle(String title) {
		chartTitle = title;
	}

	public void setChartTitleTextSize(float size) {
		chartTitleTextSize = size;
	}

	public void setMargins(int[] margins) {
		this.margins = margins;
	}

	public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
		renderers.add(renderer);
	}
}
