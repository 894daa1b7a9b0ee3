/*
 * Draws a circular progress indicator: a faint full ring, then an arc clockwise from the top whose
 * sweep is progress out of MAX. Ring thickness and radius scale with the view's smaller side.
 */
package com.velnodor.suregna.controler.testing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆形进度条：底色圆环上按进度（0–100）画出彩色圆弧。
 */
public class RoundProgressBar extends View {
    private static final int MAX = 100;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * White at 0x33 alpha (about 20%), drawn as the background ring.
     */
    private int cricleColor = 0x33FFFFFF;
    private int cricleProgressColor = Color.WHITE;
    private int progress;

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setCricleProgressColor(int cricleProgressColor) {
        this.cricleProgressColor = cricleProgressColor;
        invalidate();
    }

    public synchronized void setProgress(int progress) {
        // Values below 0 or above MAX are clamped. postInvalidate means this can be called off the
        // UI thread.
        this.progress = Math.max(0, Math.min(MAX, progress));
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is one twelfth of the smaller side. The radius leaves a full stroke of
        // margin, so the ring, centred on the radius, stays inside. A 120x120 view gives stroke 10
        // and radius 50, and the ring spans 45 to 55 from the centre.
        float width = Math.min(getWidth(), getHeight()) / 12f;
        float radius = Math.min(getWidth(), getHeight()) / 2f - width;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        paint.setStrokeWidth(width);
        paint.setColor(cricleColor);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setColor(cricleProgressColor);
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // -90 degrees is twelve o'clock; progress 25 gives a 90 degree sweep. useCenter false
        // draws only the arc, not a wedge.
        canvas.drawArc(oval, -90, 360f * progress / MAX, false, paint);
    }
}
