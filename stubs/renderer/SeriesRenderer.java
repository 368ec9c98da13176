/*
 * Stand-in for the chart library's XY series renderer (renamed form; no registry serves it).
 */
package renderer;

public class SeriesRenderer extends BaseSeriesRenderer {
}
