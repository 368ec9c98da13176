/*
 * Turns raw MotionEvents into drag, fling and pinch-scale callbacks on a GestureListener. The
 * create factory picks one of three nested trackers by the device SDK level, and each tracker adds
 * to its parent. The single-pointer base does the slop test, the drag deltas and the velocity
 * tracking. The multi-pointer subclass first decides which pointer index the base should read. The
 * scale subclass also feeds every event to a ScaleGestureDetector before the drag and fling
 * handling runs.
 */
package com.velvador.minfo.phview;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ScaleGestureDetector.OnScaleGestureListener;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * 多点触摸轨迹仪, 用于追踪各种触摸事件
 * 
 */
public abstract class TouchTracker {

	// 有效事件的回调函数, GestureDetector
	GestureListener listener;

	/**
	 * Below ECLAIR only single-touch handling is used, from ECLAIR up to below FROYO pointer
	 * tracking is added, and from FROYO on scale detection is added too. The listener is assigned
	 * after construction, which works because the trackers only read it while handling events.
	 */
	public static TouchTracker create(Context context, GestureListener listener) {
		TouchTracker tracker = null;

		int sdkVersion = Build.VERSION.SDK_INT;
		if (sdkVersion < Build.VERSION_CODES.ECLAIR) {
			tracker = new SingleTouchTracker(context);
		} else if (sdkVersion < Build.VERSION_CODES.FROYO) {
			tracker = new MultiTouchTracker(context);
		} else {
			tracker = new ScaleTouchTracker(context);
		}

		tracker.listener = listener;
		return tracker;
	}

	// 判断是否放大缩小的动作
	public abstract boolean isScaling();

	// 处理触摸事件
	public abstract boolean onTouchEvent(MotionEvent event);

	/**
	 * Callers must implement all three methods. onFling gets the release position and the velocity
	 * negated, in pixels per second.
	 */
	public interface GestureListener {
		// 手指拖动事件
		void onDrag(float dx, float dy);

		// 手指滑动事件
		void onFling(float startX, float startY, float velocityX, float velocityY);

		// 放大缩小事件, 带缩放比率和缩放的中心焦点 getFocusX/getFocusY
		void onScale(float scaleFactor, float focusX, float focusY);

	}

	/**
	 * 单点触摸追踪仪
	 */
	private static class SingleTouchTracker extends TouchTracker {

		/**
		 * Set once movement since the last reported position passes touchSlop, and cleared only on
		 * the next ACTION_DOWN.
		 */
		private boolean isDragging;

		/**
		 * Obtained on each ACTION_DOWN and recycled on UP or CANCEL; it is null between gestures.
		 */
		private VelocityTracker velocityTracker;

		/**
		 * Position of the last reported drag. It only advances while dragging, so small moves
		 * before the slop is passed add up.
		 */
		float lastX;

		float lastY;

		final float touchSlop;

		final float minFlingVelocity;

		public SingleTouchTracker(Context context) {
			final ViewConfiguration configuration = ViewConfiguration.get(context);
			//定义了发生滑动事件的最小速度,以每秒像素数为单位,部分场景,FLING以及DRAG可能同时触发
			minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
			//定义了可以识别出是手指移动时候的最小距离,当认识出用户的确在移动手指的时候，
			//认为这个距离值为最小距离
			touchSlop = configuration.getScaledTouchSlop();
		}

