/*
 * Stand-in for the chart library's pie renderer (renamed form): label and title sizes,
 * colours, margins, display flags and the series renderers.
 */
package t;

import java.util.ArrayList;
import java.util.List;

public class b_2 {

	public float labelsTextSize = 12;
	public int labelsColor;
	public float legendTextSize = 12;
	public boolean flagP;
	public boolean flagR;
	public boolean flagT;
	public String chartTitle = "";
	public float chartTitleTextSize = 16;
	public int[] margins = {0, 0, 0, 0};
	public final List<c_2> renderers = new ArrayList<c_2>();

	public void M(float size) {
		labelsTextSize = size;
	}

	public void L(int color) {
		labelsColor = color;
	}

	public void N(float size) {
		legendTextSize = size;
	}

	public void P(boolean flag) {
		flagP = flag;
	}

	public void R(boolean flag) {
		flagR = flag;
	}

	public void T(boolean flag) {
		flagT = flag;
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

	public void a(c_2 renderer) {
		renderers.add(renderer);
	}
}
