package com.milerel.kclientlibv40;

/**
 * Position and size of a control in page units for one orientation. The position a control is
 * first placed at (getLeft, getTop) is the position it holds.
 */
public class LayoutBounds {
    private int x;
    private int y;
    private int width;
    private int height;

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    /**
     * Same field as getX (getTop and getY likewise), so setX and setY move both views of the
     * position.
     */
    public int getLeft() {
        return x;
    }

    public int getTop() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
