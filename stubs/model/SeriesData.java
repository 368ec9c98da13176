/*
 * Stand-in for the chart library's category series used as a builder (renamed form; no registry
 * serves it): a titled list of values, drawn at x = 1, 2, 3, ...
 */
package model;

import java.util.ArrayList;
import java.util.List;

public class SeriesData {

	public final String title;
	public final List<Double> values = new ArrayList<Double>();

	public SeriesData(String title) {
		this.title = title;
	}

	public void add(double value) {
		values.add(value);
	}

	/** The series as the dataset takes it. */
	public SeriesData build() {
		return this;
	}
}
