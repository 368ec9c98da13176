/*
 * Shows an image that ZoomAttacher scales and moves through the image matrix. The view uses the
 * MATRIX scale type and re-fits the picture whenever its drawable or size changes, which also
 * drops any zoom.
 */
package com.velvador.minfo.phview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that can be pinched and dragged (through its ZoomAttacher) and reports taps.
 */
public class PhotoView extends ImageView {

	private final ZoomAttacher attacher;

	public PhotoView(Context context) {
		this(context, null);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		attacher = new ZoomAttacher(this);
	}

	public void setOnViewTapListener(ZoomAttacher.OnViewTapListener listener) {
		attacher.setOnViewTapListener(listener);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// The ImageView constructor can set a drawable before attacher is assigned, hence the null
		// check.
		if (attacher != null) {
			attacher.update();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		attacher.update();
	}
}
