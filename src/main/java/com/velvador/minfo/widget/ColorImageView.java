/*
 * Image view whose icon is drawn in one color.
 */
package com.velvador.minfo.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ColorImageView extends ImageView {

	public ColorImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setIconColor(int color) {
		setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}
}
