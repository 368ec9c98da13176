/*
 * Part of the stand-in for the chart library (no registry serves it): the line
 * chart of XY series (x = 1, 2, 3, ... per value), with title, axes, grid, labels and legend.
 */
package org.achartengine;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.LinkedHashMap;
import java.util.Map;

import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

class LineChart extends AbstractChart {

	private final XYMultipleSeriesDataset dataset;
	private final XYMultipleSeriesRenderer renderer;

	LineChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		this.dataset = dataset;
		this.renderer = renderer;
	}

	@Override
	void draw(Canvas canvas, int width, int height, Paint paint, float sp) {
		double xMin = renderer.xAxisMin, xMax = renderer.xAxisMax;
		double yMin = renderer.yAxisMin, yMax = renderer.yAxisMax;
		int most = 0;
		// low and high start at 0, so when yAxisMin is not set the y axis always reaches 0. The
		// library's line chart takes its y range from the series' own smallest and largest values
		// instead.
		double low = 0, high = 0;
		for (CategorySeries series : dataset.series) {
			most = Math.max(most, series.values.size());
			for (double value : series.values) {
				low = Math.min(low, value);
				high = Math.max(high, value);
			}
		}
		xMin = Double.isNaN(xMin) ? 0 : xMin;
		xMax = Double.isNaN(xMax) ? most + 1 : xMax;
		yMin = Double.isNaN(yMin) ? low : yMin;
		yMax = Double.isNaN(yMax) ? high + (high - low) / 10 : yMax;
		if (xMax <= xMin) {
			xMax = xMin + 1;
		}
		if (yMax <= yMin) {
			yMax = yMin + 1;
		}

		paint.setStyle(Paint.Style.FILL);
		float labelSize = renderer.labelsTextSize * sp;
		float top = renderer.marginsTop * sp, bottom = height - renderer.marginsBottom * sp;
		paint.setColor(renderer.labelsColor);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(renderer.chartTitleTextSize * sp);
		canvas.drawText(renderer.title, width / 2f, top + paint.getTextSize(), paint);
		top += paint.getTextSize() * 1.6f;

		if (renderer.showLegend) {
			paint.setTextSize(renderer.legendTextSize * sp);
			paint.setTextAlign(Paint.Align.LEFT);
			float x = 10 * sp, row = paint.getTextSize() * 1.5f;
			for (int i = 0; i < dataset.series.size(); i++) {
				paint.setColor(color(i));
				canvas.drawRect(x, bottom - row * 0.8f, x + row * 0.6f, bottom - row * 0.2f, paint);
				paint.setColor(renderer.labelsColor);
				canvas.drawText(dataset.series.get(i).title, x + row, bottom - row * 0.25f, paint);
				x += row * 2 + paint.measureText(dataset.series.get(i).title);
			}
			bottom -= row;
		}
		paint.setTextSize(labelSize);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(renderer.xTitle, width / 2f, bottom - labelSize * 0.3f, paint);
		bottom -= labelSize * 1.5f;
		float xLabelsY = bottom - labelSize * 0.3f;
		bottom -= labelSize * 1.5f;

		// This stub always draws five y labels; the library's renderer sets how many with its y
		// labels count, which defaults to five.
		String[] yLabels = new String[5];
		float yLabelsWidth = 0;
		paint.setTextSize(renderer.yLabelsTextSize * sp);
		for (int i = 0; i < yLabels.length; i++) {
			yLabels[i] = format(yMin + (yMax - yMin) * i / 4);
			yLabelsWidth = Math.max(yLabelsWidth, paint.measureText(yLabels[i]));
		}
		float left = labelSize * 1.6f + (renderer.yLabelsAlign == Paint.Align.LEFT ? 0 : yLabelsWidth + 6 * sp);
		float right = width - 12 * sp;
		canvas.save();
		canvas.rotate(-90, labelSize, (top + bottom) / 2);
		paint.setTextSize(labelSize);
		canvas.drawText(renderer.yTitle, labelSize, (top + bottom) / 2, paint);
		canvas.restore();

		paint.setTextSize(renderer.yLabelsTextSize * sp);
		paint.setTextAlign(renderer.yLabelsAlign);
		for (int i = 0; i < yLabels.length; i++) {
			float y = bottom - (bottom - top) * i / 4;
			paint.setColor(renderer.gridColor);
			canvas.drawLine(left, y, right, y, paint);
			paint.setColor(renderer.labelsColor);
			float x = renderer.yLabelsAlign == Paint.Align.LEFT ? left + 4 * sp : left - 4 * sp;
			canvas.drawText(yLabels[i], x, y - 2 * sp, paint);
		}
		if (renderer.showAxes) {
			paint.setColor(renderer.axesColor);
			canvas.drawLine(left, bottom, right, bottom, paint);
			canvas.drawLine(left, top, left, bottom, paint);
		}

		paint.setColor(renderer.labelsColor);
		paint.setTextSize(labelSize);
		paint.setTextAlign(renderer.xLabelsAlign);
		float lastEnd = -Float.MAX_VALUE;
		Map<Double, String> xLabels = renderer.xTextLabels;
		if (xLabels.isEmpty()) {
			xLabels = new LinkedHashMap<Double, String>();
			long step = Math.max(1, Math.round(Math.ceil((xMax - xMin) / 10)));
			for (long x = (long) Math.ceil(xMin); x <= xMax; x += step) {
				xLabels.put((double) x, String.valueOf(x));
			}
		}
		for (Map.Entry<Double, String> label : xLabels.entrySet()) {
			if (label.getKey() < xMin || label.getKey() > xMax) {
				continue;
			}
			float x = (float) (left + (right - left) * (label.getKey() - xMin) / (xMax - xMin));
			float textWidth = paint.measureText(label.getValue());
			float start = renderer.xLabelsAlign == Paint.Align.LEFT ? x
					: renderer.xLabelsAlign == Paint.Align.RIGHT ? x - textWidth : x - textWidth / 2;
			if (start > lastEnd) {
				canvas.drawText(label.getValue(), x, xLabelsY, paint);
				lastEnd = start + textWidth + 6 * sp;
			}
		}

		canvas.save();
		canvas.clipRect(left, top - labelSize * 1.5f, right, bottom);
		paint.setStrokeWidth(2 * sp);
		paint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < dataset.series.size(); i++) {
			CategorySeries series = dataset.series.get(i);
			Path path = new Path();
			for (int k = 0; k < series.values.size(); k++) {
				float x = (float) (left + (right - left) * (k + 1 - xMin) / (xMax - xMin));
				float y = (float) (bottom - (bottom - top) * (series.values.get(k) - yMin) / (yMax - yMin));
				if (k == 0) {
					path.moveTo(x, y);
				} else {
					path.lineTo(x, y);
				}
				paint.setColor(color(i));
				paint.setStyle(Paint.Style.FILL);
				canvas.drawCircle(x, y, 3 * sp, paint);
				SimpleSeriesRenderer seriesRenderer = i < renderer.renderers.size() ? renderer.renderers.get(i) : null;
				if (seriesRenderer != null && seriesRenderer.displayChartValues) {
					canvas.drawText(format(series.values.get(k)), x, y - 6 * sp, paint);
				}
			}
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawPath(path, paint);
		}
		canvas.restore();
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(0);
	}

	private int color(int index) {
		return index < renderer.renderers.size() ? renderer.renderers.get(index).color : Color.GRAY;
	}
}
