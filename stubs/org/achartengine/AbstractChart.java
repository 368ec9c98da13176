/*
 * Part of the stand-in for the chart library (no registry serves it): a chart that
 * draws itself on a canvas.
 */
package org.achartengine;

import android.graphics.Canvas;
import android.graphics.Paint;

abstract class AbstractChart {

	/** Draws the chart into a width x height area; sp turns text sizes into pixels. */
	abstract void draw(Canvas canvas, int width, int height, Paint paint, float sp);

	static String format(double value) {
		if (value == Math.rint(value) && Math.abs(value) < 1e15) {
			return String.valueOf((long) value);
		}
		return String.valueOf(Math.round(value * 100) / 100.0);
	}
}
