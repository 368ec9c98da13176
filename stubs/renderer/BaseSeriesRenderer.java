/*
 * Stand-in for the chart library's simple series renderer (renamed form; no registry serves it):
 * a series' colour and whether its values are written at its points.
 */
package renderer;

public class BaseSeriesRenderer {

	public int color = 0xFF0000FF;
	public boolean displayChartValues;

	public void setColor(int color) {
		this.color = color;
	}

	public void setDisplayChartValues(boolean display) {
		displayChartValues = display;
	}
}
