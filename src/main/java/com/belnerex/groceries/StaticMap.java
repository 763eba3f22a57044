/*
 * Shows a single store on a map. The location, name, address and phone come from the launching
 * intent's extras. One marker is placed on the store and the map is zoomed to it and centred
 * there. The address and phone are shown with the map, and the close button finishes the activity.
 */
package com.belnerex.groceries;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

public class StaticMap extends MapActivity {

	
	
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.static_map);
		
		Bundle bundle = getIntent().getExtras();
		// The launching intent must carry these extras; an absent double reads as 0.0.
		double longitude = bundle.getDouble("longitude");
		double latitude = bundle.getDouble("latitude"); 
		String storeAddress = bundle.getString("address");
		String storeName = bundle.getString("name");
		String storePhone = bundle.getString("phone");

		//build the geopoint and set the map to load to that position
		GeoPoint pt = new GeoPoint((int)(latitude*1E6), (int)(longitude*1E6));
		
	    OverlayItem overlayitem = new OverlayItem(pt, storeName, storeAddress);
	    //Adding indicators to map
		Drawable icon = getResources().getDrawable(R.drawable.map_indicator_one);
		
		//Set the map and center it on the store
		MapView mapView = (MapView) findViewById(R.id.mapview); 
		mapView.getController().setZoom(16);
		mapView.getController().animateTo(pt);
		
		List<Overlay> mapOverlays = mapView.getOverlays();

	    StaticOverlay itemizedoverlay = new StaticOverlay(icon, mapView);
	    
	    itemizedoverlay.addOverlay(overlayitem);
	    
	    mapOverlays.add(itemizedoverlay);
	    
	    TextView address = (TextView)findViewById(R.id.address);
	    address.setText(storeAddress);
	    
	    TextView phone = (TextView)findViewById(R.id.phone);
	    phone.setText(storePhone);
	    
	    LinearLayout close = (LinearLayout)findViewById(R.id.close_button);
	    close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
	}
	
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	/**
	 * Itemized overlay holding this screen's marker items. The items live in mOverlays and reach
	 * the base class through createItem and size.
	 */
	public class StaticOverlay extends StoreItemizedOverlay {
		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

		Context context;

		public StaticOverlay(Drawable defaultMarker, MapView mapView) {
			// boundCenterBottom anchors the bottom centre of the marker image on the point.
			super(boundCenterBottom(defaultMarker), mapView);
			context = mapView.getContext();
			}

		public void addOverlay(OverlayItem overlay) {
			mOverlays.add(overlay);
			// populate must follow each add so the overlay reads its items again through size and
			// createItem before drawing.
			populate();
		}

		@Override
		protected OverlayItem createItem(int i) {
			return mOverlays.get(i);
		}

		public int size() {
			return mOverlays.size();
		}

		@Override
		protected boolean onBalloonTap(int index, OverlayItem item) {

			return true;
		}

	}

}
