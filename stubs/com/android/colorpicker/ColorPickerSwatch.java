/* Stand-in for the color picker library's ColorPickerSwatch: one round colour swatch View with a
 * grey outline (so white shows too); the selected one gets an outer ring and a check mark. A tap
 * reports the swatch's colour to its OnColorSelectedListener. */
package com.android.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Extends View here, where the library's swatch is a FrameLayout.
 */
public class ColorPickerSwatch extends View {
    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    private final int color;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorPickerSwatch(Context context, final int color, boolean selected,
                             final OnColorSelectedListener listener) {
        super(context);
        this.color = color;
        setSelected(selected);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onColorSelected(color);
                }
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float dp = getResources().getDisplayMetrics().density;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Leave room around the swatch for the selection ring.
        float radius = Math.min(cx, cy) - 4 * dp;
        if (radius <= 0) {
            return;
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawCircle(cx, cy, radius, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp);
        paint.setColor(Color.GRAY);
        canvas.drawCircle(cx, cy, radius, paint);

        if (isSelected()) {
            paint.setStrokeWidth(2 * dp);
            paint.setColor(Color.DKGRAY);
            canvas.drawCircle(cx, cy, radius + 3 * dp, paint);

            // Check mark in black on light colours, white on dark ones.
            int luminance = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
            paint.setColor(luminance > 160 ? Color.BLACK : Color.WHITE);
            paint.setStrokeWidth(3 * dp);
            paint.setStrokeCap(Paint.Cap.ROUND);
            float r = radius * 0.4f;
            canvas.drawLine(cx - r, cy, cx - r / 4, cy + r * 0.75f, paint);
            canvas.drawLine(cx - r / 4, cy + r * 0.75f, cx + r, cy - r * 0.75f, paint);
        }
    }
}
