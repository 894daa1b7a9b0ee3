// Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting): only the members this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A chart with an x axis and a left and right y axis, drawn plainly on the canvas: grid, axis
 * lines, labels, then bars, lines, circles and values. It can be zoomed along x from code, dragged
 * sideways when zoomed, and a tap selects the nearest entry.
 */
public abstract class BarLineChartBase<T extends ChartData<?>> extends View {
    protected T mData;
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Legend mLegend = new Legend();
    private Description mDescription = new Description();
    private String mNoDataText = "No chart data available.";
    private boolean mDrawGridBackground = false;
    private boolean mTouchEnabled = true, mScaleXEnabled = true, mScaleYEnabled = true, mDragYEnabled = true;
    private OnChartValueSelectedListener mSelectionListener;
    private float mScaleX = 1f;
    private float mViewMin = Float.NEGATIVE_INFINITY;
    private final float mDensity;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mLeft, mTop, mRight, mBottom, mVMin, mVMax;
    private float mDownX, mLastX;
    private boolean mDragging;

    public BarLineChartBase(Context context) {
        this(context, null);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
        mTextPaint.setTextSize(10f * mDensity);
    }

    public void setData(T data) {
        mData = data;
        float[] b = data == null ? null : data.getBounds();
        if (b != null) {
            mXAxis.calculate(b[0], b[1]);
            mAxisLeft.calculate(b[2], b[3]);
            mAxisRight.calculate(b[2], b[3]);
        }
        invalidate();
    }

    public T getData() {
        return mData;
    }

