/*
 * Draws one map marker for a store or a group of stores and reacts to taps on it. draw paints a
 * translucent green disc with a white ring at the marker's point and stores its size in
 * circleRadius. isPointTouched then uses that size as the hit area, so a tap can only register
 * after at least one draw. Tapping a group zooms and centres the map on the group's bounds and
 * reloads points. Tapping a single store closes every balloon on the map and opens a balloon for
 * this store, and tapping that balloon opens the store page.
 */
package com.belnerex.groceries;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.belnerex.groceries.business.StoreObject;

import java.util.List;

public class MapOverlay<Item extends OverlayItem> extends Overlay {
	private StoreOverlayView<Item> balloonView;
	private View clickRegion;
	/**
	 * Bottom offset handed to each new balloon view; it stays zero unless setBalloonBottomOffset
	 * is called.
	 */
	private int viewOffset;
	private final Context context;
	private final GeoPoint geoPoint;
	StoreObject store;
	Pow.HUKDMapView map;
	/**
	 * True when the store object stands for more than one store; it picks the zoom branch instead
	 * of the balloon branch in isPointTouched.
	 */
	boolean multiples = false;
	/**
	 * Hit radius in pixels, written by draw and read by isPointTouched; it is zero until the first
	 * draw, and because the hit test uses a strict less-than, every touch misses until then.
	 */
	float circleRadius = 0;
	AppFiles appFiles;

	Bitmap markerImage;

