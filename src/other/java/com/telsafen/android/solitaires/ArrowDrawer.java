/*
 * Draws an arrow on an Android Canvas from a start point to a tip: a dot at the start, the shaft,
 * and two short barbs at the tip. One anti-aliased Paint with round caps is made once and reused
 * by every draw call, which resets its width and colour from the theme each time.
 */
package com.telsafen.android.solitaires;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.telsafen.android.theme.Theme;

public class ArrowDrawer {
    private final float scale;
    private final Paint paint = new Paint();

    public ArrowDrawer(float scale) {
        this.scale = scale;
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public final Paint getPaint() {
        return paint;
    }

    public final void draw(Canvas canvas, int x0, int y0, int x1, int y1, boolean is_primary) {
        final float width = Theme.ARROW_WIDTH.getSize() * scale;
        final float head = Theme.ARROW_SIZE.getSize() * scale;
        final float barbOffset = head / 3.0f;

        final int dx = x1 - x0;
        final int dy = y1 - y0;

        final float len = (float) Math.sqrt(dx * dx + dy * dy);

        // Shaft direction scaled to the head length. A zero-length arrow gets no offset, so the
        // barb base sits on the tip.
        final float dx0 = (len != 0) ? dx * head / len : 0;
        final float dy0 = (len != 0) ? dy * head / len : 0;

        final float x2 = x1 - dx0;
        final float y2 = y1 - dy0;
        // Perpendicular offsets of length head/3, kept as magnitudes; the branch below picks their
        // signs.
        final float ortx = (len > 0) ? Math.abs(dy * barbOffset / len) : 1;
        final float orty = (len > 0) ? Math.abs(dx * barbOffset / len) : 1;

        final float x3 = x2 - ortx;
        final float x4 = x2 + ortx;
        final float y3;
        final float y4;
        // When dx and dy share a sign, the barbs go along (-ortx, +orty) and its negation. For
        // example, a rightward arrow (dy=0) has ortx=0, so its barbs sit head/3 above and below
        // the base.
        if ((x1 < x0 && y1 < y0) || (x1 >= x0 && y1 >= y0)) {
            y3 = y2 + orty;
            y4 = y2 - orty;
        } else {
            y3 = y2 - orty;
            y4 = y2 + orty;
        }

        paint.setStrokeWidth(width);
        paint.setColor(is_primary ? Theme.ARROW_PRIMARY_COLOR.getColor() :
                Theme.ARROW_SECONDARY_COLOR.getColor());

        canvas.drawCircle(x0, y0, width, paint);
        canvas.drawLine(x0, y0, x1, y1, paint);
        canvas.drawLine(x3, y3, x1, y1, paint);
        canvas.drawLine(x4, y4, x1, y1, paint);
    }
}
