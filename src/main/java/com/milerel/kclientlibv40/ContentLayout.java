package com.milerel.kclientlibv40;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.AbsoluteLayout;

/**
 * Holds a list table's rows (and header), which may be wider than the control: a sideways drag
 * pans them, unless they fit; up and down drags stay with the list.
 */
public class ContentLayout extends AbsoluteLayout {
    final ListTableControl owner;
    private float lastX;
    private float startX;
    private float startY;
    private boolean panning;

    public ContentLayout(ListTableControl owner, Context context) {
        super(context);
        this.owner = owner;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Each new touch starts undecided, so the list keeps a drag until it turns sideways.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startX = lastX = event.getX();
            startY = event.getY();
            panning = false;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && !owner.fitsWidth) {
            // Pans only when the sideways move beats twice the vertical one plus 10 px: dx 40 with
            // dy 10 pans (40 > 30), dx 25 with dy 10 does not.
            panning = Math.abs(event.getX() - startX) > 2 * Math.abs(event.getY() - startY) + 10;
        }
        return panning;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Scroll range is the overflow: 900 wide rows in a 600 wide view give 0..300, and rows
            // narrower than the view give 0.
            int range = Math.max(0, owner.totalWidth - getWidth());
            // Dragging left (x falling) scrolls right; the result is clamped to the range.
            scrollTo(Math.max(0, Math.min(range, getScrollX() + (int) (lastX - event.getX()))), 0);
            lastX = event.getX();
        }
        return panning;
    }

    @Override
    protected int computeHorizontalScrollRange() {
        return owner.totalWidth;
    }
}
