/*
 * Builds the store rows for the home and saved lists from a shared StoreObject list. Each row
 * shows the name, the distance and address, and the deal count. A tap stores the selection on the
 * application object and opens ShowStore in the switcher of the current screen, which savedDeals
 * selects. On the saved screen in delete mode, a row shows a delete button that removes the store
 * from the database and from this list.
 */
package com.belnerex.groceries;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnerex.groceries.business.DataBase;
import com.belnerex.groceries.business.StoreObject;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class StoreAdapter extends ArrayAdapter<StoreObject> {

	/**
	 * Same list given to the base adapter, so removing an item here changes the adapter's count.
	 */
	ArrayList<StoreObject> items;
	
	Context context;
	/**
	 * True for the saved-stores screen. It changes the address line, the click target and whether
	 * delete mode applies.
	 */
	boolean savedDeals;
	
	public StoreAdapter(Context context, int textViewResourceId, ArrayList<StoreObject> items, boolean savedDeals) {
		super(context, textViewResourceId, items);
		
		this.context = context;
		this.items = items;
		this.savedDeals = savedDeals;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		View v=convertView;
		
		LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call, so the visibility and listeners set below always
        // start from the layout's defaults.
        v = vi.inflate(R.layout.store_row, null);

        // The context must be the application object, which is an AppFiles.
        final AppFiles appFiles = (AppFiles) context;
        final StoreObject storeToShow = items.get(position);
        
        //Set the store name
		TextView storeName = (TextView)v.findViewById(R.id.store_name);
		storeName.setText(storeToShow.getName());
		
		//Set the address
		TextView storeAddress = (TextView)v.findViewById(R.id.store_address);
		if(!savedDeals){
			// Kept if the distance string can't be parsed.
			String value = "0 km away";
			
			try{
				Double distance = Double.parseDouble(storeToShow.getDistanceAway());
				
				// Under 0.9 km the distance is shown in metres: 0.45 becomes "450 m". Otherwise it
				// is shown in km with up to two decimals: 1.234 becomes "1.23 km" and 2.0 becomes
				// "2 km".
				if(distance < .9){
					value = Math.round(distance * 1000) + " m";
		          } else {
		        	  DecimalFormat twoDForm = new DecimalFormat("#.##");
		        	  
		        	  value = twoDForm.format(distance) + " km";
		          }
			}catch (Exception e){}
			
			storeAddress.setText(value + " | " + storeToShow.getAddress());
		}else{
			storeAddress.setText(storeToShow.getAddress());
		}
		
		//Set the number of deals
		TextView numDeals = (TextView)v.findViewById(R.id.store_deal_count);
		numDeals.setText(storeToShow.getNumDeals() + "");
		
		//Now we can decide what clicking the row does for either the HomeScreen or Saved Screen
		final LinearLayout row = (LinearLayout) v.findViewById(R.id.store_row);
		row.setOnClickListener(new View.OnClickListener(){

			public void onClick(View arg0) {
				//Check if its on the saved activity, else its the home activity
				if(savedDeals){
					// Each branch records its own tracking label and loads ShowStore into the
					// switcher of its own screen.
					appFiles.trackEvent("Clicks", "Saved-Store-Row", "Stores", 1);
					
					appFiles.setCurrentlySelectedStore(storeToShow);

					Intent i = new Intent(context, ShowStore.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					Window view = SavedActivitySwitcher.viewSwitcher.getLocalActivityManager().startActivity("LoadStore", i);
	                		        
					SavedActivitySwitcher.viewSwitcher.replaceView(view.getDecorView());
				}else{
					appFiles.trackEvent("Clicks", "Store-Row", "Stores", 1);
					
					appFiles.setCurrentlySelectedStore(storeToShow);

					Intent i = new Intent(context, ShowStore.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					Window view = ActivitySwitcher.viewSwitcher.getLocalActivityManager().startActivity("LoadBlogItem", i);
	                		        
					ActivitySwitcher.viewSwitcher.replaceView(view.getDecorView());
				}
			}
		});
		
		//Set the press and the color change
		row.setOnTouchListener(new View.OnTouchListener(){
			// Tints the row while pressed and restores it on release or cancel. Returning false
			// lets the click listener still fire.
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP){
					row.setBackgroundResource(R.color.background_main);
				}else{
					row.setBackgroundResource(R.color.clicked_row_color);
				}
				return false;
			}
		 });
		
		// Delete controls appear only on the saved screen while the application is in delete mode.
		if(savedDeals && appFiles.getDeleteMode()){
			//set the delete button removal triggers
	    	setDeleteFromSavedStoresButton(v, storeToShow, position, parent);
	    }
		
		return v;
	}
	
	/**
	 * Swaps the row's right side for a delete button. The position is captured when the row is
	 * bound. notifyDataSetChanged rebinds the rows after each removal, which keeps later rows'
	 * positions current. When the last store is removed, the whole list view is hidden.
	 */
	public void setDeleteFromSavedStoresButton(View v, final StoreObject storeToShow, final int position, final ViewGroup parent){
		LinearLayout rightSide = (LinearLayout)v.findViewById(R.id.right_side);
		rightSide.setVisibility(View.GONE);
    	
    	LinearLayout deleteButtonHolder = (LinearLayout)v.findViewById(R.id.delete_button_holder);
    	deleteButtonHolder.setVisibility(View.VISIBLE);
    	
    	ImageView deleteButton = (ImageView) v.findViewById(R.id.delete_button);
		deleteButton.setOnClickListener(new View.OnClickListener(){
			
            public void onClick(View clickedView) {
                //Delete the store from your database and from this list
            	DataBase db = new DataBase(context);
            	db.removeMerchantFromFavorites(storeToShow.getMerchantLocationId());
            	items.remove(position);
            	notifyDataSetChanged();
            	if(items.size() == 0)
            		parent.setVisibility(View.GONE);
            }
	    });
		  
	}
	
	@Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        if(null != observer) {
            super.unregisterDataSetObserver(observer);
        }
    }
}