		@Override
		public boolean isScaling() {
			return false;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			final int action = event.getAction();
			// The raw action is compared, so pointer-down and pointer-up actions, which carry an
			// index in their bits, match no case and are ignored here.
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				velocityTracker = VelocityTracker.obtain();
				velocityTracker.addMovement(event);

				lastX = getTouchX(event);
				lastY = getTouchY(event);
				isDragging = false;
				break;
			case MotionEvent.ACTION_CANCEL:
				if (velocityTracker != null) {
					velocityTracker.recycle();
					velocityTracker = null;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				final float x = getTouchX(event);
				final float y = getTouchY(event);
				final float dx = x - lastX;
				final float dy = y - lastY;
				// 有效移动的标准
				if (!isDragging) {
					// Example: with touchSlop 8, a move of 3px gives dx=3 and no drag. A further
					// 6px gives dx=9 from the unchanged lastX, which starts the drag and reports
					// the full 9px.
					isDragging = Math.sqrt((dx * dx) + (dy * dy)) >= touchSlop;
				}
				if (isDragging) {
					listener.onDrag(dx, dy);
					lastX = x;
					lastY = y;

					// Only moves after dragging starts go to the velocity tracker, so the fling
					// speed ignores the slop phase.
					if (velocityTracker != null) {
						velocityTracker.addMovement(event);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				if (isDragging) {
					if (velocityTracker != null) {
						lastX = getTouchX(event);
						lastY = getTouchY(event);

						// Compute velocity in pixels per second
						velocityTracker.addMovement(event);
						// Units of 1000 ms give pixels per second. A fling fires only if the
						// larger absolute component reaches minFlingVelocity.
						velocityTracker.computeCurrentVelocity(1000);

						final float vX = velocityTracker.getXVelocity(), vY = velocityTracker.getYVelocity();

						// If the velocity is at least minFlingVelocity, perform
						// a fling
						if ((Math.max(Math.abs(vX), Math.abs(vY))) >= minFlingVelocity) {
							listener.onFling(lastX, lastY, -vX, -vY);
						}
					}
				}

				if (velocityTracker != null) {
					velocityTracker.recycle();
					velocityTracker = null;
				}
				break;
			}

			// Always consumes the event so the view keeps receiving the rest of the gesture.
			return true;
		}

		float getTouchX(MotionEvent event) {
			return event.getX();
		}

		float getTouchY(MotionEvent event) {
			return event.getY();
		}

	}

	/**
	 * 多点触摸追踪仪
	 * 每个触点有一个索引序号（从0开始）和一个ID，手指按下时分配的ID 在该手指抬起前都不变，
	 * 但索引序号会变化。ID 通过getPointerId(int index) 获取。
	 * 成员变量 activePointerId 记录'active pointer'（主要点），用于处理触摸移动。
	 * 当该主要点的手指抬起时，另一个仍然按在屏幕上的手指被选为新的主要点，
	 * 其现在的位置存储在成员变量lastX&lastY中。
	 */
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	private static class MultiTouchTracker extends SingleTouchTracker {

		/**
		 * Let activePointerId be the "active pointer". Valid (non-negative) IDs
		 * correspond to an actual pointer; invalid (negative) IDs indicate that
		 * no pointer is active.
		 */
		private int activePointerId = MotionEvent.INVALID_POINTER_ID;

		/**
		 * Recomputed on every event, because pointer indices can shift between events while IDs
		 * stay fixed.
		 */
		private int activePointerIndex = 0;

		public MultiTouchTracker(Context context) {
			super(context);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			final int action = event.getAction();
			
			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				activePointerId = event.getPointerId(0);
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				activePointerId = MotionEvent.INVALID_POINTER_ID;
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// The index of the lifted pointer is packed into the action bits.
				final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				final int pointerId = event.getPointerId(pointerIndex);
				if (pointerId == activePointerId) {
					// This was our active pointer going up. Choose a new active
					// pointer and adjust accordingly.
					final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
					activePointerId = event.getPointerId(newPointerIndex);
					// Resetting the last position to the new active pointer keeps the next drag
					// delta from jumping by the distance between the fingers.
					lastX = event.getX(newPointerIndex);
					lastY = event.getY(newPointerIndex);
				}
				break;
			}

			// After UP or CANCEL the ID is invalid, so pointer ID 0 is looked up instead.
			// findPointerIndex returns -1 when the ID is absent.
			activePointerIndex = event.findPointerIndex(activePointerId != MotionEvent.INVALID_POINTER_ID ? activePointerId : 0);

			return super.onTouchEvent(event);
		}

		@Override
		float getTouchX(MotionEvent event) {
			try {
				// If the computed index is rejected and getX throws, the position of the first
				// pointer is used.
				return event.getX(activePointerIndex);
			} catch (Exception e) {
				return event.getX();
			}
		}

		@Override
		float getTouchY(MotionEvent event) {
			try {
				return event.getY(activePointerIndex);
			} catch (Exception e) {
				return event.getY();
			}
		}

	}

	/**
	 * 支持缩放手势的触摸追踪仪
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	private static class ScaleTouchTracker extends MultiTouchTracker {

		/**
		 * onScale returning true makes the detector measure each scale factor from the previous
		 * callback, so the factors are incremental.
		 */
		private final OnScaleGestureListener scaleListener = new OnScaleGestureListener() {

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				listener.onScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}

			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
			}

		};

		private final ScaleGestureDetector scaleDetector;

		public ScaleTouchTracker(Context context) {
			super(context);
			scaleDetector = new ScaleGestureDetector(context, scaleListener);
		}

		@Override
		public boolean isScaling() {
			return scaleDetector.isInProgress();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// The detector sees every event first. Drags are still reported during a pinch, so
			// callers can check isScaling to tell the two apart.
			scaleDetector.onTouchEvent(event);
			return super.onTouchEvent(event);
		}

	}

}
