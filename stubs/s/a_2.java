/*
 * Stand-in for the chart library's category series (renamed form; no registry serves it):
 * named values, one per pie slice.
 */
package s;

import java.util.ArrayList;
import java.util.List;

public class a_2 {

	public final String title;
	public final List<String> categories = new ArrayList<String>();
	public final List<Double> values = new ArrayList<Double>();

	public a_2(String title) {
		this.title = title;
	}

	public void b(String category, double value) {
		categories.add(category);
		values.add(value);
	}
}
