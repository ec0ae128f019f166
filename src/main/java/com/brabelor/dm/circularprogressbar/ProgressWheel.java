/*
 * Draws a round indicator with sizes scaled from screen density: a filled circle, a full rim ring,
 * a progress arc over the rim starting at the top, and centred text. Each setter stores its value
 * or colour and calls invalidate(), so onDraw() repaints from the current fields.
 */
package com.brabelor.dm.circularprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The round download indicator: a filled circle inside a rim, over the rim an arc for the
 * progress (0 to 100), and a text in the middle.
 */
public class ProgressWheel extends View {

	private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rimBounds = new RectF();
	private final int rimWidth;
	/** How far, in pixels, the filled circle stays inside the rim. */
	private int circleRadius;
	private int progress;
	private String text = "";

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		// This is 5 dp in pixels, truncated to an int; for example, 10 px at density 2.
		rimWidth = (int) (5 * density);
		rimPaint.setStyle(Paint.Style.STROKE);
		rimPaint.setStrokeWidth(rimWidth);
		barPaint.setStyle(Paint.Style.STROKE);
		barPaint.setStrokeWidth(rimWidth);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(16 * density);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float half = rimWidth / 2f;
		// The bounds are inset by half the stroke because a stroke is centred on its path; without
		// the inset, the outer half of the rim would be clipped at the view's edges.
		rimBounds.set(half, half, getWidth() - half, getHeight() - half);
		float centerX = getWidth() / 2f;
		float centerY = getHeight() / 2f;
		// The radius is the shorter half-side less the rim width and the inset. For example, a
		// 100×80 px view with a 5 px rim and inset 0 gives 40 − 5 − 0 = 35.
		canvas.drawCircle(centerX, centerY, Math.min(centerX, centerY) - rimWidth - circleRadius, circlePaint);
		canvas.drawArc(rimBounds, 0, 360, false, rimPaint);
		// The arc starts at −90°, the top, and sweeps clockwise. Float division keeps fractions,
		// so progress 25 gives 90° and 100 gives a full circle.
		canvas.drawArc(rimBounds, -90, progress * 360 / 100f, false, barPaint);
		// ascent is negative, so subtracting half of descent + ascent moves the baseline down
		// until the text's height is centred on centerY.
		canvas.drawText(text, centerX, centerY - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
	}

	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	public void setText(String text) {
		this.text = text;
		invalidate();
	}

	public void setCircleRadius(int circleRadius) {
		this.circleRadius = circleRadius;
		invalidate();
	}

	public void setCircleColor(int color) {
		circlePaint.setColor(color);
		invalidate();
	}

	public void setCircleColor(String color) {
		setCircleColor(Color.parseColor(color));
	}

	public void setRimColor(int color) {
		rimPaint.setColor(color);
		invalidate();
	}

	public void setRimColor(String color) {
		setRimColor(Color.parseColor(color));
	}

	public void setBarColor(int color) {
		barPaint.setColor(color);
		invalidate();
	}

	public void setBarColor(String color) {
		setBarColor(Color.parseColor(color));
	}
}
