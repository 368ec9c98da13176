/*
 * Text field whose background is a two-state drawable: one image when unfocused, and a second,
 * tinted with the app's dialog color, when focused. The tint can be applied again later with
 * another color.
 */
package com.velvador.minfo.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.EditText;

import com.velvador.minfo.R;

import app.support.AppHelper;

public class ColorBgEditText extends EditText {

	public static final int[] FOCUSED_STATE = new int[] { android.R.attr.state_focused };
	/**
	 * A negative attribute id matches when the state is absent, so this means not focused.
	 */
	public static final int[] UNFOCUSED_STATE = new int[] { -android.R.attr.state_focused };

	public ColorBgEditText(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.editTextStyle);
	}

	public ColorBgEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		this(context, attrs, defStyleAttr, 0);
	}

	public ColorBgEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

		int color = context.getResources().getColor(AppHelper.getDialogColorRes());
		applyTintColor(color);
	}

	/**
	 * Builds a fresh StateListDrawable on each call, and setBackground replaces whatever
	 * background was there before.
	 */
	public void applyTintColor(int tintColor) {
		StateListDrawable states = new StateListDrawable();
		Drawable nativeDrawable = getResources().getDrawable(R.drawable.app_text_field_activated_holo_light);
		Drawable focusedDrawable = getResources().getDrawable(R.drawable.app_search_view_default);
		nativeDrawable.setTintMode(PorterDuff.Mode.SRC_IN);
		focusedDrawable.setTintMode(PorterDuff.Mode.SRC_IN);

		nativeDrawable.setTint(getResources().getColor(2130968604));
		// The unfocused drawable always gets the same fixed tint; only the focused one follows the
		// argument.
		states.addState(UNFOCUSED_STATE, nativeDrawable);

		focusedDrawable.setTint(tintColor);
		focusedDrawable.setAlpha(255);
		states.addState(FOCUSED_STATE, focusedDrawable);

		setBackground(states);
	}
}
