/*
 * Stand-in for the chart library's series renderer (renamed form): a slice's colour and text
 * alignment.
 */
package t;

import android.graphics.Paint;

public class c_2 {

	public int color;
	public Paint.Align align = Paint.Align.CENTER;

	public void h(int color) {
		this.color = color;
	}

	public void g(Paint.Align align) {
		this.align = align;
	}
}