    public void clear() {
        mData = null;
        invalidate();
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    /**
     * The legend is kept but never drawn, unlike MPAndroidChart, which draws the legend's entries
     * beside the chart.
     */
    public Legend getLegend() {
        return mLegend;
    }

    /**
     * The description is kept but onDraw never draws it, while MPAndroidChart draws the
     * description text at a corner of the chart.
     */
    public Description getDescription() {
        return mDescription;
    }

    public void setDescription(Description desc) {
        mDescription = desc;
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    /**
     * No gesture reads these flags or the ones set by the next two methods, since this view has no
     * pinch zoom and no vertical drag. MPAndroidChart zooms by pinch and can drag along y when
     * they are enabled.
     */
    public void setScaleEnabled(boolean enabled) {
        mScaleXEnabled = enabled;
        mScaleYEnabled = enabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        mScaleYEnabled = enabled;
    }

    public void setDragYEnabled(boolean enabled) {
        mDragYEnabled = enabled;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
        mSelectionListener = l;
    }

    /** Zooms x by scaleX about the pixel x; y stays unzoomed. */
    public void zoom(float scaleX, float scaleY, float x, float y) {
        // scaleY and the pixel y are never read, whereas MPAndroidChart's zoom also scales the y
        // axis by scaleY about y.
        float range = mXAxis.getAxisMaximum() - mXAxis.getAxisMinimum();
        float f = mRight > mLeft ? Math.max(0f, Math.min(1f, (x - mLeft) / (mRight - mLeft))) : 0f;
        float oldMin = mViewMin == Float.NEGATIVE_INFINITY ? mXAxis.getAxisMinimum() : mViewMin;
        float value = oldMin + f * range / mScaleX;
        mScaleX = Math.max(1f, mScaleX * scaleX);
        mViewMin = value - f * range / mScaleX;
        invalidate();
    }

    /** Puts x at the left edge, as far as the data range allows. */
    public void moveViewToX(float xValue) {
        mViewMin = xValue;
        invalidate();
    }

    private boolean hasData() {
        return mData != null && mData.getBounds() != null;
    }

    private float px(float x) {
        return mLeft + (x - mVMin) / (mVMax - mVMin) * (mRight - mLeft);
    }

    private float py(float y, YAxis axis) {
        return mBottom - (y - axis.getAxisMinimum()) / (axis.getAxisMaximum() - axis.getAxisMinimum()) * (mBottom - mTop);
    }

    private YAxis axisOf(DataSet<?> d) {
        return d.getAxisDependency() == YAxis.AxisDependency.RIGHT ? mAxisRight : mAxisLeft;
    }

    /** Label positions of an axis from min to max, stepping by a rounded interval. */
    private static float[] labelValues(AxisBase axis, float min, float max) {
        double interval = Math.abs(max - min) / axis.getLabelCount();
        if (interval <= 0 || Double.isNaN(interval) || Double.isInfinite(interval)) {
            return new float[0];
        }
        double mag = Math.pow(10, Math.floor(Math.log10(interval)));
        interval = Math.ceil(interval / mag) * mag;
        if (interval < axis.getGranularity()) {
            interval = axis.getGranularity();
        }
        mag = Math.pow(10, Math.floor(Math.log10(interval)));
        if ((int) (interval / mag) > 5) {
            interval = 10 * mag;
        }
        List<Float> values = new ArrayList<>();
        for (double v = Math.ceil(min / interval) * interval; v <= max + interval * 1e-6 && values.size() < 100; v += interval) {
            values.add((float) v + 0f);
        }
        float[] out = new float[values.size() + 1];
        for (int i = 0; i < values.size(); i++) {
            out[i] = values.get(i);
        }
        out[values.size()] = (float) interval;
        return out;
    }

    private String[] labels(AxisBase axis, float[] values) {
        String[] out = new String[values.length - 1];
        for (int i = 0; i < out.length; i++) {
            out[i] = axis.getFormattedLabel(values[i], values[values.length - 1]);
        }
        return out;
    }

    private float maxWidth(String[] labels) {
        float w = 0;
        for (String s : labels) {
            w = Math.max(w, mTextPaint.measureText(s == null ? "" : s));
        }
        return w;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasData()) {
            mTextPaint.setColor(Color.rgb(247, 189, 51));
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(mNoDataText == null ? "" : mNoDataText, getWidth() / 2f, getHeight() / 2f, mTextPaint);
            return;
        }
        float xMin = mXAxis.getAxisMinimum(), xMax = mXAxis.getAxisMaximum();
        float visible = (xMax - xMin) / mScaleX;
        mVMin = Math.max(xMin, Math.min(xMax - visible, mViewMin));
        mVMax = mVMin + visible;

        float[] xv = labelValues(mXAxis, mVMin, mVMax);
        float[] lv = labelValues(mAxisLeft, mAxisLeft.getAxisMinimum(), mAxisLeft.getAxisMaximum());
        float[] rv = labelValues(mAxisRight, mAxisRight.getAxisMinimum(), mAxisRight.getAxisMaximum());
        String[] xl = labels(mXAxis, xv), ll = labels(mAxisLeft, lv), rl = labels(mAxisRight, rv);
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        float textH = fm.descent - fm.ascent;
        double angle = Math.toRadians(mXAxis.getLabelRotationAngle());
        float xLabelW = (float) (Math.abs(maxWidth(xl) * Math.cos(angle)) + Math.abs(textH * Math.sin(angle)));
        float xLabelH = (float) (Math.abs(maxWidth(xl) * Math.sin(angle)) + Math.abs(textH * Math.cos(angle)));
        float pad = 8f * mDensity, gap = 4f * mDensity;
        float side = mXAxis.isEnabled() ? xLabelW / 2 : 0;
        boolean top = mXAxis.getPosition() == XAxis.XAxisPosition.TOP;
        mLeft = getPaddingLeft() + Math.max(side, pad + (mAxisLeft.isEnabled() ? maxWidth(ll) + gap : 0));
        mRight = getWidth() - getPaddingRight() - Math.max(side, pad + (mAxisRight.isEnabled() ? maxWidth(rl) + gap : 0));
        float xSpace = mXAxis.isEnabled() ? xLabelH + gap : 0;
        mTop = getPaddingTop() + pad + (top ? xSpace : textH / 2);
        mBottom = getHeight() - getPaddingBottom() - pad - (top ? textH / 2 : xSpace);
        if (mRight <= mLeft || mBottom <= mTop) {
            return;
        }
        if (mDrawGridBackground) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(mLeft, mTop, mRight, mBottom, mPaint);
        }

        mPaint.setStyle(Paint.Style.STROKE);
        mTextPaint.setColor(Color.BLACK);
        if (mXAxis.isEnabled()) {
            float cy = top ? mTop - gap - xLabelH / 2 : mBottom + gap + xLabelH / 2;
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < xl.length; i++) {
                float x = px(xv[i]);
                if (mXAxis.isDrawGridLinesEnabled()) {
                    gridPaint(mXAxis);
                    canvas.drawLine(x, mTop, x, mBottom, mPaint);
                }
                canvas.save();
                canvas.rotate(mXAxis.getLabelRotationAngle(), x, cy);
                canvas.drawText(xl[i] == null ? "" : xl[i], x, cy - (fm.ascent + fm.descent) / 2, mTextPaint);
                canvas.restore();
            }
            linePaint(mXAxis);
            canvas.drawLine(mLeft, top ? mTop : mBottom, mRight, top ? mTop : mBottom, mPaint);
        }
        drawYAxis(canvas, mAxisLeft, lv, ll, mLeft, mLeft - gap, Paint.Align.RIGHT, fm);
        drawYAxis(canvas, mAxisRight, rv, rl, mRight, mRight + gap, Paint.Align.LEFT, fm);

