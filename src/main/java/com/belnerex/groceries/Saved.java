/*
 * Shows the user's saved deals and saved stores as two lists on one screen, with two buttons that
 * switch which panel is visible. onCreate builds the switch, binds each list view to an adapter
 * over a list held in a field, and wires the delete control. onResume then refetches both lists
 * from DataBase and forces delete mode off. The adapters keep the field lists, so each reload
 * clears and refills those same objects instead of replacing them. Delete mode is held on the
 * AppFiles application object, not in this activity.
 */
package com.belnerex.groceries;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.belnerex.groceries.business.DataBase;
import com.belnerex.groceries.business.DealObject;
import com.belnerex.groceries.business.StoreObject;

import java.util.ArrayList;

public class Saved extends Activity  {

	LinearLayout savedStores;
	LinearLayout savedDeals;

	/**
	 * The element type is Object, although resetDealsAdapter only ever adds DealObject items.
	 */
	ArrayList<Object> savedDealsList = new ArrayList<Object>();
	ArrayList<StoreObject> savedStoresList = new ArrayList<StoreObject>();
	
	ListView dealListView;
	ListView storeListView;
	
	DealAdapter dealAdapter;
	StoreAdapter storeAdapter;
	
	ImageView deleteButton;
	ImageView deleteDoneButton;
	
