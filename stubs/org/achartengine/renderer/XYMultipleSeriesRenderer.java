/*
 * Stand-in for the chart library's XY multiple series renderer (no registry serves it): titles,
 * text sizes, colours, margins, axis ranges and labels, and the series renderers.
 * Text sizes are in scaled pixels. An axis range left unset follows the data.
 */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class XYMultipleSeriesRenderer {

	public String title = "";
	public String xTitle = "";
	public String yTitle = "";
	/**
	 * These sizes are scaled pixels that the view multiplies by the display's scaled density,
	 * unlike the library, whose renderer applies its text sizes as plain pixels.
	 */
	public float chartTitleTextSize = 16;
	public float legendTextSize = 12;
	public float labelsTextSize = 10;
	public float yLabelsTextSize = 10;
	public int marginsTop = 20;
	public int marginsBottom = 20;
	public Paint.Align xLabelsAlign = Paint.Align.CENTER;
	public Paint.Align yLabelsAlign = Paint.Align.RIGHT;
	public boolean panX = true;
	public boolean panY = true;
	public boolean showLegend = true;
	public boolean showAxes = true;
	public boolean clickEnabled;
	public double barSpacing;
	public double xAxisStep = 1;
	/**
	 * An axis bound left unset is NaN here, whereas the library marks an unset bound with
	 * MathHelper.NULL_VALUE (Double.MAX_VALUE) and keeps one per scale.
	 */
	public double xAxisMin = Double.NaN;
	public double xAxisMax = Double.NaN;
	public double yAxisMin = Double.NaN;
	public double yAxisMax = Double.NaN;
	public int gridColor = Color.TRANSPARENT;
	public int axesColor = Color.LTGRAY;
	public int labelsColor = Color.LTGRAY;
	public final Map<Double, String> xTextLabels = new LinkedHashMap<Double, String>();
	public final List<SimpleSeriesRenderer> renderers = new ArrayList<SimpleSeriesRenderer>();

	public void setChartTitleTextSize(float size) {
		chartTitleTextSize = size;
	}

	public void setLegendTextSize(float size) {
		legendTextSize = size;
	}

	public void setMarginsTop(int margin) {
		marginsTop = margin;
	}

	public void setMarginsBottom(int margin) {
		marginsBottom = margin;
	}

	public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
		renderers.add(renderer);
	}

	public SimpleSeriesRenderer getSeriesRendererAt(int index) {
		return renderers.get(index);
	}

	public void setLabelsTextSize(float size) {
		labelsTextSize = size;
	}

	public void setYLabelsTextSize(float size) {
		yLabelsTextSize = size;
	}

	public void setXLabelsAlign(Paint.Align align) {
		xLabelsAlign = align;
	}

	public void setYLabelsAlign(Paint.Align align) {
		yLabelsAlign = align;
	}

	public void setPanEnabled(boolean x, boolean y) {
		panX = x;
		panY = y;
	}

	public void setShowLegend(boolean show) {
		showLegend = show;
	}

	public void setShowAxes(boolean show) {
		showAxes = show;
	}

	public void setBarSpacing(double spacing) {
		barSpacing = spacing;
	}

	public void setXAxisStep(double step) {
		xAxisStep = step;
	}

	public void setGridColor(int color) {
		gridColor = color;
	}

	public void setClickEnabled(boolean enabled) {
		clickEnabled = enabled;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setXTitle(String title) {
		xTitle = title;
	}

	public void setYTitle(String title) {
		yTitle = title;
	}

	public void setXAxisMin(double min) {
		xAxisMin = min;
	}

	public void setXAxisMax(double max) {
		xAxisMax = max;
	}

	public void setYAxisMin(double min) {
		yAxisMin = min;
	}

	public void setYAxisMax(double max) {
		yAxisMax = max;
	}

	public void setAxesColor(int color) {
		axesColor = color;
	}

	public void setLabelsColor(int color) {
		labelsColor = color;
	}

	/** Writes text under the x axis at x instead of the numbers. */
	public void addXTextLabel(double x, String text) {
		xTextLabels.put(x, text);
	}
}
