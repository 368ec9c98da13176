/*
 * Stand-in for the chart library's XY multiple series dataset (renamed form; no registry serves
 * it): the series of one chart.
 */
package model;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.model.CategorySeries;

public class ChartDataset {

	public final List<CategorySeries> series = new ArrayList<CategorySeries>();

	public void addSeries(CategorySeries data) {
		series.add(data);
	}
}
