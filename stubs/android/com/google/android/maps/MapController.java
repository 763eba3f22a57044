// Stand-in for the Maps add-on library's MapController: moves and zooms its MapView.
package com.google.android.maps;

public class MapController {
	private final MapView map;

	MapController(MapView map) {
		this.map = map;
	}

	public int setZoom(int zoomLevel) {
		map.zoom = Math.max(1, Math.min(MapView.MAX_ZOOM, zoomLevel));
		map.moved();
		return map.zoom;
	}

	public void setCenter(GeoPoint point) {
		map.center = point;
		map.moved();
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	/** Zooms to the closest level whose spans cover the given ones. */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int zoom = MapView.MAX_ZOOM;
		while (zoom > 1 && (map.spanAt(zoom, map.mapHeight()) < latSpanE6 || map.spanAt(zoom, map.mapWidth()) < lonSpanE6))
			zoom--;
		setZoom(zoom);
	}
}