	AppFiles appFiles;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.saved);
		appFiles = (AppFiles)getApplicationContext();
		
		// These create the views and adapters that onResume uses, through reloadList and
		// setDeleteMode, once onCreate returns.
		setFlipper();
		setLists();
		setActionButtons();

	}
	
	public void onResume() {
		
		super.onResume();
		
		// Refetching on every resume picks up deals or stores that were saved or removed while
		// this screen was hidden. Resetting delete mode means a return to this screen never starts
		// mid-deletion.
		reloadList();
		setDeleteMode(false);
		
		AppFiles appFiles = ((AppFiles)getApplicationContext());
		appFiles.trackPageView("Saved");
		
	}
	
	public void setFlipper() {
		
		final Button switchToStores = (Button) findViewById(R.id.switchToStores);
		final Button switchToDeals = (Button) findViewById(R.id.switchToDeals);
		
		// The deals panel starts out selected, so its button begins disabled. Each listener below
		// swaps enabled state, text colour and visibility only when its panel is not already
		// showing.
		switchToDeals.setEnabled(false);
		
		savedStores = (LinearLayout) findViewById(R.id.stores_view);
		savedDeals = (LinearLayout) findViewById(R.id.deals_view);
		
		switchToDeals.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if (savedDeals.getVisibility() != View.VISIBLE) {
            		switchToDeals.setTextColor(getResources().getColor(R.color.button_text_selected));
            		switchToStores.setTextColor(getResources().getColor(R.color.button_text_saved));
            		switchToDeals.setEnabled(false);
            		switchToStores.setEnabled(true);
            		savedDeals.setVisibility(View.VISIBLE);
            		savedStores.setVisibility(View.GONE);
            	}
            }
        });
		
		switchToStores.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if (savedStores.getVisibility() != View.VISIBLE) {
            		switchToDeals.setTextColor(getResources().getColor(R.color.button_text_saved));
            		switchToStores.setTextColor(getResources().getColor(R.color.button_text_selected));
            		switchToStores.setEnabled(false);
            		switchToDeals.setEnabled(true);
            		savedDeals.setVisibility(View.GONE);
            		savedStores.setVisibility(View.VISIBLE);
            	}
            }
        });
		
	}
	
	public void setLists() {
		
		dealAdapter = new DealAdapter(getApplicationContext(), R.layout.deal_row, savedDealsList, true);
		dealListView = (ListView) findViewById(R.id.deals_list_view);
		dealListView.setAdapter(dealAdapter);
		
		storeAdapter = new StoreAdapter(getApplicationContext(), R.layout.store_row, savedStoresList, true);
		storeListView = (ListView) findViewById(R.id.stores_list_view);
		storeListView.setAdapter(storeAdapter);

	}
	
	public void setActionButtons() {
		
		deleteButton = (ImageView) findViewById(R.id.delete_button);
		deleteDoneButton = (ImageView) findViewById(R.id.delete_done_button);
		LinearLayout deleteButtonHolder = (LinearLayout) findViewById(R.id.delete_button_holder);
		
		deleteButtonHolder.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			// A tap while delete mode is on always turns it off. Otherwise delete mode is
    			// refused with a message when the visible panel's list is empty. Example: on the
    			// stores panel with zero saved stores, the deals check fails because that panel is
    			// hidden, and the stores message is shown.
    			if (appFiles.getDeleteMode()) {
    				setDeleteMode(false);
    			} else if (savedDeals.getVisibility() == View.VISIBLE && savedDealsList.size()==0) {
    				appFiles.makeErrorMessage("There are no saved deals to delete.");
    			} else if (savedStores.getVisibility() == View.VISIBLE && savedStoresList.size()==0) {
    				appFiles.makeErrorMessage("There are no saved stores to delete.");
    			} else {
    				setDeleteMode(true);
    			}
    		}
    	});
		
	}
	
	public void reloadList() {
		
		DataBase db = new DataBase(getApplicationContext());
		
		ArrayList<DealObject> fetchedDeals = db.getSavedDeals();
		ArrayList<StoreObject> fetchedStores = db.getSavedStores();
				
		resetDealsAdapter(fetchedDeals);	
		resetStoresAdapter(fetchedStores);
		
	}
	
	public void setDeleteMode(boolean set) {
		
		if (set) {
			
			deleteDoneButton.setVisibility(View.VISIBLE);
			deleteButton.setVisibility(View.GONE);
			AppFiles appFiles = ((AppFiles)getApplicationContext());
			appFiles.deleteModeOn();
			// Both adapters are notified, not only the visible one, so the hidden list is already
			// redrawn for the current mode when the user switches panels.
			dealAdapter.notifyDataSetChanged();
			storeAdapter.notifyDataSetChanged();
			
		} else {
			
			deleteDoneButton.setVisibility(View.GONE);
			deleteButton.setVisibility(View.VISIBLE);
			AppFiles appFiles = ((AppFiles)getApplicationContext());
			appFiles.deleteModeOff();
			dealAdapter.notifyDataSetChanged();
			storeAdapter.notifyDataSetChanged();
			
		}
		
	}
	
	public void resetDealsAdapter(ArrayList<DealObject> items) {

		// Clearing and notifying first keeps the adapter from showing stale rows. Items are then
		// copied one by one into the list instance the adapter was built with. An empty result
		// hides the list view, and the next non-empty reload shows it again.
		savedDealsList.clear();
		dealAdapter.notifyDataSetChanged();
		
		if (items.size()>0) {
			if (dealListView.getVisibility()==View.GONE) {
				dealListView.setVisibility(View.VISIBLE);
			}
			for (int i=0;i<items.size();i++) {
				savedDealsList.add(items.get(i));
			}
			dealAdapter.notifyDataSetChanged();
		} else {
			dealListView.setVisibility(View.GONE);
		}
		
	}

	public void resetStoresAdapter(ArrayList<StoreObject> items) {

		// Follows the same steps as resetDealsAdapter, for the store list and its view.
		savedStoresList.clear();
		storeAdapter.notifyDataSetChanged();
		
		if (items.size()>0) {
			if (storeListView.getVisibility()==View.GONE) {
				storeListView.setVisibility(View.VISIBLE);
			}
			for (int i=0;i<items.size();i++) {
				savedStoresList.add(items.get(i));
			}
			storeAdapter.notifyDataSetChanged();
		} else {
			storeListView.setVisibility(View.GONE);
		}
		
	}
	
}
