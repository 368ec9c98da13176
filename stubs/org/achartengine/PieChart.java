/*
 * Part of the stand-in for the chart library (no registry serves it): the pie of a
 * category series, with its title, slice labels and legend.
 */
package org.achartengine;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;

class PieChart extends AbstractChart {

	private final CategorySeries series;
	private final DefaultRenderer renderer;

	PieChart(CategorySeries series, DefaultRenderer renderer) {
		this.series = series;
		this.renderer = renderer;
	}

	@Override
	void draw(Canvas canvas, int width, int height, Paint paint, float sp) {
		int[] margins = renderer.margins;
		float left = margins[1] * sp, top = margins[0] * sp;
		float right = width - margins[3] * sp, bottom = height - margins[2] * sp;
		int count = series.values.size();

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(renderer.labelsColor);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(renderer.chartTitleTextSize * sp);
		canvas.drawText(renderer.chartTitle, (left + right) / 2, top + paint.getTextSize(), paint);
		top += paint.getTextSize() * 1.6f;

		// legend: one row per slice at the bottom
		paint.setTextSize(renderer.legendTextSize * sp);
		paint.setTextAlign(Paint.Align.LEFT);
		float row = paint.getTextSize() * 1.5f;
		// The legend is stacked one slice per row up from the bottom. The library lays legend
		// items side by side and wraps to a new line when the width runs out.
		for (int i = count - 1; i >= 0; i--) {
			paint.setColor(color(i));
			canvas.drawRect(left, bottom - row * 0.8f, left + row * 0.6f, bottom - row * 0.2f, paint);
			paint.setColor(renderer.labelsColor);
			canvas.drawText(series.categories.get(i), left + row, bottom - row * 0.25f, paint);
			bottom -= row;
		}

		paint.setTextSize(renderer.labelsTextSize * sp);
		float labelRoom = 0;
		if (renderer.showLabels) {
			for (String category : series.categories) {
				labelRoom = Math.max(labelRoom, paint.measureText(category));
			}
			labelRoom += 16 * sp;
		}
		float cx = (left + right) / 2, cy = (top + bottom) / 2;
		float radius = Math.min((right - left) / 2 - labelRoom, (bottom - top) / 2 - paint.getTextSize());
		radius = Math.max(radius, Math.min(right - left, bottom - top) / 5);
		double total = 0;
		for (double value : series.values) {
			total += value;
		}
		if (total <= 0 || radius <= 0) {
			return;
		}
		RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
		float start = 0;
		for (int i = 0; i < count; i++) {
			float sweep = (float) (360 * series.values.get(i) / total);
			paint.setColor(color(i));
			canvas.drawArc(oval, start, sweep, true, paint);
			if (renderer.showLabels) {
				double angle = Math.toRadians(start + sweep / 2);
				float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
				float x1 = cx + radius * cos, y1 = cy + radius * sin;
				float x2 = cx + (radius + 8 * sp) * cos, y2 = cy + (radius + 8 * sp) * sin;
				float x3 = x2 + (cos >= 0 ? 6 : -6) * sp;
				paint.setColor(renderer.labelsColor);
				canvas.drawLine(x1, y1, x2, y2, paint);
				canvas.drawLine(x2, y2, x3, y2, paint);
				paint.setTextAlign(cos >= 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);
				canvas.drawText(series.categories.get(i), x3 + (cos >= 0 ? 2 : -2) * sp,
						y2 + paint.getTextSize() / 3, paint);
			}
			start += sweep;
		}
	}

	private int color(int index) {
		return index < renderer.renderers.size() ? renderer.renderers.get(index).color : Color.GRAY;
	}
}
