package com.belnerex.groceries.business;

import android.content.Context;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.w3c.dom.NodeList;

/***********************************************************
 * Holds data relating to a deal.
 **********************************************************/
public class DealObject {
	//deal attributes
	private String thread_id = "0";
	private String title = "";
	private String temperature = "";
	private String dealPoster = "";
	private String postedTimestamp = "";
	private String description = "";
	private String price = "0";
	private String dealLink = "";
	private String commentCount = "0";
	private String availability = "";
	private String imageUrl = "";
	private String highResImageUrl = "";
	String storeName = "";
	String storeAddress = "";
	String longitude = "";
	String latitude = "";
	String merchantLocationId = "";
	
	//associated comments
	ArrayList<CommentObject> comments_list = new ArrayList<CommentObject>();
	
	//have the comments been loaded
	boolean comments_loaded = false;
	
	//has the image been downloaded
	private boolean image_loaded = false;
	private boolean has_image = false;
	private boolean is_favorite = false;
	
	//this deals position in the list for favourites 
	public int rowId = 0;
	/**
	 * Constructor
	 */
	public DealObject(){
		
	}
			
	/**
	 * Constructor.
	 * @param thread_id
	 * @param title
	 * @param temperature
	 * @param dealPoster
	 * @param postedTimestamp
	 * @param description
	 * @param price
	 */
	public DealObject(String thread_id, String title, String temperature, String dealPoster, 
			String postedTimestamp, String description, String price, 
			String imageUrl, String highResImageUrl, int rowId, String storeName, 
			String storeAddress, String longitude, String latitude, String merchantLocationId, String commentCount) {
		// Callers must pass a non-null imageUrl, because the equalsIgnoreCase check below
		// dereferences it. has_image becomes true only for a non-empty URL.
		super();
		this.thread_id = thread_id;
		this.title = title;
		this.temperature = temperature;
		this.dealPoster = dealPoster;
		this.postedTimestamp = postedTimestamp;
		this.description = description;
		this.price = price;
		this.imageUrl =imageUrl;
		this.highResImageUrl = highResImageUrl;
		if(!this.imageUrl.equalsIgnoreCase("")){
			has_image = true;
		}
		this.rowId = rowId;
		this.storeName = storeName;
		this.storeAddress = storeAddress;
		this.longitude = longitude;
		this.latitude = latitude;
		this.merchantLocationId = merchantLocationId;
		this.commentCount = commentCount;
	}
	
	
	/**
	 * Get thread id for this deal.
	 * @return
	 */
	public String getThreadId(){
		return thread_id;
	}
	
	
	/**
	 * Get the title of this deal.
	 * @return
	 */
	public String getTitle(){
		return title;
	}
	
	
	/**
	 * Get the temperature for this deal.
	 * @return
	 */
	public String getTemperature(){
		String temperature  = this.temperature;
		try{
			// Numeric text is rounded and gets a degree sign, so "123.6" becomes "124°". Text that
			// doesn't parse is returned unchanged.
			temperature = Math.round(Double.parseDouble(this.temperature)) + "\u00B0";
		}catch(Exception e){
			
		}
		return temperature;
	}
	
	
	/**
	 * Get temperature as a raw double value
	 * @return
	 */
	public double getRawTemperature(){
		double raw_temperature = 0;
		try {
			// A value that doesn't parse gives 0. The result is rounded, so "12.4" gives 12.0.
			raw_temperature = Math.round(Double.parseDouble(temperature));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return raw_temperature;
	}
	
	
	/**
	 * Get the price for this deal.
	 * Uses UK locale.
	 * @return
	 */
	public String getPrice(){
		String price_to_return = "0";
		
		// Any parse failure returns "0" rather than the raw text. At least two fraction digits are
		// shown, so "2.5" becomes "2.50". Decimal and grouping marks come from the UK symbols.
		try {
			//format price for locale
			DecimalFormatSymbols currency_locale_info = new DecimalFormatSymbols(Locale.UK);
			DecimalFormat format = new DecimalFormat();
			format.setMinimumFractionDigits(2);
			format.setDecimalFormatSymbols(currency_locale_info);
			price_to_return = format.format(Double.parseDouble(this.price));
		} catch (Exception e) {
			
		}
		
		return price_to_return;
	}
	
	
	/**
	 * Get price as raw text from the feed
	 * @return
	 */
	public String getRawPrice(){
		return price;
	}
	
	/**
	 * Get the name of the poster for this deal.
	 * @return
	 */
	public String getDealPoster(){
		return dealPoster;
	}
	
	
	/**
	 * Get the timestamp for when this deal was posted.
	 * @return
	 */
	public String getPostedTimestamp(){
		return postedTimestamp;
	}

	
	/**
	 * Format the timestamp for when this deal was posted into a readable format;
	 * @return
	 */
	public String getFormattedPostedTimestamp() {
		String retVal = postedTimestamp;
		try{
			// The output follows the device's default locale and time zone.
			SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z");
			// The feed gives seconds since the epoch. Multiplying by 1000L makes the millisecond
			// value a long, so large values don't overflow int. Text that is non-numeric or beyond
			// int range is returned as it came.
			Date d = new Date(Integer.parseInt(retVal)*1000L);
			retVal = formatter.format(d);
		} catch (Exception e) {
			
		}
		return retVal;
	}
	
	/**
	 * Gets the deal description.
	 * @return
	 */
	public String getDescription(){
		return description;
	}
	
	/**
	 * Get the number of comments on the deal
	 * @return
	 */
	public String getCommentCount() {
		return commentCount;
}

	
	/**
	 * Determine the availability of the deal.
	 * @return
	 */
	public String getAvailability(){
		String retVal;
		// Matching ignores case. Any other value, including the empty default, maps to "In Store
		// And Online".
		if(availability.equalsIgnoreCase("online")){
			retVal = "Online";
		}else if(availability.equalsIgnoreCase("offline")){
			retVal = "In Store Only";
		}else{
			retVal = "In Store And Online";
		}
		return retVal;
	}
	
	/**
	 * Get the name of the store where the deal is sold.
	 * @return
	 */
	public String getStoreName() {
		return storeName;
	}

	
	/**
	 * Get the address of the store where the deal is sold.
	 * @return
	 */
	public String getStoreAddress() {
		return storeAddress;
	}

	/**
	 * Get the longitude of the store where the deal is sold.
	 * @return
	 */
	public String getStoreLongitude() {
		return longitude;
	}

	/**
	 * Get the latitude of the store where the deal is sold.
	 * @return
	 */
	public String getStoreLatitude() {
		return latitude;
	}

	/**
	 * Get the merchant location id of the store where the deal is sold.
	 * @return
	 */
	public String getStoreMerchantLocationId() {
		return merchantLocationId;
	}
	
	
	/**
	 * Get the url for getting this deal's image.
	 * @return
	 */
	public String getImageUrl(){
		// Every "beta2" in the stored URL becomes "www" on each call. The stored field is left
		// unchanged.
		return imageUrl.replace("beta2", "www");
	}
	
	
	/**
	 * Get the link to buy this deal.
	 * @return
	 */
	public String getDealLink(){
		return dealLink;
	}
	
	
	/**
	 * Get the high resolution image link for this deal.
	 * @return
	 */
	public String getHighResImageUrl(){
		return highResImageUrl.replace("beta2", "www");
	}
	
	
	/**
	 * Determine if this deal has an image.
	 * @return
	 */
	public boolean hasImage(){
		return has_image;
	}
	
	/**
	 * Determine if the image has been loaded.
	 * @return
	 */
	public boolean getImageLoaded(){
		return image_loaded;
	}
	
	
	/**
	 * Get this deals associated comments.
	 * @return
	 */
	public ArrayList<CommentObject> getComments(){
		return comments_list;
	}
	
	
	/**
	 * Determine if the comments have been loaded for this deal.
	 * @return
	 */
	public boolean commentsLoaded(){
		return comments_loaded;
	}
	
	
	/**
	 * Adds the parsed comments for this deal to the comments list.
	 * @param comments_list
	 */
	public void loadComments(ArrayList<CommentObject> comments_list){
		// The caller's list itself is kept, not a copy, so later changes to it show up here.
		this.comments_list = comments_list;	
		comments_loaded = true;		
	}
	
	
	/**
	 * Set the image loaded to true.
	 */
	public void imageLoaded(){
		image_loaded = true;
	}
	
	/**
	 * Set the deal has image to false, used in cases where we shouldn't attempt it to download it again.
	 */
	public void hasNoImage(){
		// Once cleared, the flag stays false until a parse sees a non-empty image URL again.
		has_image = false;
	}
	
	
	/**
	 * Determine if this deal has been saved to the favourites database.
	 * @return
	 */
	public boolean isFavorite(){
		return is_favorite;
	}
	
	
	/**
	 * Parse the xml feed and extract the deal information.
	 * @param node
	 * @param store: The store associated with this deal.
	 * @param context
	 */
	public void parseThreadXml(NodeList node, StoreObject store, Context context){
		//Loop through the child elements of our topnode
		for(int i = 0; i< node.getLength(); i++){
		
			//get the deals thread id
			if(node.item(i).getNodeName().contentEquals("thread_id")){
				// Matching is by exact, case-sensitive element name. Only the first child's text
				// is read. An element with no child keeps the current or default value.
				if(node.item(i).getFirstChild() != null){
					thread_id = node.item(i).getFirstChild().getNodeValue();
				}
			}
			
			//get the deals title
			if(node.item(i).getNodeName().contentEquals("title")){
				if(node.item(i).getFirstChild() != null){
					title = node.item(i).getFirstChild().getNodeValue();
				}
			}
			
			//get deal image url
			if(node.item(i).getNodeName().contentEquals("deal_image")){
				if(node.item(i).getFirstChild() != null){
					// An empty deal_image leaves imageUrl and has_image as they were.
					if(!node.item(i).getFirstChild().getNodeValue().equalsIgnoreCase("")){
						imageUrl = node.item(i).getFirstChild().getNodeValue();
						has_image = true;
					}
				}
			}
			
			//get deal high res image url
			if(node.item(i).getNodeName().contentEquals("deal_image_highres")){
				if(node.item(i).getFirstChild() != null){
					highResImageUrl = node.item(i).getFirstChild().getNodeValue();
				}
			}
			
			//get deal description
			if(node.item(i).getNodeName().contentEquals("description")){
				if(node.item(i).getFirstChild() != null){
					description = node.item(i).getFirstChild().getNodeValue();
				}
			}

			//get deal availability
			if(node.item(i).getNodeName().contentEquals("availability")){
				if(node.item(i).getFirstChild() != null){
					availability = node.item(i).getFirstChild().getNodeValue();
				}
			}
			
			//get deal comment count
			if(node.item(i).getNodeName().contentEquals("comment_count")){
				if(node.item(i).getFirstChild() != null){
					commentCount = node.item(i).getFirstChild().getNodeValue();
				}
			}
			
			//get deal timestamp
			if(node.item(i).getNodeName().contentEquals("timestamp")){
				if(node.item(i).getFirstChild() != null){
					postedTimestamp = node.item(i).getFirstChild().getNodeValue();
				}
			}
			
			//get poster name
			if(node.item(i).getNodeName().contentEquals("poster_name")){
				if(node.item(i).getFirstChild() != null){
					dealPoster = node.item(i).getFirstChild().getNodeValue();
				}
			}
			
			//get thread temperature
			if(node.item(i).getNodeName().contentEquals("temperature")){
				if(node.item(i).getFirstChild() != null){
					temperature = node.item(i).getFirstChild().getNodeValue();
				}
			}
			
			//get deal price
			if(node.item(i).getNodeName().contentEquals("price")){
				if(node.item(i).getFirstChild() != null){
					price = node.item(i).getFirstChild().getNodeValue();
				}
			}
			
			//get deal link
			if(node.item(i).getNodeName().contentEquals("visit_link")){
				if(node.item(i).getFirstChild() != null){
					dealLink = node.item(i).getFirstChild().getNodeValue();
				}
			}
			
			//add store information
			if(store != null){
				// This runs once for every child node, and it assigns the same store values each
				// time.
				storeName = store.getName();
				storeAddress = store.getAddress();
				longitude = "" + store.getLongitude();
				latitude = "" + store.getLatitude();
				merchantLocationId = store.getMerchantLocationId();
			}
			
			//check if deal is already in the favorites database
			DataBase db = new DataBase(context);
			
			// A DataBase is opened and queried for every child node. Early nodes may query with
			// the default "0" before thread_id has been read. is_favorite is never reset to false
			// here.
			if(db.dealAlreadySaved(thread_id)){
				is_favorite = true;
			}			
		}
	}
	
	
	/***********************************************************************************
	 * Parse the JSON feed and extract the deal information.
	 * @param thread
	 * @param store
	 * @param context
	 ***********************************************************************************/
	public void parseThreadJSON(JSONObject thread, StoreObject store, Context context){
		// Title, description and poster text is re-read as ISO-8859-1 bytes and decoded as UTF-8,
		// so "Â£" becomes "£". Any stray "Â" left in title and description is removed. Any
		// exception abandons the remaining fields, and fields already assigned keep their new
		// values.
		try {		
			//get the deals thread id
			if (thread.has("thread_id"))
				thread_id = thread.getString("thread_id");
			
			//get the deals title
			if (thread.has("title"))
				title = new String(thread.getString("title").getBytes("ISO-8859-1"), "UTF-8").replaceAll("Â", "");
			
			//get deal image url
			if (thread.has("deal_image")) {
				imageUrl = thread.getString("deal_image");
				// An empty deal_image stores the empty URL but leaves has_image as it was.
				if (!imageUrl.equalsIgnoreCase("")) {
					has_image = true;
				}
			}
			
			//get deal high res image url
			if (thread.has("deal_image_highres"))
				highResImageUrl = thread.getString("deal_image_highres");
			
			//get deal description
			if (thread.has("description"))
				description = new String(thread.getString("description").getBytes("ISO-8859-1"), "UTF-8").replaceAll("Â", "");
			
			//get deal availability
			if (thread.has("availability"))
				availability = thread.getString("availability");
			
			//get deal timestamp
			if (thread.has("timestamp"))
				postedTimestamp = thread.getString("timestamp");
			
			//get deal comment count
			if (thread.has("comment_count"))
				commentCount = thread.getString("comment_count");
			
			//get poster name
			if (thread.has("poster_name"))
				dealPoster = new String(thread.getString("poster_name").getBytes("ISO-8859-1"), "UTF-8");
			
			//get thread temperature
			if (thread.has("temperature"))
				temperature = thread.getString("temperature");
			
			//get deal price
			if (thread.has("price"))
				price = thread.getString("price");
			
			//get deal link
			if (thread.has("visit_link"))
				dealLink = thread.getString("visit_link");
			
			//add store information
			if(store != null){
				storeName = store.getName();
				storeAddress = store.getAddress();
				longitude = "" + store.getLongitude();
				latitude = "" + store.getLatitude();
				merchantLocationId = store.getMerchantLocationId();
			}

			//check if deal is already in the favorites database
			DataBase db = new DataBase(context);
			// Runs after all fields are read, so the lookup uses the parsed thread_id, or "0" when
			// the feed has none.
			if(db.dealAlreadySaved(thread_id))
				is_favorite = true;

		} catch (Exception e) { e.printStackTrace(); }
	}
}
