/*
 * One wheel of the time selector: a platform NumberPicker showing the items of a WheelAdapter with
 * a label, reporting its zero-based position to the changing listeners.
 */
package com.velvador.minfo.timeselector;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends NumberPicker {

	/** Text size in pixels, set by TimeSelector from the screen height; 0 keeps the default. */
	public int textSize;

	private WheelAdapter adapter;
	private String label = "";
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
		setOnValueChangedListener(new OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				for (OnWheelChangedListener listener : changingListeners) {
					listener.onChanged(WheelView.this, oldVal, newVal);
				}
			}
		});
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		int current = getValue();
		setDisplayedValues(null);
		setMinValue(0);
		setMaxValue(adapter.getItemsCount() - 1);
		showItems();
		// a shorter list (a month with fewer days) keeps the last item
		setValue(Math.min(current, adapter.getItemsCount() - 1));
	}

	public void setCyclic(boolean cyclic) {
		setWrapSelectorWheel(cyclic);
	}

	public void setLabel(String label) {
		this.label = label;
		showItems();
	}

	public int getCurrentItem() {
		return getValue();
	}

	/** Turns the wheel to index; the changing listeners hear of it as of a scroll. */
	public void setCurrentItem(int index) {
		int old = getValue();
		setValue(index);
		if (old != getValue()) {
			for (OnWheelChangedListener listener : changingListeners) {
				listener.onChanged(this, old, getValue());
			}
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (textSize > 0) {
			setTextSize(textSize);
		}
	}

	private void showItems() {
		if (adapter == null) {
			return;
		}
		String[] items = new String[adapter.getItemsCount()];
		for (int i = 0; i < items.length; i++) {
			items[i] = adapter.getItem(i) + label;
		}
		setDisplayedValues(items);
	}
}
