/*
 * Paints its own background in two bands: the strip as tall as the top padding in one color and
 * everything else in another, with both turning black in fullscreen mode. setFullscreenBackground
 * only asks for a redraw when the flag actually changes, and onDraw reads the flag on every draw.
 */
package com.melvatix.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

public class SystemBarBackgroundLayout extends FrameLayout {
    private final Paint statusPaint = new Paint();
    private final int topColor;
    private final int bottomColor;
    private boolean fullscreen;

    public SystemBarBackgroundLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        topColor = ContextCompat.getColor(context, R.color.system_bar_top);
        bottomColor = ContextCompat.getColor(context, R.color.system_bar_bottom);
        // ViewGroups skip onDraw by default, so without this call the bands would never be
        // painted.
        setWillNotDraw(false);
    }

    public void setFullscreenBackground(boolean value) {
        if (fullscreen == value) return;
        fullscreen = value;
        invalidate();
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(fullscreen ? Color.BLACK : bottomColor);
        statusPaint.setColor(fullscreen ? Color.BLACK : topColor);
        canvas.drawRect(0, 0, getWidth(), getPaddingTop(), statusPaint);
    }
}
