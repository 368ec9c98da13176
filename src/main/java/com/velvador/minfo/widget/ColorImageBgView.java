/*
 * Image view whose background is tinted with one color, taken from the first attribute of its
 * styleable set or, when that is zero, from the app's dialog color.
 */
package com.velvador.minfo.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.velvador.minfo.R;

import app.support.AppHelper;

public class ColorImageBgView extends ImageView {
	int tintColor = 0; // 默认颜色

	private Context context = null;

	public ColorImageBgView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ColorImageBgView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		this.context = context;
		TypedArray attrsArray = context.obtainStyledAttributes(attrs, R.styleable.attrsFourth);
		// Zero doubles as "not set", so an explicitly fully transparent color also falls back to
		// the dialog color.
		tintColor = attrsArray.getColor(0, 0);
		attrsArray.recycle();

		applyTint();
	}

	private void applyTint() {

		int tint = this.tintColor;

		if (tint == 0) {
			Resources resource = context.getResources();
			tint = resource.getColor(AppHelper.getDialogColorRes());
		}

		this.setBackgroundTintList(ColorStateList.valueOf(tint));
	}
}
