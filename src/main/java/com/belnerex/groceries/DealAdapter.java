/*
 * Builds list rows for deals in one of two modes chosen at construction. In store mode, position 0
 * holds a StoreObject shown as a store header with a link to a map, and later positions hold
 * DealObjects. In saved mode every item is a DealObject, and a merchant header marks the first row
 * of each run of rows sharing a merchant location id. getView fills each row through the set
 * helpers, and notifyDataSetChanged recomputes header positions in saved mode. The context must be
 * an AppFiles, because rows cast it for delete mode, event tracking and the selected deal.
 */
package com.belnerex.groceries;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnerex.groceries.business.DataBase;
import com.belnerex.groceries.business.DealObject;
import com.belnerex.groceries.business.StoreObject;
import com.belnerex.groceries.business.UrlImageViewHelper;

import java.util.ArrayList;

public class DealAdapter extends ArrayAdapter<Object>
{
	/**
	 * This is the same list handed to super, so removing from it changes what the adapter shows.
	 */
	ArrayList<Object> items;
	Context context;
	boolean showingSavedDeals;
	/**
	 * Stays empty until notifyDataSetChanged runs in saved mode, so merchant headers appear only
	 * after that first call.
	 */
	ArrayList<Integer> headerSpots = new ArrayList<Integer>();
	
