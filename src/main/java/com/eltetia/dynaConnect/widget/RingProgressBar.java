/*
 * Draws a progress ring scaled to the view. setProgress clamps and stores the value, then asks for
 * a redraw. onDraw works out the stroke and the bounds from the current size each time, so the
 * ring follows layout changes.
 */
package com.eltetia.dynaConnect.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round transfer progress: a grey ring with a blue arc from the top, clockwise, for 0-100.
 */
public class RingProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress;

    public RingProgressBar(Context context) {
        this(context, null);
    }

    public RingProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setProgress(int progress) {
        // 150 becomes 100 and -5 becomes 0. postInvalidate may be called from any thread, so
        // transfer threads can update directly.
        this.progress = Math.max(0, Math.min(100, progress));
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A tenth of the smaller side, at least 2 px: a 100×80 view gets an 8 px stroke.
        float stroke = Math.max(2f, Math.min(getWidth(), getHeight()) / 10f);
        paint.setStrokeWidth(stroke);
        // Inset by half a stroke, because strokes are centred on the path and would otherwise be
        // half clipped at the edges.
        oval.set(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
        // -90 starts at twelve o'clock. 360f keeps the fraction, so 1 gives 3.6 degrees and 25
        // gives 90, ending at three o'clock.
        canvas.drawArc(oval, -90, 360f * progress / 100, false, paint);
    }
}
