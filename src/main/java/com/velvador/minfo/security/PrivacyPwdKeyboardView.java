/*
 * Draws the standard keyboard, then paints a solid drawable over every key whose label is an empty
 * string, covering that key's normal look.
 */
package com.velvador.minfo.security;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.Keyboard.Key;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

import com.velvador.android.utils.StringUtils;

/**
 * @ClassName: PrivacyPwdKeyboardView.java
 * @Description: 密码软键盘自定义
 * 
 */
public class PrivacyPwdKeyboardView extends KeyboardView {
	private Context context;

	public PrivacyPwdKeyboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Keyboard keyboard = getKeyboard();
		if (keyboard != null) {
			for (Key key : keyboard.getKeys()) {
				// 标签为空的键用纯色背景覆盖
				if (StringUtils.isObjNotNull(key.label) && key.label.equals("")) {
					drawEmptyKey(key, canvas);
				}
			}
		}
	}

	private void drawEmptyKey(Key key, Canvas canvas) {
		int resId = 2130968629;
		// The drawable is loaded through the context passed to setContext, which the constructor
		// does not set. setContext must be called before a keyboard with empty-label keys is
		// drawn, and the resource must be a ColorDrawable for the cast to hold.
		ColorDrawable cd = (ColorDrawable) context.getResources().getDrawable(resId);
		cd.setBounds(key.x, key.y, key.x + key.width, key.y + key.height);
		cd.draw(canvas);
	}

	public void setContext(Context context) {
		this.context = context;
	}

}
