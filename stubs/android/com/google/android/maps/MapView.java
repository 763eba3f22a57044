// Stand-in for the Maps add-on library's MapView. It draws no tiles, only a plain background and
// its overlays, but keeps the map's geometry: a centre, a zoom level (each level halves the span),
// the projection, dragging, and child views pinned to a point.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	static final int MAX_ZOOM = 21;
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);
	private float lastX, lastY;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	public int getLatitudeSpan() {
		return spanAt(zoom, mapHeight());
	}

	public Projection getProjection() {
		return projection;
	}

	double microdegreesPerPixel() {
		return perPixelAt(zoom);
	}

	static double perPixelAt(int zoomLevel) {
		return 360e6 / (256.0 * (1 << zoomLevel));
	}

	int spanAt(int zoomLevel, int pixels) {
		return (int) (pixels * perPixelAt(zoomLevel));
	}

	int mapWidth() {
		return getWidth();
	}

	int mapHeight() {
		return getHeight();
	}

	void moved() {
		requestLayout();
		invalidate();
	}

	/** A drag moves the centre by the dragged distance. */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_MOVE || ev.getAction() == MotionEvent.ACTION_UP) {
			double perPixel = microdegreesPerPixel();
			center = new GeoPoint((int) Math.round(center.getLatitudeE6() + (ev.getY() - lastY) * perPixel),
					(int) Math.round(center.getLongitudeE6() - (ev.getX() - lastX) * perPixel));
			moved();
		}
		lastX = ev.getX();
		lastY = ev.getY();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(230, 226, 214));
		long when = getDrawingTime();
		for (Overlay overlay : new ArrayList<Overlay>(overlays))
			overlay.draw(canvas, this, false, when);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int x = 0, y = 0;
			if (child.getLayoutParams() instanceof LayoutParams) {
				LayoutParams params = (LayoutParams) child.getLayoutParams();
				Point point = projection.toPixels(params.point, null);
				x = point.x - child.getMeasuredWidth() / 2;
				y = point.y - child.getMeasuredHeight();
			}
			child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, center, LayoutParams.BOTTOM_CENTER);
	}

	/** Places a child view with its bottom centre at a point of the map. */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int BOTTOM_CENTER = 81;
		public static final int MODE_MAP = 0;
		public int mode = MODE_MAP;
		public GeoPoint point;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}
}
