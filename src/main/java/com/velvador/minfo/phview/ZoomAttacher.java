/*
 * Builds the view's image matrix from two parts. baseMatrix fits the drawable into the padded
 * view, zoomMatrix holds the pinch and drag on top of it, and apply combines them into the view
 * after every change. Each touch event goes to both the tap detector and TouchTracker, whose
 * callbacks edit zoomMatrix. update must run again after a size or drawable change, because
 * baseMatrix depends on both.
 */
package com.velvador.minfo.phview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Zoom attacher of a PhotoView: pinch scales and drag moves the picture through the view's image
 * matrix (fed by TouchTracker), a single tap is reported to the OnViewTapListener. While the
 * picture is at its fitted size the touches are left to the parent (the pager).
 */
public class ZoomAttacher implements TouchTracker.GestureListener, View.OnTouchListener {

	/**
	 * Upper bound of the zoom level, where 1 is the fitted size.
	 */
	private static final float MAX_SCALE = 3f;

	public interface OnViewTapListener {
		void onViewTap(View view, float x, float y);
	}

	private final ImageView imageView;
	private final TouchTracker tracker;
	private final GestureDetector tapDetector;
	private final Matrix baseMatrix = new Matrix();
	private final Matrix zoomMatrix = new Matrix();
	private OnViewTapListener viewTapListener;

	public ZoomAttacher(ImageView view) {
		imageView = view;
		imageView.setOnTouchListener(this);
		tracker = TouchTracker.create(view.getContext(), this);
		tapDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (viewTapListener != null) {
					viewTapListener.onViewTap(imageView, e.getX(), e.getY());
				}
				return true;
			}
		});
	}

	public void setOnViewTapListener(OnViewTapListener listener) {
		viewTapListener = listener;
	}

	/** Fits the drawable into the view (centred) and drops any zoom. */
	public void update() {
		Drawable d = imageView.getDrawable();
		int w = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
		int h = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
		zoomMatrix.reset();
		baseMatrix.reset();
		// With no drawable, a zero view size or no intrinsic size, baseMatrix stays identity.
		if (d != null && w > 0 && h > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
					new RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER);
		}
		apply();
	}

	/**
	 * onScale always scales both axes alike, so the x scale alone is the zoom level, with 1
	 * meaning fitted.
	 */
	private float getScale() {
		float[] values = new float[9];
		zoomMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	private void apply() {
		Matrix m = new Matrix(baseMatrix);
		// Zoom is applied after the fit, so drag and pinch act in view coordinates.
		m.postConcat(zoomMatrix);
		imageView.setImageMatrix(m);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		tapDetector.onTouchEvent(event);
		tracker.onTouchEvent(event);
		if (v.getParent() != null) {
			// The parent may take the gesture only while no pinch is running and the picture is at
			// fitted size.
			v.getParent().requestDisallowInterceptTouchEvent(tracker.isScaling() || getScale() > 1f);
		}
		return true;
	}

	@Override
	public void onDrag(float dx, float dy) {
		// At fitted size a drag does nothing here, so the parent can use it.
		if (getScale() > 1f) {
			zoomMatrix.postTranslate(dx, dy);
			apply();
		}
	}

	@Override
	public void onFling(float startX, float startY, float velocityX, float velocityY) {
	}

	@Override
	public void onScale(float scaleFactor, float focusX, float focusY) {
		float scale = getScale();
		// Clamps the result to the range 1 to MAX_SCALE. For example, at scale 2 with factor 2 the
		// target is 3, so postScale scales by 1.5 around the focus.
		float target = Math.max(1f, Math.min(MAX_SCALE, scale * scaleFactor));
		if (target == 1f) {
			// A reset at 1 also drops the drag offset, so the picture returns centred.
			zoomMatrix.reset();
		} else {
			zoomMatrix.postScale(target / scale, target / scale, focusX, focusY);
		}
		apply();
	}
}
