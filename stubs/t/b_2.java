/*
 * Stand-in for the chart library's pie renderer (renamed form): label and title sizes (scaled
 * pixels), colours, margins (top, left, bottom, right), display flags and the slice renderers.
 */
package t;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.renderer.SimpleSeriesRenderer;

public class b_2 {

	public float labelsTextSize = 12;
	public int labelsColor;
	public float legendTextSize = 12;
	public boolean panEnabled;
	public boolean showLabels = true;
	public boolean zoomButtonsVisible;
	public String chartTitle = "";
	public float chartTitleTextSize = 16;
	public int[] margins = {0, 0, 0, 0};
	public final List<SimpleSeriesRenderer> renderers = new ArrayList<SimpleSeriesRenderer>();

	public void M(float size) {
		labelsTextSize = size;
	}

	public void L(int color) {
		labelsColor = color;
	}

	public void N(float size) {
		legendTextSize = size;
	}

	/** Pan and zoom by touch (the stand-in has none). */
	public void P(boolean flag) {
		panEnabled = flag;
	}

	/** Slice labels beside the pie. */
	public void R(boolean flag) {
		showLabels = flag;
	}

	/** Zoom buttons (the stand-in has none). */
	public void T(boolean flag) {
		zoomButtonsVisible = flag;
	}

	public void I(String title) {
		chartTitle = title;
	}

	public void J(float size) {
		chartTitleTextSize = size;
	}

	public void O(int[] margins) {
		this.margins = margins;
	}

	public void a(SimpleSeriesRenderer renderer) {
		renderers.add(renderer);
	}
}
