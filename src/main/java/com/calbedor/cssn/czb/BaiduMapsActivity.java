/*
 * Places a single marker on the map from the launching intent's "title", "latitude" and
 * "longitude" extras.
 */
package com.calbedor.cssn.czb;

import android.os.Bundle;

import com.calbedor.stub.MapView;

/**
 * 地图页面：在地图上标出 "title"、"latitude"、"longitude" 所指的地点
 */
public class BaiduMapsActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.baidumaps_layout);
		MapView mapView = (MapView) findViewById(R.id.mapview);
		// A missing latitude or longitude extra falls back to 0, and a missing title is passed as
		// null.
		mapView.setPlace(getIntent().getStringExtra("title"),
				getIntent().getDoubleExtra("latitude", 0), getIntent().getDoubleExtra("longitude", 0));
	}
}
