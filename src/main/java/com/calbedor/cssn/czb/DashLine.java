/*
 * Custom view that draws one gray vertical dashed line, 50 pixels long, down its left edge.
 */
package com.calbedor.cssn.czb;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.util.AttributeSet;
import android.view.View;

public class DashLine extends View {

	public DashLine(Context _context) {
		super(_context);
	}
	
	public DashLine(Context _context, AttributeSet _attrs) {
		super(_context, _attrs);
	}
	
	@Override
	protected void onDraw(Canvas _canvas) {
		Paint p = new Paint();
		p.setStyle(Paint.Style.STROKE);
		p.setColor(Color.GRAY);
		Path path = new Path();
		path.moveTo(0, 0);
		path.lineTo(0, 50);
		// Intervals {5,2} mean 5 pixels drawn and 2 skipped, so the 50-pixel path holds about
		// seven dash cycles (7 × 7 = 49). A phase of 1 shifts where the pattern starts.
		PathEffect effects = new DashPathEffect(new float[]{5,2},1);
		p.setPathEffect(effects);
		_canvas.drawPath(path, p);
	}

}
