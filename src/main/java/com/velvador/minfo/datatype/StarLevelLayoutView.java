/*
 * A LinearLayout that adds no behaviour of its own and only offers the constructors used when
 * inflating it from XML layouts.
 */
package com.velvador.minfo.datatype;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class StarLevelLayoutView extends LinearLayout {

	public StarLevelLayoutView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The lint suppression covers the three-argument LinearLayout constructor, which needs API 11.
	 */
	@SuppressLint("NewApi")
	public StarLevelLayoutView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
