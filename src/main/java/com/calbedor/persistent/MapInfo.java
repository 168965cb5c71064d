/*
 * Plain bean holding a map's name, position text and title; it does no parsing or checking, so the
 * position format is whatever the caller stores.
 */
package com.calbedor.persistent;

/**
 * 地图信息：名称、坐标位置和标题
 */
public class MapInfo {

	private String mapName;

	private String mapPosition;

	private String title;

	public String getMapName() {
		return mapName;
	}

	public void setMapName(String _mapName) {
		mapName = _mapName;
	}

	public String getMapPosition() {
		return mapPosition;
	}

	public void setMapPosition(String _mapPosition) {
		mapPosition = _mapPosition;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String _title) {
		title = _title;
	}
}
