package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.AbsoluteLayout;

/**
 * The frame of a list table on its page; with standardStyle it draws a thin border inside its
 * padding.
 */
public class ContainerLayout extends AbsoluteLayout {
    /**
     * Off by default, so a frame draws no border until this is set.
     */
    public boolean standardStyle = false;
    final CMyFormDlg form;
    final Paint border = new Paint();

    public ContainerLayout(CMyFormDlg form, FormView page, Context context) {
        super(context);
        this.form = form;
        // STROKE draws only the outline, leaving the frame's contents visible.
        border.setStyle(Paint.Style.STROKE);
        border.setColor(Color.GRAY);
        // A ViewGroup skips onDraw by default; without this the border never appears.
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (standardStyle) {
            // The -1 keeps the right and bottom edges of the stroke inside the view's bounds.
            canvas.drawRect(0, 0, getWidth() - 1, getHeight() - 1, border);
        }
    }
}
