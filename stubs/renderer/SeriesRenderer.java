/*
 * Stand-in for the chart library's XY series renderer (renamed form; no registry serves it).
 */
package renderer;

import org.achartengine.renderer.SimpleSeriesRenderer;

public class SeriesRenderer extends SimpleSeriesRenderer {
}