	public MapOverlay(Context context, GeoPoint geoPoint, StoreObject store, Pow.HUKDMapView map) {
		this.context = context;
		this.geoPoint = geoPoint;
		this.store = store;
		this.map = map;
		// The context must be an AppFiles, or this cast fails during construction.
		appFiles = (AppFiles) context;

		if (store.getStoreCount() == 1) {
			markerImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.map_indicator_one);
		}
		else {
			multiples = true;
		}
	}


	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		super.draw(canvas, mapView, shadow);

		Point screenPoint = new Point();
		mapView.getProjection().toPixels(geoPoint, screenPoint);

		Paint pt = new Paint();
		pt.setColor(Color.WHITE);
		pt.setTextSize(30);
		pt.setAntiAlias(true);
		pt.setTextAlign(Paint.Align.CENTER);
		pt.setStyle(Paint.Style.FILL);

		if (store.getStoreCount() > 1) {
			// The group's corner is built from its maximum latitude and longitude, scaled to the
			// integer microdegrees GeoPoint uses; for example, 51.52 becomes 51520000.
			GeoPoint tempStore = new GeoPoint((int) (Double.parseDouble(store.getMaxLatitude()) * 1e6), (int) (Double.parseDouble(store.getMaxLongitude()) * 1e6));
			Point mark = new Point();
			mapView.getProjection().toPixels(tempStore, mark);

			// The radius is the horizontal pixel gap between the marker and that corner, so the
			// circle grows as the map zooms in; for example, marker x 200 and corner x 215 give
			// 15, which the floor below raises to 30.
			circleRadius = Math.abs(screenPoint.x - mark.x);
			if (circleRadius < 30) {
				circleRadius = 30;
			}

			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			p.setColor(Color.rgb(109, 139, 0));
			p.setAlpha(100);
			p.setStyle(Paint.Style.FILL_AND_STROKE);
			canvas.drawCircle(screenPoint.x, screenPoint.y, circleRadius, p);

			p.setColor(Color.rgb(255, 255, 255));
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(5);
			canvas.drawCircle(screenPoint.x, screenPoint.y, circleRadius, p);

			// The store count is centred horizontally, with its baseline 8 pixels below the
			// circle's centre.
			canvas.drawText(""+store.getStoreCount(), screenPoint.x, screenPoint.y+8, pt);
		}
		else {
			// A single store gets a fixed 20-pixel disc at every zoom level.
			circleRadius = 20;
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			p.setColor(Color.rgb(109, 139, 0));
			p.setAlpha(100);
			p.setStyle(Paint.Style.FILL_AND_STROKE);
			canvas.drawCircle(screenPoint.x, screenPoint.y, circleRadius, p);

			p.setColor(Color.rgb(255, 255, 255));
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(5);
			canvas.drawCircle(screenPoint.x, screenPoint.y, circleRadius, p);

		}

		return true;
	}
	/**
	 * Closes balloons across the whole map: it tells AppFiles that none is shown, then hides the
	 * balloon of every overlay. Each overlay is cast to MapOverlay, so the map must hold only
	 * these.
	 */
	public void hideBalloons() {
		appFiles.mapBubbleNotShown();
		map.removeView(balloonView);
		List<Overlay> mapOverlays = map.getOverlays();
		MapOverlay <Item> curO;
		for (int i=0; i < mapOverlays.size(); i++) {
			curO = (MapOverlay <Item>) mapOverlays.get(i);
			curO.hideBalloon();
		}

	}


	public boolean isPointTouched(@SuppressWarnings("rawtypes") MapView mapView, float x, float y) {
		boolean result = false;
		// The touch is turned into a GeoPoint and back into pixels, so it is compared with the
		// marker in the same projection.
		GeoPoint p = mapView.getProjection().fromPixels((int)x, (int)y);

		if (multiples) {
			Point oP = mapView.getProjection().toPixels(geoPoint, null);
			Point tP = mapView.getProjection().toPixels(p, null);

			//we think circles - so use circle equation
			if (Math.pow(tP.x - oP.x, 2) + Math.pow(tP.y - oP.y, 2) < Math.pow(circleRadius, 2)) {
				result = true;
				// zoom the map to the span of the grouped stores

				try {
					int minLatitude = (int) (Double.parseDouble(store.getMinLatitude()) * 1e6);
					int maxLatitude = (int) (Double.parseDouble(store.getMaxLatitude()) * 1e6);

					int minLongitude = (int) (Double.parseDouble(store.getMinLongitude()) * 1e6);
					int maxLongitude = (int) (Double.parseDouble(store.getMaxLongitude()) * 1e6);

					// Spans are in microdegrees; for example, min 51500000 and max 51520000 give a
					// span of 20000 and a centre of 51510000.
					int tempAbsLat = Math.abs(minLatitude - maxLatitude);
					int tempAbsLong = Math.abs(minLongitude - maxLongitude);
					map.getController().zoomToSpan(tempAbsLat, tempAbsLong);
					int tempLat = (maxLatitude+minLatitude)/2;
					int tempLon = (maxLongitude+minLongitude)/2;


					map.getController().setCenter(new GeoPoint(tempLat, tempLon));
					map.reloadPoints(true);


				} catch (Exception e) {
					// A bound that fails to parse stops the zoom at that step, but the tap still
					// returns true.
					e.printStackTrace(); 
				}
			}


		}
		else {

			Point oP = mapView.getProjection().toPixels(geoPoint, null);
			Point tP = mapView.getProjection().toPixels(p, null);

			//we think circles - so use circle equation
			if (Math.pow(tP.x - oP.x, 2) + Math.pow(tP.y - oP.y, 2) < Math.pow(circleRadius, 2)) {
				result = true;
				//show the tooltip

				hideBalloons();
				appFiles.mapBubbleShown();
				Pow.HUKDMapView.bubbleShown = true;

				// The balloon is anchored at the touched point p, not at the marker's own point.
				createAndDisplayBalloonOverlay(p);

				map.getController().animateTo(p);
			}



		}
		return result;
	}
	public void setBalloonBottomOffset(int pixels){
		viewOffset = pixels;
	}

	public int getBalloonBottomOffset(){
		return viewOffset;
	}
	/**
	 * Hides the balloon and takes its view off the map.
	 */
	protected void hideBalloon(){
		if (balloonView != null) balloonView.setVisibility(View.GONE);
		map.removeView(balloonView);
	}

	/**
	 * The balloon shows the store's name, address and deal count as text, and uses the current
	 * bottom offset.
	 */
	protected StoreOverlayView<Item> createBalloonOverlayView(){
		return new StoreOverlayView<Item>(map.getContext(), getBalloonBottomOffset(), store.getName() , store.getAddress(), store.getNumDeals()+"");
	}

	/** Listens for the tap on the balloon. */
	private View.OnTouchListener createBalloonTouchListener() {
		return new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The pressed look goes on the row's background, which is found through the
				// touched view's parent.
				View l =  ((View) v.getParent()).findViewById(R.id.map_store_row);
				Drawable d = l.getBackground();

				// On down it shows the pressed state and consumes the gesture so that the up event
				// arrives; on up it clears the state and opens the store. Other actions are not
				// consumed.
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					int[] states = {android.R.attr.state_pressed};
					// setState returns true only when the drawable's appearance changes, so it is
					// redrawn only then.
					if (d.setState(states)) {
						d.invalidateSelf();
					}
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					int[] newStates = new int[0];
					if (d.setState(newStates)) {
						d.invalidateSelf();
					}

					MapOverlay.this.onBalloonTap();
					return true;
				} else

					return false;
			}
		};
	}

	protected boolean onBalloonTap() {
		// Records this store as the selected one on AppFiles, then starts ShowStore in
		// ActivitySwitcher's local activity manager under the id LoadBlogItem and swaps that
		// window's view in.
		AppFiles appFiles = ((AppFiles) context);
		appFiles.setCurrentlySelectedStore(store);
		Intent i = new Intent(context, ShowStore.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		View view = ActivitySwitcher.viewSwitcher.getLocalActivityManager().startActivity("LoadBlogItem", i).getDecorView();
		ActivitySwitcher.viewSwitcher.replaceView(view);

		return true;
	}
	protected boolean createAndDisplayBalloonOverlay(GeoPoint p) {
		// Each call builds a new view and overwrites the field, so hideBalloon only reaches the
		// latest one.
		balloonView = createBalloonOverlayView();

		clickRegion = balloonView.findViewById(R.id.map_store_row);

		clickRegion.setOnTouchListener(createBalloonTouchListener());


		balloonView.setVisibility(View.GONE);
		MapView.LayoutParams params = new MapView.LayoutParams(
				MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT,
				p,
				MapView.LayoutParams.BOTTOM_CENTER);
		// MODE_MAP pins the view to geo point p, so it moves when the map is panned; BOTTOM_CENTER
		// puts the view's bottom centre on that point.
		params.mode = MapView.LayoutParams.MODE_MAP;

		balloonView.setVisibility(View.VISIBLE);
		map.addView(balloonView, params);

		// Always returns false; isPointTouched ignores this value.
		return false;
	}
}
