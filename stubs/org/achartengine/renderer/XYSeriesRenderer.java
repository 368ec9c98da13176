/*
 * Stand-in for the chart library's XY series renderer (no registry serves it).
 */
package org.achartengine.renderer;

public class XYSeriesRenderer extends SimpleSeriesRenderer {
}
