/*
 * Android switch with custom thumb and track drawables that, when showBorder is set, strokes an
 * outline rectangle first and then draws the switch over it.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.Switch;

import cds.CDS.ePickingLite.R;

public class BorderedSwitch extends Switch {
	Paint			borderPaint;
	boolean			showBorder;


	public BorderedSwitch(Context context) {
		super(context);

		borderPaint = new Paint();
		borderPaint.setStyle(Paint.Style.STROKE);
		showBorder = false;

		this.setThumbResource(R.drawable.switch_thumb);
		this.setTrackResource(R.drawable.switch_bg);
		this.setThumbTextPadding(5);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (showBorder) {
			// Right and bottom are inset one pixel so the stroke stays inside the view.
			canvas.drawRect(0,  0,  getWidth()-1,  getHeight()-1, borderPaint);
		}

		super.onDraw(canvas);
	}

}
