/*
 * Draws a rectangular border around a LinearLayout's children, with a title set into the top edge
 * and the top line broken where the text sits. The constructor reads the title, colours, text
 * size, title offset and border width from the BorderWithTitleLayout styleable. onDraw measures
 * the title with those paints and places every line relative to the text height.
 */
package com.velvador.minfo.datatype;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.velvador.minfo.R;

/**
 * <b>功能描述：如果要在这里画上虚线则要消除titleStartX的影响</b><br>
 */
public class BorderWithTitleLayout extends LinearLayout{
	private Paint borderPaint;
	
	private TextPaint titlePaint;
	private CharSequence title;
	private int titleStartX;
	private float borderWidth;
	private static float TITLE_OFFSET_RATIO = 0.1F;
	
	public static int DEFAULT_BORDER_WIDTH = 1;
	public static int DEFAULT_BORDER_COLOR = Color.GRAY;
	public static int DEFAULT_TITLE_COLOR = Color.BLACK;
	
	public BorderWithTitleLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// LinearLayout skips onDraw by default; without this call the border and title are never
		// drawn.
		setWillNotDraw(false);
		
		borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		titlePaint.density = getResources().getDisplayMetrics().density;
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BorderWithTitleLayout);
		title = a.getText(R.styleable.BorderWithTitleLayout_title);
		titlePaint.setColor(a.getColor(R.styleable.BorderWithTitleLayout_title_textColor, DEFAULT_TITLE_COLOR));
		// A size of 0, meaning the attribute is absent, keeps the TextPaint's default text size.
		float tlSize = a.getDimension(R.styleable.BorderWithTitleLayout_title_textSize, 0);
		if (tlSize > 0) {
			titlePaint.setTextSize(tlSize);
		}
		// -1 marks an unset offset, which onDraw replaces with a width-based default.
		titleStartX = a.getDimensionPixelSize(R.styleable.BorderWithTitleLayout_title_start_x, -1);
		borderWidth = a.getDimensionPixelSize(R.styleable.BorderWithTitleLayout_borderWidth, DEFAULT_BORDER_WIDTH);
		borderPaint.setColor(a.getColor(R.styleable.BorderWithTitleLayout_borderColor, DEFAULT_BORDER_COLOR));
		
		a.recycle();
	}
	
	public void setTitle(CharSequence title) {
		this.title = title;
		// onDraw reads the title field directly, so the new text appears on the next draw.
		requestLayout();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		FontMetrics fontMetrics = titlePaint.getFontMetrics();
		float tlHeight = fontMetrics.descent - fontMetrics.ascent;
		CharSequence drawTitle = title;
		if (drawTitle == null) {
			drawTitle = "";
		}
		
		float tlWidth = Layout.getDesiredWidth(drawTitle, titlePaint);
		int maxwidth = getWidth();
		int maxHeight = getHeight();
		// The stored offset is used only if it is positive and the title fits before the right
		// edge. Otherwise it is overwritten with 10% of the width, e.g. 30 px for a 300 px view,
		// and the field keeps that value for later draws.
		if (!(titleStartX > 0 && titleStartX + tlWidth <= maxwidth)) {
			titleStartX = (int) (TITLE_OFFSET_RATIO * maxwidth);
		}
		// Places the top line a third of the text height down. With ascent -30 and descent 8 the
		// height is 38 and the offset about 12.7; with a 2 px border, startY is about 11.7 and the
		// text baseline is 12.7 × 2.3 ≈ 29.1.
		float offset = tlHeight / 3;
		// 上面的线
		float startY = offset - borderWidth / 2;
		float stopY = (float) Math.ceil(maxHeight - startY);
		float titleStopY = offset * 2.3F;
		canvas.drawRect(0F, startY, titleStartX, startY + borderWidth, borderPaint);
		String drawText = String.valueOf(drawTitle);
		canvas.drawText(drawText, titleStartX, titleStopY, titlePaint);
		
		// Resumes the top line after the title's measured width, leaving a gap exactly under the
		// text.
		canvas.drawRect(titleStartX + tlWidth, startY, maxwidth, startY + borderWidth, borderPaint);
		
		// 左
		canvas.drawRect(0F, startY, borderWidth, maxHeight, borderPaint);
		
		// 右
		canvas.drawRect(maxwidth - borderWidth, startY, maxwidth, maxHeight, borderPaint);
		
		// 下
		canvas.drawRect(0F, maxHeight - borderWidth, maxwidth, maxHeight, borderPaint);
		
	}
}
