/*
 * Shows store markers on a Google map and reacts to taps: a marker that groups several stores
 * zooms the map in, while a single store opens a balloon pinned to its point. onTap records the
 * tapped index and item, and the balloon's touch listener later reports them through onBalloonTap.
 * createAndDisplayBalloonOverlay builds the balloon once and reuses it for later items. Balloons
 * of other store overlays on the same map are hidden whenever this one is shown or touched.
 */
package com.belnerex.groceries;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.belnerex.groceries.business.StoreObject;

import java.util.ArrayList;
import java.util.List;

public abstract class ZoomItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {

	private MapView mapView;
	private StoreOverlayView<Item> balloonView;
	private View clickRegion;
	/**
	 * Bottom offset in pixels handed to the balloon constructor. It only reaches the balloon built
	 * on first display, since later displays reuse that view.
	 */
	private int viewOffset;
	private int currentFocussedIndex;
	private Item currentFocussedItem;
	final MapController mc;
	/**
	 * Must be assigned before any tap and hold an entry for every marker index, because onTap
	 * looks up the tapped index here to tell grouped markers from single stores.
	 */
	public ArrayList<StoreObject> storesList;

	abstract ArrayList<StoreObject> getStoresList();

	public ZoomItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker);
		this.mapView = mapView;
		viewOffset = 0;
		mc = mapView.getController();
	}

	public void setBalloonBottomOffset(int pixels) {
		viewOffset = pixels;
	}

	public int getBalloonBottomOffset() {
		return viewOffset;
	}

	/**
	 * Hook for subclasses, called with the last tapped index and item when a finger lifts off the
	 * balloon's store row; the touch listener ignores the returned value.
	 */
	protected boolean onBalloonTap(int index, Item item) {
		return false;
	};

	@Override
	protected final boolean onTap(int index) {

		currentFocussedIndex = index;
		currentFocussedItem = createItem(index);

		// grouped markers zoom in, single stores show their balloon
		if(storesList.get(index).getStoreCount() > 1){
			mapView.getController().setZoom(mapView.getZoomLevel() + 1);
			mc.setCenter(currentFocussedItem.getPoint());	
		}else{
			createAndDisplayBalloonOverlay();
			mc.animateTo(currentFocussedItem.getPoint());
		}
		
		mapView.getController().setZoom(mapView.getZoomLevel() + 1);
		mc.setCenter(currentFocussedItem.getPoint());

		return true;
	}

	protected StoreOverlayView<Item> createBalloonOverlayView() {
		return new StoreOverlayView<Item>(getMapView().getContext(), getBalloonBottomOffset(), "", "", "");
	}

	protected MapView getMapView() {
		return mapView;
	}

	protected void hideBalloon() {
		if (balloonView != null) {
			balloonView.setVisibility(View.GONE);
		}
	}

	protected void hideOtherBalloons(List<Overlay> overlays) {
		for (Overlay overlay : overlays) {
			if (overlay instanceof StoreItemizedOverlay<?> && overlay != this) {
				((StoreItemizedOverlay<?>) overlay).hideBalloon();
			}
		}
	}

	private View.OnTouchListener createBalloonTouchListener() {
		return new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean isHandled = false;

				List<Overlay> mapOverlays = mapView.getOverlays();
				if (mapOverlays.size() > 1) {
					hideOtherBalloons(mapOverlays);
				}
				

				View l = (View) v.getParent();
				View clickRegion = l.findViewById(R.id.map_store_row);
				Drawable withBg = clickRegion.getBackground();

				// Down sets the pressed state on the row background for feedback and up clears it.
				// Only these two actions count as handled, so moves and cancels return false.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					int[] drawableState = { android.R.attr.state_pressed };
					if (withBg.setState(drawableState)) {
						withBg.invalidateSelf();
					}

					isHandled = true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					int[] drawableState = {};
					if (withBg.setState(drawableState)) {
						withBg.invalidateSelf();
					}
					ZoomItemizedOverlay.this.onBalloonTap(currentFocussedIndex, currentFocussedItem);
					
					isHandled = true;
				}

				return isHandled;
			}
		};
	}

	public Item getFocus() {
		return currentFocussedItem;
	}

	/**
	 * A null item hides the balloon; otherwise the balloon moves to the item. The index last set
	 * by onTap is kept, so a later balloon tap reports that index.
	 */
	public void setFocus(Item item) {
		currentFocussedItem = item;

		if (currentFocussedItem == null) {
			hideBalloon();
		} else {
			createAndDisplayBalloonOverlay();
		}
	}

	private boolean createAndDisplayBalloonOverlay() {
		boolean isRecycled;
		if (balloonView == null) {
			balloonView = createBalloonOverlayView();
			clickRegion = balloonView.findViewById(R.id.map_store_row);
			clickRegion.setOnTouchListener(createBalloonTouchListener());
			isRecycled = false;
		} else {
			isRecycled = true;
		}

		// The balloon is hidden while its data and position change, then shown again. A recycled
		// view only receives new layout params, while a new one is added to the map view.
		balloonView.setVisibility(View.GONE);

		List<Overlay> mapOverlays = mapView.getOverlays();
		if (mapOverlays.size() > 1) {
			hideOtherBalloons(mapOverlays);
		}

		if (currentFocussedItem != null)
			balloonView.setData(currentFocussedItem);

		GeoPoint point = currentFocussedItem.getPoint();
		MapView.LayoutParams params = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,
		    point, MapView.LayoutParams.BOTTOM_CENTER);
		// MODE_MAP anchors the balloon's bottom centre to the item's GeoPoint, so it moves with
		// the map when panned or zoomed.
		params.mode = MapView.LayoutParams.MODE_MAP;

		balloonView.setVisibility(View.VISIBLE);

		if (isRecycled) {
			balloonView.setLayoutParams(params);
		} else {
			mapView.addView(balloonView, params);
		}

		return isRecycled;
	}

	@Override
	public int size() {
		return 0;
	}

}
