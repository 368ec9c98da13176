/*
 * Stand-in for the chart library's category series (no registry serves it): named values, one
 * per pie slice, or a titled list of values for the line chart, drawn at x = 1, 2, 3, ...
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class CategorySeries {

	public final String title;
	public final List<String> categories = new ArrayList<String>();
	public final List<Double> values = new ArrayList<Double>();

	public CategorySeries(String title) {
		this.title = title;
	}

	public void add(String category, double value) {
		categories.add(category);
		values.add(value);
	}

	public void add(double value) {
		values.add(value);
	}

	/** The series as the dataset takes it. */
	public CategorySeries toXYSeries() {
		return this;
	}
}
