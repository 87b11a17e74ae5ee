/*
 * Wraps any shape given to setCustomShape so that each point is first drawn by that shape and then
 * labelled with its Y value to one decimal, 15 px right of and above the point.
 */
package com.lh.ram3viewer;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.PointsGraphSeries;

/**
 * Points drawn with a custom shape, each with its altitude written beside it in the series colour.
 */
public class LabeledPointsGraphSeries<E extends DataPointInterface> extends PointsGraphSeries<E> {

    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    @Override
    public void setCustomShape(final CustomShape shape) {
        mLabelPaint.setTextSize(MainActivity.dpToPx(14));
        super.setCustomShape(new CustomShape() {
            @Override
            public void draw(Canvas canvas, Paint paint, float x, float y, DataPointInterface dataPoint) {
                shape.draw(canvas, paint, x, y, dataPoint);
                // The colour is read at each draw, so a later change of the series colour reaches
                // the labels too.
                mLabelPaint.setColor(getColor());
                canvas.drawText(String.format("%.1f", dataPoint.getY()), x + 15, y - 15, mLabelPaint);
            }
        });
    }
}
