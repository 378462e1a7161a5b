/*
 * Vertically centres an inline image on the middle of the text instead of resting it on the
 * baseline.
 */
package com.selroto.handosce;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/** An ImageSpan drawn centred on the middle of the text line instead of on its baseline. */
public class CenterImageSpan extends ImageSpan {

    public CenterImageSpan(Context context, int resourceId, int verticalAlignment) {
        super(context, resourceId, verticalAlignment);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x,
                     int top, int y, int bottom, Paint paint) {
        Drawable drawable = getDrawable();
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // y is the baseline, and (ascent + descent) / 2 is the offset from it to the middle of the
        // glyphs, because ascent is negative. Example: y 100, ascent -30, descent 10 and an image
        // 20 high give 100 - 10 - 10 = 80, so the image spans 80 to 100 around the middle at 90.
        int transY = y + (fm.ascent + fm.descent) / 2 - drawable.getBounds().height() / 2;
        // save and restore keep the translate from shifting later drawing on the shared canvas.
        canvas.save();
        canvas.translate(x, transY);
        drawable.draw(canvas);
        canvas.restore();
    }
}