        canvas.save();
        canvas.clipRect(mLeft, mTop, mRight, mBottom);
        List<DataSet<?>> sets = mData.getSets();
        BarData barData = mData instanceof CombinedData ? ((CombinedData) mData).getBarData() : null;
        for (int i = 0; i < sets.size(); i++) {
            DataSet<?> d = sets.get(i);
            if (d instanceof LineDataSet) {
                drawLine(canvas, (LineDataSet) d);
            } else if (barData != null) {
                drawBars(canvas, d, barData.getBarWidth());
            }
        }
        canvas.restore();
        for (int i = 0; i < sets.size(); i++) {
            drawValues(canvas, sets.get(i), i);
        }
    }

    private void gridPaint(AxisBase axis) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(axis.getGridColor());
        mPaint.setStrokeWidth(mDensity);
        mPaint.setPathEffect(axis.getGridDashPathEffect());
    }

    private void linePaint(AxisBase axis) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(axis.getAxisLineColor());
        mPaint.setStrokeWidth(axis.getAxisLineWidth() * mDensity);
        mPaint.setPathEffect(null);
    }

    private void drawYAxis(Canvas canvas, YAxis axis, float[] values, String[] labels, float lineX, float textX,
                           Paint.Align align, Paint.FontMetrics fm) {
        if (!axis.isEnabled()) {
            return;
        }
        mTextPaint.setTextAlign(align);
        for (int i = 0; i < labels.length; i++) {
            float y = py(values[i], axis);
            if (axis.isDrawGridLinesEnabled()) {
                gridPaint(axis);
                canvas.drawLine(mLeft, y, mRight, y, mPaint);
            }
            canvas.drawText(labels[i] == null ? "" : labels[i], textX, y - (fm.ascent + fm.descent) / 2, mTextPaint);
        }
        if (axis.isDrawZeroLineEnabled() && axis.getAxisMinimum() <= 0 && axis.getAxisMaximum() >= 0) {
            linePaint(axis);
            canvas.drawLine(mLeft, py(0, axis), mRight, py(0, axis), mPaint);
        }
        linePaint(axis);
        canvas.drawLine(lineX, mTop, lineX, mBottom, mPaint);
    }

    private void drawLine(Canvas canvas, LineDataSet d) {
        List<Entry> es = d.getValues();
        YAxis axis = axisOf(d);
        if (es.isEmpty()) {
            return;
        }
        Path path = new Path();
        path.moveTo(px(es.get(0).getX()), py(es.get(0).getY(), axis));
        float k = d.getCubicIntensity();
        for (int j = 1; j < es.size(); j++) {
            float x0 = px(es.get(j - 1).getX()), y0 = py(es.get(j - 1).getY(), axis);
            float x1 = px(es.get(j).getX()), y1 = py(es.get(j).getY(), axis);
            if (d.getMode() == LineDataSet.Mode.HORIZONTAL_BEZIER) {
                float mx = x0 + (x1 - x0) / 2f;
                path.cubicTo(mx, y0, mx, y1, x1, y1);
            } else if (d.getMode() == LineDataSet.Mode.CUBIC_BEZIER) {
                Entry pp = es.get(Math.max(j - 2, 0)), n = es.get(Math.min(j + 1, es.size() - 1));
                float ppx = px(pp.getX()), ppy = py(pp.getY(), axis), nx = px(n.getX()), ny = py(n.getY(), axis);
                path.cubicTo(x0 + (x1 - ppx) * k, y0 + (y1 - ppy) * k, x1 - (nx - x0) * k, y1 - (ny - y0) * k, x1, y1);
            } else if (d.getMode() == LineDataSet.Mode.STEPPED) {
                path.lineTo(x1, y0);
                path.lineTo(x1, y1);
            } else {
                path.lineTo(x1, y1);
            }
        }
        if (d.isDrawFilledEnabled()) {
            Path fill = new Path(path);
            fill.lineTo(px(es.get(es.size() - 1).getX()), mBottom);
            fill.lineTo(px(es.get(0).getX()), mBottom);
            fill.close();
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setPathEffect(null);
            mPaint.setColor(Color.argb(85, 140, 234, 255));
            canvas.drawPath(fill, mPaint);
        }
        if (es.size() > 1 && d.getLineWidth() > 0) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(d.getColor(0));
            mPaint.setStrokeWidth(d.getLineWidth() * mDensity);
            mPaint.setPathEffect(d.getDashPathEffect());
            canvas.drawPath(path, mPaint);
        }
        if (d.isDrawCirclesEnabled()) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setPathEffect(null);
            for (int j = 0; j < es.size(); j++) {
                float x = px(es.get(j).getX()), y = py(es.get(j).getY(), axis);
                mPaint.setColor(d.getCircleColor(j));
                canvas.drawCircle(x, y, d.getCircleRadius() * mDensity, mPaint);
                if (d.isDrawCircleHoleEnabled() && d.getCircleHoleRadius() > 0 && d.getCircleHoleRadius() < d.getCircleRadius()) {
                    mPaint.setColor(Color.WHITE);
                    canvas.drawCircle(x, y, d.getCircleHoleRadius() * mDensity, mPaint);
                }
            }
        }
    }

    private void drawBars(Canvas canvas, DataSet<?> d, float barWidth) {
        YAxis axis = axisOf(d);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setPathEffect(null);
        List<? extends Entry> es = d.getValues();
        for (int j = 0; j < es.size(); j++) {
            Entry e = es.get(j);
            mPaint.setColor(d.getColor(j));
            canvas.drawRect(px(e.getX() - barWidth / 2f), py(Math.max(e.getY(), 0), axis),
                    px(e.getX() + barWidth / 2f), py(Math.min(e.getY(), 0), axis), mPaint);
        }
    }

    private void drawValues(Canvas canvas, DataSet<?> d, int index) {
        if (!d.isDrawValuesEnabled()) {
            return;
        }
        YAxis axis = axisOf(d);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setColor(d.getValueTextColor());
        float size = mTextPaint.getTextSize();
        mTextPaint.setTextSize(d.getValueTextSize() * mDensity);
        float offset = 5f * mDensity;
        if (d instanceof LineDataSet && ((LineDataSet) d).isDrawCirclesEnabled()) {
            offset += ((LineDataSet) d).getCircleRadius() * mDensity;
        }
        for (Entry e : d.getValues()) {
            if (e.getX() < mVMin || e.getX() > mVMax) {
                continue;
            }
            String s = d.getFormattedValue(e, index);
            canvas.drawText(s == null ? "" : s, px(e.getX()), py(e.getY(), axis) - offset, mTextPaint);
        }
        mTextPaint.setTextSize(size);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || !hasData()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = event.getX();
                mDragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - mDownX) > 8f * mDensity) {
                    mDragging = true;
                }
                if (mDragging && mScaleX > 1f && mRight > mLeft) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                    mViewMin = mVMin - (event.getX() - mLastX) / (mRight - mLeft) * (mVMax - mVMin);
                    invalidate();
                }
                mLastX = event.getX();
                return true;
            // A drag stops as soon as the finger lifts, and a double tap only selects.
            // MPAndroidChart by default keeps a drag gliding after a fling and zooms in on a
            // double tap.
            case MotionEvent.ACTION_UP:
                if (!mDragging) {
                    select(event.getX(), event.getY());
                    performClick();
                }
                return true;
            default:
                return true;
        }
    }

    /** Tells the listener the highlightable entry nearest to the tap, within 20dp. */
    private void select(float x, float y) {
        if (mSelectionListener == null) {
            return;
        }
        Entry best = null;
        int bestSet = -1;
        // Only entries within 20dp of the tap can be chosen, while MPAndroidChart's default
        // maximum highlight distance is much larger, at 500dp.
        float bestDist = 20f * mDensity;
        List<DataSet<?>> sets = mData.getSets();
        for (int i = 0; i < sets.size(); i++) {
            DataSet<?> d = sets.get(i);
            if (!d.isHighlightEnabled()) {
                continue;
            }
            for (Entry e : d.getValues()) {
                float dist = (float) Math.hypot(px(e.getX()) - x, py(e.getY(), axisOf(d)) - y);
                if (dist < bestDist) {
                    bestDist = dist;
                    best = e;
                    bestSet = i;
                }
            }
        }
        if (best == null) {
            mSelectionListener.onNothingSelected();
        } else {
            // The listener is told of the choice, but nothing is drawn to mark it, unlike
            // MPAndroidChart, which draws highlight lines on the selected entry.
            mSelectionListener.onValueSelected(best, new Highlight(best.getX(), best.getY(), bestSet));
        }
    }
}
