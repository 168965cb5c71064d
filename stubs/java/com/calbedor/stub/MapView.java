package com.calbedor.stub;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the map SDK's map view (the map renderer is not rebuilt): a plain view that draws
 * the place's marker at its centre with the title and coordinates under it.
 */
public class MapView extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String title = "";
	private double latitude;
	private double longitude;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.rgb(0xe8, 0xf0, 0xe0));
	}

	/** Centres the map on the place and marks it. */
	public void setPlace(String title, double latitude, double longitude) {
		this.title = title == null ? "" : title;
		this.latitude = latitude;
		this.longitude = longitude;
		invalidate();
	}

	public String getTitle() {
		return title;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float x = getWidth() / 2f;
		float y = getHeight() / 2f;
		paint.setColor(Color.RED);
		canvas.drawCircle(x, y, 12, paint);
		paint.setColor(Color.BLACK);
		paint.setTextSize(28);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(title, x, y + 48, paint);
		canvas.drawText(latitude + ", " + longitude, x, y + 84, paint);
	}
}
