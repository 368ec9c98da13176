/*
 * Draws a fixed-length password field as a row of cells, with one filled dot per entered
 * character. Attributes read in the constructor choose the cell count, the colours, the sizes and
 * one of three frame styles. onSizeChanged derives all cell geometry from the view width.
 * onTextChanged updates the dot count and redraws, and onDraw paints the frame and then the dots.
 */
package com.velvador.minfo.security;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.EditText;

import com.velvador.minfo.R;

public class PrivacyPayPwdInputView extends EditText {
	private Paint borderPaint, underlinePaint, dividerPaint, dotPaint;

	private int width;

	private int height;

	private int cellWidth;

	private int dotRadius = 10;

	private int textLength = 0;

	private int maxLength = 4;

	private float lastCenterX;

	private float centerY;

	private int dotColor = Color.BLACK;

	private int underlineColor = Color.GRAY;

	private int borderColor = Color.GRAY;

	private int strokeWidth = 2;

	private int highlightColor = Color.GRAY;

	private int lineLength;

	private int squareSize;

	private float radius;

	// default style
	private int style;

	// rect corner
	private int cornerRadius = 0;

	// When true, the next draw shows a dot in every cell
	private boolean showAll = false;

	private RectF borderRect = new RectF();

	private Context context;

	public PrivacyPayPwdInputView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		readAttributes(attrs);
		// readAttributes has to run first, so the paints and the length filter use the configured
		// colours and maxLength rather than the defaults.
		initPaints();
		setBackgroundColor(Color.TRANSPARENT);
		setCursorVisible(false);
		setFocusable(false);
		// Text beyond maxLength is rejected, which keeps textLength within the number of cells
		// drawn.
		setFilters(new InputFilter[] { new LengthFilter(maxLength) });
	}

	private void drawBoxes(Canvas canvas) {
		RectF rectF;
		for (int i = 0; i < maxLength; i++) {
			rectF = new RectF();
			// Cell i is centred at radius plus 2*radius*i. With radius 50 the centres are 50, 150,
			// 250 and 350.
			lastCenterX = radius + i * radius * 2;
			rectF.set(lastCenterX - squareSize / 2, centerY - squareSize / 2, lastCenterX + squareSize / 2,
					centerY + squareSize / 2);
			float radius = 0;
			canvas.drawRoundRect(rectF, radius, radius, borderPaint);
		}
	}

	private void drawUnderlines(Canvas canvas) {
		for (int i = 0; i < maxLength; i++) {
			lastCenterX = radius + i * radius * 2;
			canvas.drawLine(lastCenterX - lineLength / 2, height, lastCenterX + lineLength / 2, height, underlinePaint);
		}
	}

	private void drawBorderAndDividers(Canvas canvas) {
		canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, borderPaint);
		for (int i = 0; i < maxLength - 1; i++) {
			// Dividers are drawn only between cells, so maxLength cells need maxLength-1 lines.
			int dividerX = (i + 1) * cellWidth;
			canvas.drawLine(dividerX, 0, dividerX, height, dividerPaint);
		}
	}

	private void drawDots(Canvas canvas) {
		int start = 0;
		int end;
		// When showAll is set, every cell gets a dot whatever the text length. The flag is cleared
		// after one draw.
		if (showAll) {
			end = getMaxLength();
		} else {
			end = textLength;
		}
		for (int i = start; i < end; i++) {
			float cx = radius + (i) * radius * 2;
			float cy = centerY;
			canvas.drawCircle(cx, cy, dotRadius, dotPaint);
		}
		showAll = false;
	}

	private void readAttributes(AttributeSet attrs) {
		// Each value is read by index from the attrsSecond styleable. A missing attribute keeps
		// the field's current default.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.attrsSecond);

		maxLength = typedArray.getInt(R.styleable.attrsSecond_pwdMaxLength, maxLength);
		dotColor = typedArray.getColor(R.styleable.attrsSecond_pwdDotColor, dotColor);
		underlineColor = typedArray.getColor(R.styleable.attrsSecond_pwdUnderlineColor, underlineColor);
		borderColor = typedArray.getColor(R.styleable.attrsSecond_pwdBorderColor, borderColor);
		dotRadius = typedArray.getDimensionPixelOffset(R.styleable.attrsSecond_pwdDotRadius, dotRadius);
		strokeWidth = typedArray.getDimensionPixelSize(R.styleable.attrsSecond_pwdStrokeWidth, strokeWidth);
		highlightColor = typedArray.getColor(R.styleable.attrsSecond_pwdHighlightColor, highlightColor);
		style = typedArray.getInt(R.styleable.attrsSecond_pwdStyle, style);
		cornerRadius = typedArray.getDimensionPixelOffset(R.styleable.attrsSecond_pwdCornerRadius, cornerRadius);
		typedArray.recycle();
	}

	private Paint createPaint(int strokeWidth, Style style, int color) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStrokeWidth(strokeWidth);
		paint.setStyle(style);
		paint.setColor(color);
		paint.setAntiAlias(true);
		return paint;
	}

	private void initPaints() {
		dotPaint = createPaint(1, Style.FILL, dotColor);
		underlinePaint = createPaint(strokeWidth, Style.FILL, underlineColor);
		borderPaint = createPaint(strokeWidth, Style.STROKE, borderColor);
		dividerPaint = createPaint(strokeWidth, Style.FILL, borderColor);

	}

	public int getMaxLength() {
		return maxLength;
	}

	/** Shows a dot in every cell on the next draw. */
	public void drawPwdPadding() {
		showAll = true;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Style 0 is a full border with dividers, 1 is underlines, and 2 is separate boxes. Any
		// other value draws only the dots.
		switch (style) {
		case 0:
			drawBorderAndDividers(canvas);
			break;
		case 1:
			drawUnderlines(canvas);
			break;
		case 2:
			drawBoxes(canvas);
			break;

		default:
			break;
		}
		drawDots(canvas);
	}

	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		super.onSelectionChanged(selStart, selEnd);
		// A collapsed caret is always moved to the end of the text, so input can only be appended.
		if (selStart == selEnd) {
			setSelection(getText().length());
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		height = h;
		width = w;
		// Example with w=400 and maxLength=4: cellWidth=100, radius=50 (integer division),
		// lineLength=400/6=66, squareSize=(int)(400/5.6)=71, and centerY is half the height.
		cellWidth = w / maxLength;
		radius = w / maxLength / 2;
		centerY = h / 2;
		lineLength = w / (maxLength + 2);
		squareSize = (int) (w / (maxLength + 1.6));
		borderRect.set(0, 0, w, h);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// The dot count follows the text length. invalidate schedules onDraw so the dots match the
		// new text.
		textLength = (text != null && text != "") ? text.toString().length() : 0;
		invalidate();
		Log.d("Minfo.Log", "textChange + length" + textLength);
	}

}
