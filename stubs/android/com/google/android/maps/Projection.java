// Stand-in for the Maps add-on library's Projection: an equirectangular projection from the map's
// centre, zoom level and size, so that toPixels and fromPixels undo each other.
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
	private final MapView map;

	Projection(MapView map) {
		this.map = map;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null)
			out = new Point();
		double perPixel = map.microdegreesPerPixel();
		GeoPoint center = map.getMapCenter();
		out.x = (int) Math.round(map.mapWidth() / 2.0 + (in.getLongitudeE6() - center.getLongitudeE6()) / perPixel);
		out.y = (int) Math.round(map.mapHeight() / 2.0 - (in.getLatitudeE6() - center.getLatitudeE6()) / perPixel);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		double perPixel = map.microdegreesPerPixel();
		GeoPoint center = map.getMapCenter();
		return new GeoPoint((int) Math.round(center.getLatitudeE6() - (y - map.mapHeight() / 2.0) * perPixel),
				(int) Math.round(center.getLongitudeE6() + (x - map.mapWidth() / 2.0) * perPixel));
	}
}