	public DealAdapter(Context context, int textViewResourceId, ArrayList<Object> items, boolean showingSavedDeals) 
	{
		super(context, textViewResourceId, items);

		this.context = context;
		this.items = items;
		this.showingSavedDeals = showingSavedDeals;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		// convertView is ignored, so each call inflates a fresh row and no recycled row carries
		// stale visibility or listeners.
		View v = null;
		
		final LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(!showingSavedDeals && position == 0)
		{
			v = vi.inflate(R.layout.store_information, null);
			final StoreObject store = (StoreObject)items.get(position);
			TextView address = (TextView)v.findViewById(R.id.store_address);
			address.setText(store.getAddress());
			LinearLayout moreInformation = (LinearLayout)v.findViewById(R.id.more_information);
			moreInformation.setOnClickListener(
					new View.OnClickListener() { 
						@Override public void onClick(View v) { 
							Intent i = new Intent(context, StaticMap.class);
							Bundle bundle = new Bundle();
							// Concatenating with "" turns the address into a String, and a null
							// address into the text "null".
							bundle.putString("address", ""+store.getAddress());
							bundle.putString("name", store.getName());
							bundle.putDouble("longitude", store.getLongitude());
							bundle.putDouble("latitude", store.getLatitude());
							bundle.putString("phone", store.getPhone());
						
							i.putExtras(bundle);
							// The flag lets startActivity run from a context that need not be an
							// Activity.
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(i);
						}
					});
			// The store row alone means the store has no deals.
			if(items.size() == 1)
			{
				LinearLayout noDeals = (LinearLayout)v.findViewById(R.id.no_deals);
				noDeals.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			v = vi.inflate(R.layout.deal_row, null);
			DealObject dealToShow = (DealObject) items.get(position);
			final AppFiles appFiles = (AppFiles) context;
			
			// Merchant headers appear only in saved mode, and only at positions computed by
			// calculateHeaderSpots.
			if(headerSpots.contains(position) && showingSavedDeals)
				addMercantInformationForSavedStore(v, dealToShow);
			
			setMainRowInformation(v, dealToShow);
			
			setRowClickListener(v, dealToShow);
			
			setTemperatureBar(v, dealToShow);
			
			// In delete mode the image slot is replaced by the delete button, so setDealImage is
			// skipped.
			if(showingSavedDeals && appFiles.getDeleteMode() == true)
				setDeleteFromSavedDealsButton(v, dealToShow, position, parent);
			else 
				setDealImage(v, dealToShow);
		}
		
        return v;
	}
	public void setDealImage(View v, DealObject deal)
	{
		ImageView image = (ImageView)v.findViewById(R.id.deal_image);
		LinearLayout imageHolder = (LinearLayout)v.findViewById(R.id.image_holder);
		
		SharedPreferences settings = context.getSharedPreferences(context.getResources().getString(R.string.save_file_name), 0);
		Boolean imagesOn = settings.getBoolean("imagesOn", true);
		
		// While the list is scrolling, only an image already cached is set, through imageInCache.
		// Otherwise setUrlDrawable loads the image with a default drawable in place.
		if(!AppFiles.listIsScrolling)
		{
			if(deal.hasImage() && imagesOn)
			{
				imageHolder.setVisibility(View.VISIBLE);
				UrlImageViewHelper.setUrlDrawable(image, deal.getImageUrl(), R.drawable.hukd_default);
			}
			else
				imageHolder.setVisibility(View.GONE);
		}
		else
		{
			if(imagesOn)
			{
				UrlImageViewHelper.imageInCache(image, deal.getImageUrl(), context);
				imageHolder.setVisibility(View.VISIBLE);
			}
		}
	}
	public void setTemperatureBar(View v, DealObject deal)
	{
		// The sign picks the colour and the magnitude sets the layout weight. For example, -37
		// gives the cold colour and a weight of 37, since dividing by 100 and multiplying by 100
		// cancel out.
		double temperature = deal.getRawTemperature();
		
		LinearLayout temperature_bar = (LinearLayout)v.findViewById(R.id.real_temperature_bar);
		

		if(temperature >= 0)
			temperature_bar.setBackgroundResource(R.color.deal_temperature_hot_text);
		else
		{
			temperature_bar.setBackgroundResource(R.color.deal_temperature_cold_text);
			temperature = Math.abs(temperature);
		}
			
		float percentage = (float) (temperature / 100.0) * 100.0F;

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT, percentage);

		temperature_bar.setLayoutParams(lp);
		
		TextView deal_temperature = (TextView)v.findViewById(R.id.deal_temperature);
		deal_temperature.setText(deal.getTemperature());
		
		// The raw value is read again because temperature may now hold its absolute value.
		if(deal.getRawTemperature() >= 0)
			deal_temperature.setTextColor(context.getResources().getColor(R.color.deal_temperature_hot_text));
		else	
			deal_temperature.setTextColor(context.getResources().getColor(R.color.deal_temperature_cold_text));
	}
	@Override
	public void notifyDataSetChanged()
	{
		// In saved mode, headers are recomputed after every change, so headerSpots stays aligned
		// with items after a deletion.
		super.notifyDataSetChanged();
		if(showingSavedDeals)
			calculateHeaderSpots();
	}
	public void addMercantInformationForSavedStore(View v, DealObject dealToShow)
	{
		LinearLayout merchantHeader = (LinearLayout)v.findViewById(R.id.merchant_header);
		merchantHeader.setVisibility(View.VISIBLE);
		
		TextView merchantName = (TextView)v.findViewById(R.id.merchant_name);
		merchantName.setText(dealToShow.getStoreName());
		
		TextView merchantAddress = (TextView)v.findViewById(R.id.merchant_address);
		merchantAddress.setText(dealToShow.getStoreAddress());
	}
	public void setMainRowInformation(View v, DealObject dealToShow)
	{
		TextView mainInformation = (TextView)v.findViewById(R.id.main_information);
		int priceSize = 0;
		String information = "";
	
		// A raw price that is not numeric throws NumberFormatException. A price of zero or less
		// shows only the title.
		if(Double.parseDouble(dealToShow.getRawPrice()) > 0)
		{
			information = "\u00A3" + dealToShow.getPrice() + " ";
			// For a price of "1.50" the prefix is "£1.50 ", six characters, and the green span
			// covers characters 0 to 6.
			priceSize = information.length();
		}
		information += dealToShow.getTitle();
		
		Spannable spnStr = Spannable.Factory.getInstance().newSpannable(information);
		if(priceSize > 0)
			spnStr.setSpan(new ForegroundColorSpan(0xFFA2BC3E), 0, priceSize, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mainInformation.setText(spnStr);
		
		TextView secondaryInformation = (TextView)v.findViewById(R.id.secondary_information);
		String commentCountInfo = "";
		// A count of "-1" means no count is shown, leaving only the availability.
		if(!dealToShow.getCommentCount().equalsIgnoreCase("-1"))
			commentCountInfo = dealToShow.getCommentCount() + " Comments | ";
		secondaryInformation.setText(commentCountInfo + dealToShow.getAvailability());
		
		ImageView favoriteStar = (ImageView)v.findViewById(R.id.favorite_star);
		if(dealToShow.isFavorite())
			favoriteStar.setVisibility(View.VISIBLE);
		else
			favoriteStar.setVisibility(View.GONE);
	}
	public void setRowClickListener(View v, final DealObject dealToShow)
	{
		final AppFiles appFiles = (AppFiles) context;
		LinearLayout deal_row = (LinearLayout)v.findViewById(R.id.deal_row);
		deal_row.setOnClickListener(new View.OnClickListener() { 
			@Override public void onClick(View v) { 
				appFiles.trackEvent("Clicks", "Thread-Row", "Deals", 1);
				appFiles.setCurrentSelectedDeal(dealToShow);
				
				Intent i = new Intent(context, ShowDeal.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				context.startActivity(i);
			}
		});
		
		final LinearLayout tempHolder = (LinearLayout)v.findViewById(R.id.temp_holder);
		final LinearLayout infoHolder = (LinearLayout)v.findViewById(R.id.info_holder);
		
		// Returning false lets the click listener still receive the touch. The row stays
		// highlighted until ACTION_UP or ACTION_CANCEL, and the tracking event fires on every
		// motion event.
		deal_row.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch (View v, MotionEvent event) {
				appFiles.trackEvent("Clicks", "SaveStore", "Stores", 1);
				if(event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)
				{
					tempHolder.setBackgroundResource(R.color.background_main);
					infoHolder.setBackgroundResource(R.color.background_main);
				}
				else
				{
					tempHolder.setBackgroundResource(R.color.clicked_row_color);
					infoHolder.setBackgroundResource(R.color.clicked_row_color);
				}
				return false;
			}
		});
	}
	public void setDeleteFromSavedDealsButton(View v, final DealObject dealToShow, final int position, final ViewGroup parent)
	{
		LinearLayout imageHolder = (LinearLayout)v.findViewById(R.id.image_holder);
		imageHolder.setVisibility(View.GONE);
		
		LinearLayout deleteButtonHolder = (LinearLayout)v.findViewById(R.id.delete_button_holder);
		deleteButtonHolder.setVisibility(View.VISIBLE);
		
		ImageView delete_button = (ImageView)v.findViewById(R.id.delete_button);
		delete_button.setOnClickListener(new View.OnClickListener() { 
			@Override public void onClick(View v) { 
				// Deletes the database row, then removes the item at the position captured when
				// the row was bound. The notify call rebuilds headers, and the whole list view is
				// hidden once the last item is gone.
				DataBase db = new DataBase(context);
				db.delete(dealToShow.rowId);
				items.remove(position);
				notifyDataSetChanged();

				if(items.size()==0)
					parent.setVisibility(View.GONE);
			}
		});
	}
	/**
	 * Only a change from the previous item starts a header, so ids A, A, B, A give headers at 0, 2
	 * and 3. Items need to be grouped by merchant to get one header per merchant.
	 */
	public void calculateHeaderSpots()
	{
		String currentMerchant = "";
		headerSpots.clear();
		
		for(int i=0; i<items.size(); i++)
		{
			DealObject deal = (DealObject) items.get(i);
			if(!deal.getStoreMerchantLocationId().equalsIgnoreCase(currentMerchant))
			{
				currentMerchant = deal.getStoreMerchantLocationId();
				headerSpots.add(i);
			}
		}
	}
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) 
	{
		// A null observer is ignored instead of being passed to super.
		if (observer != null) 
			super.unregisterDataSetObserver(observer);
	}
}
