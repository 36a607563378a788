/*
 * Draws a dashed vertical line down the left edge of the view. The width is fixed, and the dash
 * length and color come from setters. The constructor scales the 12-unit stroke width by
 * scaledDensity, so it grows with the user's font scale. setDashLength builds the dash effect and
 * setLineColor stores the color. onDraw applies both each time it draws, so a later call to either
 * setter shows on the next redraw.
 */
package jp.co.draralor.walknavi.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.util.AttributeSet;
import android.view.View;

public class DashedLineView extends View {
    private Paint paint;
    private Path path;
    private float density;
    private PathEffect effects;

    /**
     * Dash length in unscaled units; onDraw also uses it as the offset above the top where the
     * path starts.
     */
    private int dashLength = 0;
    /**
     * Zero is a fully transparent color int, so nothing shows until setLineColor is called.
     */
    private int lineColor = 0;

    public DashedLineView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        density = context.getResources().getDisplayMetrics().scaledDensity;

        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density * 12);

        path = new Path();
    }

    public void setDashLength(int dashLen) {
        dashLength = dashLen;

        float density_dash = (float)dashLength * density;
        // Dash and gap have equal length. Example: dashLength 5 at density 2 gives 10 px on, then
        // 10 px off.
        float[] ls = { density_dash, density_dash, density_dash, density_dash };
        float phase = 0.0f;
        effects = new DashPathEffect(ls, phase);
    }

    public void setLineColor(int color) {
        lineColor = color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setColor(lineColor);
        // Before setDashLength has run, effects is null, which clears any path effect and draws a
        // solid line.
        paint.setPathEffect(effects);

        int h = getMeasuredHeight();
        int margin = dashLength;
        path.reset();
        // The line starts one dash above the top, so the first dash is clipped. With 10 px dashes
        // the visible line begins with a gap from 0 to 10, then a dash from 10 to 20.
        path.moveTo(0f, ((float)-margin * density));
        path.lineTo(0f, h);

        canvas.drawPath(path, paint);
    }
}
