/*
 * A Canvas over a bitmap the size of the view that logs drawn texts and pie arcs while still
 * drawing them. drawnBy renders a laid-out view into it and returns that log.
 */
package com.velvador.minfo.main;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** What a chart view draws: its texts, and "arc #RRGGBB" for each pie slice, in drawing order. */
final class ChartCanvas extends Canvas {

	final List<String> drawn = new ArrayList<String>();

	private ChartCanvas(View view) {
		// The view must already have a nonzero width and height, because a bitmap cannot be
		// created with a zero size.
		super(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
	}

	static List<String> drawnBy(View view) {
		ChartCanvas canvas = new ChartCanvas(view);
		view.draw(canvas);
		return canvas.drawn;
	}

	@Override
	public void drawText(String text, float x, float y, Paint paint) {
		drawn.add(text);
		super.drawText(text, x, y, paint);
	}

	@Override
	public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
		// The mask drops the alpha, so a paint color of 0xFFFF0000 is logged as "arc #FF0000".
		drawn.add(String.format("arc #%06X", paint.getColor() & 0xFFFFFF));
		super.drawArc(oval, startAngle, sweepAngle, useCenter, paint);
	}
}
