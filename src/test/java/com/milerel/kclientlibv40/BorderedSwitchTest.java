/*
 * Checks that a BorderedSwitch paints nothing at its top-left corner unless showBorder is set, and
 * that the border then uses borderPaint's colour.
 */
package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BorderedSwitchTest {
    /**
     * Lays the view out at exactly 120 by 40, draws it over a white bitmap and returns pixel (0,
     * 0), so white means nothing was drawn in the corner.
     */
    static int corner(BorderedSwitch view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 120, 40);
        Bitmap bitmap = Bitmap.createBitmap(120, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(0, 0);
    }

    @Test
    public void drawsItsBorderOnlyWhenAsked() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BorderedSwitch plain = new BorderedSwitch(activity);
        assertNotNull(plain.getThumbDrawable());
        assertNotNull(plain.getTrackDrawable());
        assertEquals(Color.WHITE, corner(plain));
        BorderedSwitch framed = new BorderedSwitch(activity);
        framed.showBorder = true;
        framed.borderPaint.setColor(Color.RED);
        int border = corner(framed);
        assertEquals(255, Color.red(border));
        // Only full red and green under 128 are required, not an exact match with Color.RED.
        assertEquals(true, Color.green(border) < 128);
    }
}
