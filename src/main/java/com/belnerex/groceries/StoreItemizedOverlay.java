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

/**
 * A ItemizedOverlay class containing a list of OverlayItems that are displayed
 * as markers on the map. this is abstract to force you to implement some factory
 * methods to create your own versions of the items and click handling facilities.
 *
 * @param <Item>
 */
public abstract class StoreItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {

    protected ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
    private Item currentFocussedItem;
    private int currentFocussedIndex;
    private StoreOverlayView<Item> balloonView;
    private View clickRegion;
    private int viewOffset;
    private MapView mapView;
    
    final MapController mc;
    
    public StoreItemizedOverlay(Drawable defaultMarker, MapView mapView) {
        super(defaultMarker);
        this.mapView = mapView;
        viewOffset = 0;
        mc = mapView.getController();

    }

    /**
     * Set the distance between the marker and the bottom of the
     * information balloon. The default is 0.
     */
    public void setBalloonBottomOffset(int pixels) {
        // Only balloons created after this call use the new offset.
        viewOffset = pixels;
    }

    /**
     * Return the distance set by setBalloonBottomOffset
     */
    public int getBalloonBottomOffset() {
        return viewOffset;
    }

    /** Override this method to handle a "tap" on a balloon. By default does nothing
     * and returns false.
     * 
     * @param index - index of item tapped
     * @param item - tapped item
     * @return true if you handled the tap, otherwise false
     */
    protected boolean onBalloonTap(int index, Item item) {
        return false;
    }

    /** Handles a "tap" on a marker. A marker grouping several stores zooms the map
     * in one level; a single store shows its balloon.
     * 
     * @param index - index of item tapped
     * @return always true
     */
    
    protected final boolean onTap(int index) {
        currentFocussedIndex = index;
        // The focused item comes from the subclass's createItem for this index.
        currentFocussedItem = createItem(index);
            // storesList is read with the same index as the overlay items, so it must hold an
            // entry at every index that can be tapped. With an empty list a tap only records the
            // focus.
            if (storesList.size() > 0) {
            	if (storesList.get(index).getStoreCount() > 1 ) {
            		// A store count above 1 means the marker groups several stores. Zooming in one
            		// level and re-centring on it lets the group split, and no balloon is shown.
            		mapView.getController().setZoom(mapView.getZoomLevel() + 1);
            		mc.setCenter(currentFocussedItem.getPoint());
            	}
            	else  {
            		createAndDisplayBalloonOverlay();
            		mc.animateTo(currentFocussedItem.getPoint());
            	}
            }
       
       
        return true;
    }

    
    /**
     * Holds one store per overlay item, in the same order. onTap reads getStoreCount from it.
     */
    public ArrayList<StoreObject> storesList = new ArrayList<StoreObject>();
    
    /**
     * Create the balloon view.
     *
     * @return the balloon view to be shown
     */
    protected StoreOverlayView<Item> createBalloonOverlayView() {
    	
        // The text starts empty. setData fills in the title and snippet later, and the deal count
        // stays empty.
        return new StoreOverlayView<Item>(getMapView().getContext(), getBalloonBottomOffset(), "", "", "");
    }

    /**
     * Returns the map view this overlay belongs to.
     *
     * @return the map view
     */
    protected MapView getMapView() {
        return mapView;
    }

    private View.OnTouchListener createBalloonTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                List<Overlay> mapOverlays = mapView.getOverlays();
                if (mapOverlays.size() > 1) {
                    hideOtherBalloons(mapOverlays);
                }
                View l =  ((View) v.getParent()).findViewById(R.id.map_store_row);

                Drawable bg =  l.getBackground();

                            // Returning true on ACTION_DOWN is what lets this listener receive the
                            // matching ACTION_UP. Any other action returns false and is left to
                            // other handlers.
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                int[] states = {android.R.attr.state_pressed};
                                // setState returns true only when the drawable's look changed, so
                                // it is redrawn only then.
                                if (bg.setState(states)) {
                                    bg.invalidateSelf();
                                }
                                return true;
                            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                // An empty state set clears the pressed look that ACTION_DOWN
                                // applied.
                                int[] newStates = new int[] { };
                                if (bg.setState(newStates)) {
                                    bg.invalidateSelf();
                                }
                                // Reports the index and item focused by the last marker tap, not
                                // anything read from the touched view.
                                onBalloonTap(currentFocussedIndex, currentFocussedItem);
                                return true;
                            } else {
                                return false;
                            }
                

            }

        };
    }

    /** 
     * Override this if you extend StoreItemizedOverlay to hide other open 
     * balloonOverlayViews
     *
     * @param overlays
     */
    protected void hideOtherBalloons(List<Overlay> overlays) { }


    /**
     * Returns the currently focused item.
     */
    public Item getFocus() {
        return  currentFocussedItem;
    }

    /**
     * Sets the currently focused item.
     *
     * @param item
     */
    public void setFocus(Item item) {
        // Does not change the focused index or show a balloon.
        currentFocussedItem = item;
    }

    /**
     * Override this to hide the balloon
     */
    protected void hideBalloon() { }

    /**
     * Creates and displays a balloon for the currently focused item
     * 
     * @return always false
     */
    private boolean createAndDisplayBalloonOverlay() {
        // Every call builds and adds a new balloon view, in place of the one before. Its bottom
        // padding is the offset at this moment.
        if (balloonView != null) {
            mapView.removeView(balloonView);
        }
        balloonView
                = createBalloonOverlayView();

        clickRegion = balloonView.findViewById(R.id.map_store_row);


            clickRegion.setOnTouchListener(createBalloonTouchListener());

        balloonView.setVisibility(View.GONE);

        List<Overlay> mapOverlays = mapView.getOverlays();
        // hideOtherBalloons is only called when the map holds overlays besides this one.
        if (mapOverlays.size() > 1) {
            hideOtherBalloons(mapOverlays);
        }

        if (currentFocussedItem != null) {
        	balloonView.setData(currentFocussedItem);
        }

        GeoPoint point = currentFocussedItem.getPoint();
        MapView.LayoutParams params = new MapView.LayoutParams(
                MapView.LayoutParams.WRAP_CONTENT,
                MapView.LayoutParams.WRAP_CONTENT, point,
                MapView.LayoutParams.BOTTOM_CENTER);
        // BOTTOM_CENTER anchors the balloon's bottom edge at the item's point. MODE_MAP keeps it
        // fixed to that point while the map pans and zooms.
        params.mode = MapView.LayoutParams.MODE_MAP;

        balloonView.setVisibility(View.VISIBLE);

        mapView.addView(balloonView, params);

        return false;
    }

}
