package com.belnerex.groceries.business;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.belnerex.groceries.AppFiles;

import java.util.List;

/**
 * The manager and listener are static. A new instance replaces the listener, and stopService
 * removes only the latest one.
 */
public class LocationFunctions {
	private static LocationManager locationManager;
	private Context context;
	private double longitude;
	private double latitude;
	private static LocationListener locationListener;
	AppFiles appFiles;
	
	public static final double DEFAULT_LONGITUDE = -0.017;
	public static final double DEFAULT_LATITUDE = 51.5;

	/**
	 * Constructor. Stores the context, grab the app files, and create the objects we'll be using i.e. LocationManager, and LocationListener.
	 * @param ctx
	 */
	public LocationFunctions(Context ctx){
		//grab the context
		context = ctx;
		
		//set default long/lat
		longitude = DEFAULT_LONGITUDE;
		latitude = DEFAULT_LATITUDE;
		
		//creates locationManager and locationListener
		locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		locationListener = new LocationListener(){
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
	 		@Override
			public void onProviderEnabled(String provider) {
			}
			@Override
			public void onProviderDisabled(String provider) {
			}
			@Override
			public void onLocationChanged(Location location) {		
				longitude = location.getLongitude();
				latitude = location.getLatitude();
				appFiles.setLocation(longitude + "", latitude + "");
				appFiles.saveBoolean("reloadForLocationChange", true);
				AppFiles.getLocationName(latitude + "", longitude + "");
				
				//send update to the other classes to notify them the location has been updated
				Intent i = new Intent("LOCATION_UPDATED_INTENT");
		    	context.sendBroadcast(i);
			}
		};
		
		// The context must be an AppFiles, or the cast throws ClassCastException. The default
		// location and the name "London" are written straight away.
		appFiles = (AppFiles)context;
		appFiles.setLocation(longitude + "", latitude + "");
		appFiles.setLocationName("London");
	}
	
	
	/**
	 * Uses a manually set location if there is one, otherwise the last known location
	 * followed by updates from the network and, optionally, GPS providers.
	 * @param use_gps
	 */
	public void findLocation(boolean use_gps){
		//first, check for manually set location
		if(appFiles.getSavedBoolean("manualLocation", false) == true){
			// Saved values that aren't numeric throw NumberFormatException. This path neither
			// broadcasts nor registers for updates.
			longitude = Double.parseDouble(appFiles.getSavedString("manualLongitude", DEFAULT_LONGITUDE + ""));
			latitude = Double.parseDouble(appFiles.getSavedString("manualLatitude", DEFAULT_LATITUDE + ""));			
			appFiles.setLocation(longitude + "", latitude + "");
			appFiles.setLocationName(appFiles.getSavedString("manualLocationName", "London"));
			appFiles.saveBoolean("reloadForLocationChange", true);
		}else{
			//use last known location as quick fix
			getQuickLocation();
		
			//get network and gps signals
		  	try{
		  		
		  		// A minimum time and distance of 0 deliver every fix. A GPS failure still lets the
		  		// network request run; errors are swallowed.
		  		if(use_gps == true){
		  			try{
		  				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
		  			}catch (Exception e){
		  			}
		  		}
		  		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
		  			 
		  	}catch (Exception e){
		  	}
		}
	}
	
	
	/**
	 * Gets last known location.
	 */
	public void getQuickLocation(){
		//get last known locations
		List<String> providers = locationManager.getProviders(false);
		// getProviders(false) includes disabled providers. The first non-null fix from the end of
		// the list wins, not the most recent one.
		Location l = null;

		//go through the providers from last to first and take the first known location
		for (int i=providers.size()-1; i>=0; i--) {
			l = locationManager.getLastKnownLocation(providers.get(i));
			if (l != null) break;
		}
		// With no known fix, the defaults stay and nothing is broadcast.
		if(l != null){
			
			//send the location
			latitude = l.getLatitude();
			longitude = l.getLongitude();
			appFiles.setLocation(longitude + "", latitude + "");
			appFiles.saveBoolean("reloadForLocationChange", true);
    		AppFiles.getLocationName(latitude + "", longitude + "");
	    
	    	//send update to the other classes to notify them the location has been updated
			Intent i = new Intent("LOCATION_UPDATED_INTENT");
	    	context.sendBroadcast(i);
		}
	}
	
	
	/**
	 * Stops the location services
	 */
	public static void stopService(){
		if(locationManager != null && locationListener != null){
			locationManager.removeUpdates(locationListener);
		}
	}
}
