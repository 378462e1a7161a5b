/*
 * An EditText that, after its normal drawing, strokes a line along its bottom pixel row in the
 * lineback color.
 */
package com.selroto.handosce;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

public class MyEditText extends EditText{

	private Paint mPaint;

	public MyEditText(Context context, AttributeSet attrs) {

		super(context, attrs);

		mPaint = new Paint();

		mPaint.setStyle(Paint.Style.STROKE);

		mPaint.setColor(getResources().getColor(R.color.lineback));

	}

	@Override
	public void onDraw(Canvas canvas) {

		// Calling super first makes the line paint over the text and background rather than under
		// them.
		super.onDraw(canvas);

		// underline along the bottom edge
		canvas.drawLine(0, getHeight() - 1, getWidth() - 1, getHeight() - 1, mPaint);

	}
}
