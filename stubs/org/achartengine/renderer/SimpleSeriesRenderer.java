/*
 * Stand-in for the chart library's simple series renderer (no registry serves it): a series' or
 * slice's colour, whether its values are written at its points, and their text alignment.
 */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

public class SimpleSeriesRenderer {

	public int color = Color.BLUE;
	public boolean displayChartValues;
	public Paint.Align align = Paint.Align.CENTER;

	public void setColor(int color) {
		this.color = color;
	}

	public void setDisplayChartValues(boolean display) {
		displayChartValues = display;
	}

	public void setChartValuesTextAlign(Paint.Align align) {
		this.align = align;
	}
}
