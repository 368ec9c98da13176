/*
 * Stand-in for the chart library's XY multiple series dataset (no registry serves it): the series
 * of one chart.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {

	public final List<CategorySeries> series = new ArrayList<CategorySeries>();

	public void addSeries(CategorySeries data) {
		series.add(data);
	}
}
