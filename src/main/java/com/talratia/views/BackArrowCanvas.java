package com.talratia.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A view that draws a back arrow, a left-pointing chevron with a shaft, in {@link #arrowColor}.
 */
public class BackArrowCanvas extends View {
    /**
     * Colour of the arrow; set it before the view is drawn.
     */
    public int arrowColor = Color.BLACK;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    /**
     * Only the constructor used when inflating from a layout is provided.
     */
    public BackArrowCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The arrow fills a centred square half the size of the smaller side.
        float size = Math.min(width, height) / 2;
        // Example: content 100 by 60 gives size 30, and the arrow starts 35 px in from the left
        // padding.
        float left = getPaddingLeft() + (width - size) / 2;
        float centerY = getPaddingTop() + height / 2;
        paint.setColor(arrowColor);
        // An eighth of the arrow size, never thinner than 1 px.
        paint.setStrokeWidth(Math.max(1f, size / 8));

        // One Path is reused on every draw, so it is cleared first.
        path.reset();
        path.moveTo(left + size / 2, centerY - size / 2);
        path.lineTo(left, centerY);
        path.lineTo(left + size / 2, centerY + size / 2);
        // The shaft runs from the tip to the right side of the square.
        path.moveTo(left, centerY);
        path.lineTo(left + size, centerY);
        canvas.drawPath(path, paint);
    }
}
