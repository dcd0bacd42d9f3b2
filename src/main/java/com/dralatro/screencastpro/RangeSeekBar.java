/*
 * Keeps the whole range and the selection as doubles and maps them to pixels on a linear scale
 * that is inset by one thumb radius at each end, so a thumb at either extreme stays inside the
 * view. A touch down picks the nearer thumb. Move and up events drag that thumb, clamped so it
 * cannot pass the other one. Only the up event converts both values back to T and calls the
 * listener. The chosen thumb is kept in a static flag, shared by every instance, and that flag
 * also sets the thumb colors.
 */
package com.dralatro.screencastpro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

// A bar with two thumbs that select a range between min and max. A drag moves the thumb nearer to
// the touch, and the new range is reported when the finger lifts.
public class RangeSeekBar<T extends Number> extends View
{
	public interface OnRangeChangeListener
	{
		void onRangeChanged(Object minValue, Object maxValue);
	}

	// true when the last touch took the max thumb
	public static boolean endThumbSelected = false;

	/**
	 * Kept only so toValue can tell which boxed type T is.
	 */
	private final T absoluteMinValue;
	private final double min;
	private final double max;
	private double selectedMin;
	private double selectedMax;
	private final float thumbRadius;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnRangeChangeListener listener;

	public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context)
	{
		super(context);
		this.absoluteMinValue = absoluteMinValue;
		min = absoluteMinValue.doubleValue();
		max = absoluteMaxValue.doubleValue();
		selectedMin = min;
		selectedMax = max;
		// Twelve density-independent pixels in screen pixels; it sets the thumb size, the insets
		// at both ends and, times three, the view height.
		thumbRadius = 12 * context.getResources().getDisplayMetrics().density;
	}

	public void setSelectedMinValue(T value)
	{
		// Clamped to [min, selectedMax]. With min 0 and selectedMax 8, a value of 10 becomes 8 and
		// -2 becomes 0.
		selectedMin = Math.max(min, Math.min(value.doubleValue(), selectedMax));
		invalidate();
	}

	public void setSelectedMaxValue(T value)
	{
		// Clamped to [selectedMin, max], the mirror of setSelectedMinValue, so the two values
		// never cross.
		selectedMax = Math.min(max, Math.max(value.doubleValue(), selectedMin));
		invalidate();
	}

	public void setOnRangeChangeListener(OnRangeChangeListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// With no width limit from the parent, 200 px is used. The height is always three thumb
		// radii, whatever the spec asks.
		int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? 200 : MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(width, (int) (thumbRadius * 3));
	}

	private float valueToX(double value)
	{
		// An empty range (max == min) puts both thumbs at the left inset instead of dividing by
		// zero. With width 424, radius 12 and range 0..10, the value 5 gives 12 + 0.5 * 400 = 212.
		double fraction = max > min ? (value - min) / (max - min) : 0;
		return (float) (thumbRadius + fraction * (getWidth() - 2 * thumbRadius));
	}

	private double xToValue(float x)
	{
		// This is the inverse of valueToX. The fraction is clamped to 0..1, so touches in the end
		// insets or outside the view give exactly min or max.
		double fraction = (x - thumbRadius) / (getWidth() - 2 * thumbRadius);
		return min + Math.max(0, Math.min(1, fraction)) * (max - min);
	}

	@SuppressWarnings("unchecked")
	private T toValue(double value)
	{
		// Values come back in the boxed type of absoluteMinValue. Any type not tested here goes to
		// Integer. Whole-number types are rounded, so 4.6 gives 5.
		if (absoluteMinValue instanceof Double)
			return (T) Double.valueOf(value);
		if (absoluteMinValue instanceof Float)
			return (T) Float.valueOf((float) value);
		if (absoluteMinValue instanceof Long)
			return (T) Long.valueOf(Math.round(value));
		return (T) Integer.valueOf((int) Math.round(value));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// The grey track is drawn first and the selected span over it, then both thumbs, so the
		// thumbs cover the line ends.
		float y = getHeight() / 2f;

		paint.setStrokeWidth(thumbRadius / 2);
		paint.setColor(Color.GRAY);
		canvas.drawLine(thumbRadius, y, getWidth() - thumbRadius, y, paint);
		paint.setColor(Color.rgb(0x15, 0x65, 0xC0));
		canvas.drawLine(valueToX(selectedMin), y, valueToX(selectedMax), y, paint);

		// The thumb that the last touch picked gets a color, and the other one is dark gray.
		paint.setColor(endThumbSelected ? Color.DKGRAY : Color.rgb(0x2E, 0x7D, 0x32));
		canvas.drawCircle(valueToX(selectedMin), y, thumbRadius, paint);
		paint.setColor(endThumbSelected ? Color.rgb(0xC6, 0x28, 0x28) : Color.DKGRAY);
		canvas.drawCircle(valueToX(selectedMax), y, thumbRadius, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		float x = event.getX();

		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				// Distances are measured from the touch to each thumb's pixel centre. When both
				// thumbs stand together, a touch to the right of them takes the max thumb and a
				// touch on them or to the left takes the min thumb.
				float toMin = Math.abs(x - valueToX(selectedMin));
				float toMax = Math.abs(x - valueToX(selectedMax));
				// when both thumbs stand together, the side of the touch decides
				endThumbSelected = toMax < toMin || (toMax == toMin && x > valueToX(selectedMax));
				invalidate();
				return true;
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				// Move and up both set the value, so the lift position counts even with no move
				// event before it.
				if (endThumbSelected)
					selectedMax = Math.max(selectedMin, xToValue(x));
				else
					selectedMin = Math.min(selectedMax, xToValue(x));
				invalidate();

				// Only the lift reports, so the listener gets one call per drag and none for the
				// moves.
				if (event.getAction() == MotionEvent.ACTION_UP && listener != null)
					listener.onRangeChanged(toValue(selectedMin), toValue(selectedMax));
				return true;
		}
		// Other actions, such as cancel, go to View and leave the values where the last move put
		// them.
		return super.onTouchEvent(event);
	}
}
