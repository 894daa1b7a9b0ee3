// Stand-in for AChartEngine (org.achartengine): only the members this app calls.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import org.achartengine.chart.BarChart;
import org.achartengine.chart.BubbleChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.model.XYValueSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.Locale;
import java.util.Map;

/**
 * Draws the dataset plainly: titles, axes, labels, then each series as a line with points, as
 * bubbles or as bars, within the renderer's margins and axis ranges.
 */
public class GraphicalView extends View {
    private final XYMultipleSeriesDataset mDataset;
    private final XYMultipleSeriesRenderer mRenderer;
    private final String[] mTypes;
    private final String mDefaultType;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private double mXMin, mXMax, mYMin, mYMax;
    private float mLeft, mTop, mRight, mBottom;

    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer,
                  String[] types, String defaultType) {
        super(context);
        mDataset = dataset;
        mRenderer = renderer;
        mTypes = types;
        mDefaultType = defaultType;
    }

    private float px(double x) {
        return (float) (mLeft + (x - mXMin) / (mXMax - mXMin) * (mRight - mLeft));
    }

    private float py(double y) {
        return (float) (mBottom - (y - mYMin) / (mYMax - mYMin) * (mBottom - mTop));
    }

    private static String number(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.format(Locale.US, "%.1f", v);
    }

    private void range() {
        double[] b = {Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int i = 0; mDataset != null && i < mDataset.getSeriesCount(); i++) {
            XYSeries s = mDataset.getSeriesAt(i);
            for (int j = 0; j < s.getItemCount(); j++) {
                b[0] = Math.min(b[0], s.getX(j));
                b[1] = Math.max(b[1], s.getX(j));
                b[2] = Math.min(b[2], s.getY(j));
                b[3] = Math.max(b[3], s.getY(j));
            }
        }
        mXMin = Double.isNaN(mRenderer.getXAxisMin()) ? b[0] : mRenderer.getXAxisMin();
        mXMax = Double.isNaN(mRenderer.getXAxisMax()) ? b[1] : mRenderer.getXAxisMax();
        mYMin = Double.isNaN(mRenderer.getYAxisMin()) ? b[2] : mRenderer.getYAxisMin();
        mYMax = Double.isNaN(mRenderer.getYAxisMax()) ? b[3] : mRenderer.getYAxisMax();
        if (mXMin > mXMax) {
            mXMin = 0;
            mXMax = 1;
        }
        if (mYMin > mYMax) {
            mYMin = 0;
            mYMax = 1;
        }
        if (mXMax == mXMin) {
            mXMax += 1;
        }
        if (mYMax == mYMin) {
            mYMax += 1;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mRenderer.isApplyBackgroundColor()) {
            canvas.drawColor(mRenderer.getBackgroundColor());
        }
        int[] m = mRenderer.getMargins();
        mTop = m[0];
        mLeft = m[1];
        mBottom = getHeight() - m[2];
        mRight = getWidth() - m[3];
        if (mRight <= mLeft || mBottom <= mTop) {
            return;
        }
        range();
        float labelSize = mRenderer.getLabelsTextSize();
        mPaint.setTextSize(mRenderer.getChartTitleTextSize());
        mPaint.setColor(mRenderer.getLabelsColor());
        mPaint.setTextAlign(Paint.Align.CENTER);
        String title = mRenderer.getChartTitle();
        if (title != null && title.length() > 0) {
            canvas.drawText(title, getWidth() / 2f, mRenderer.getChartTitleTextSize(), mPaint);
        }
        mPaint.setTextSize(mRenderer.getAxisTitleTextSize());
        String xTitle = mRenderer.getXTitle();
        if (xTitle != null && xTitle.length() > 0) {
            canvas.drawText(xTitle, (mLeft + mRight) / 2, mBottom + labelSize + mRenderer.getAxisTitleTextSize() + 8, mPaint);
        }
        String yTitle = mRenderer.getYTitle();
        if (yTitle != null && yTitle.length() > 0) {
            canvas.save();
            canvas.rotate(-90, mRenderer.getAxisTitleTextSize(), (mTop + mBottom) / 2);
            canvas.drawText(yTitle, mRenderer.getAxisTitleTextSize(), (mTop + mBottom) / 2, mPaint);
            canvas.restore();
        }

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(1);
        mPaint.setColor(mRenderer.getAxesColor());
        canvas.drawLine(mLeft, mBottom, mRight, mBottom, mPaint);
        canvas.drawLine(mLeft, mTop, mLeft, mBottom, mPaint);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextSize(labelSize);
        mPaint.setColor(mRenderer.getXLabelsColor());
        mPaint.setTextAlign(mRenderer.getXLabelsAlign());
        // Labels split the range into n equal steps, e.g. 0 to 7 with n = 5 gives 0, 1.4, 2.8,
        // 4.2, 5.6, 7; AChartEngine instead picks rounded label values near that count.
        int n = mRenderer.getXLabels();
        for (int i = 0; i <= n && n > 0; i++) {
            double x = mXMin + (mXMax - mXMin) * i / n;
            canvas.drawText(number(x), px(x), mBottom + labelSize + 4, mPaint);
        }
        for (Map.Entry<Double, String> label : mRenderer.getXTextLabels().entrySet()) {
            if (label.getKey() >= mXMin && label.getKey() <= mXMax) {
                canvas.drawText(label.getValue() == null ? "" : label.getValue(), px(label.getKey()), mBottom + labelSize + 4, mPaint);
            }
        }
        mPaint.setColor(mRenderer.getLabelsColor());
        mPaint.setTextAlign(Paint.Align.RIGHT);
        n = mRenderer.getYLabels();
        for (int i = 0; i <= n && n > 0; i++) {
            double y = mYMin + (mYMax - mYMin) * i / n;
            canvas.drawText(number(y), mLeft - 4, py(y) + labelSize / 3, mPaint);
        }

        // No legend and no grid are drawn here, while AChartEngine draws a legend by default and
        // grid lines when the renderer asks for them.
        canvas.save();
        canvas.clipRect(mLeft, mTop, mRight, mBottom);
        int count = mDataset == null ? 0 : Math.min(mDataset.getSeriesCount(), mRenderer.getSeriesRendererCount());
        for (int i = 0; i < count; i++) {
            String type = mTypes != null && i < mTypes.length ? mTypes[i] : mDefaultType;
            drawSeries(canvas, mDataset.getSeriesAt(i), mRenderer.getSeriesRendererAt(i), type, i, count);
        }
        canvas.restore();
    }

    private void drawSeries(Canvas canvas, XYSeries s, SimpleSeriesRenderer r, String type, int index, int count) {
        mPaint.setColor(r.getColor());
        if (BarChart.TYPE.equals(type)) {
            float unit = px(mXMin + 1) - px(mXMin);
            float width = (float) (unit / (1 + mRenderer.getBarSpacing()) / count);
            mPaint.setStyle(Paint.Style.FILL);
            for (int j = 0; j < s.getItemCount(); j++) {
                float left = px(s.getX(j)) - width * count / 2 + width * index;
                canvas.drawRect(left, py(Math.max(s.getY(j), 0)), left + width, py(Math.min(s.getY(j), 0)), mPaint);
            }
        } else if (BubbleChart.TYPE.equals(type)) {
            double max = 0;
            for (int j = 0; j < s.getItemCount(); j++) {
                max = Math.max(max, s instanceof XYValueSeries ? ((XYValueSeries) s).getValue(j) : 1);
            }
            mPaint.setStyle(Paint.Style.FILL);
            for (int j = 0; j < s.getItemCount() && max > 0; j++) {
                double value = s instanceof XYValueSeries ? ((XYValueSeries) s).getValue(j) : 1;
                canvas.drawCircle(px(s.getX(j)), py(s.getY(j)), (float) (20 * value / max), mPaint);
            }
        } else {
            Path path = new Path();
            for (int j = 0; j < s.getItemCount(); j++) {
                if (j == 0) {
                    path.moveTo(px(s.getX(j)), py(s.getY(j)));
                } else {
                    path.lineTo(px(s.getX(j)), py(s.getY(j)));
                }
            }
            mPaint.setStyle(Paint.Style.STROKE);
            // Lines are always one pixel wide; AChartEngine draws them with the series renderer's
            // line width.
            mPaint.setStrokeWidth(1);
            canvas.drawPath(path, mPaint);
            if (r instanceof XYSeriesRenderer) {
                XYSeriesRenderer xr = (XYSeriesRenderer) r;
                mPaint.setStyle(xr.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
                float size = mRenderer.getPointSize();
                for (int j = 0; j < s.getItemCount(); j++) {
                    float x = px(s.getX(j)), y = py(s.getY(j));
                    // Only TRIANGLE gets its own shape and every other style becomes a circle;
                    // AChartEngine also draws squares, diamonds, crosses and single points.
                    if (xr.getPointStyle() == PointStyle.TRIANGLE) {
                        Path t = new Path();
                        t.moveTo(x, y - size);
                        t.lineTo(x + size, y + size);
                        t.lineTo(x - size, y + size);
                        t.close();
                        canvas.drawPath(t, mPaint);
                    } else {
                        canvas.drawCircle(x, y, size, mPaint);
                    }
                }
            }
        }
        if (r.isDisplayChartValues()) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setTextAlign(Paint.Align.CENTER);
            mPaint.setTextSize(r.getChartValuesTextSize());
            for (int j = 0; j < s.getItemCount(); j++) {
                canvas.drawText(number(s.getY(j)), px(s.getX(j)), py(s.getY(j)) - 6, mPaint);
            }
        }
    }
}
