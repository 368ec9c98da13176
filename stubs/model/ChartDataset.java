/*
 * Stand-in for the chart library's XY multiple series dataset (renamed form; no registry serves
 * it): the series of one chart.
 */
package model;

import java.util.ArrayList;
import java.util.List;

public class ChartDataset {

	public final List<SeriesData> series = new ArrayList<SeriesData>();

	public void addSeries(SeriesData data) {
		series.add(data);
	}
}
