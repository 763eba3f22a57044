/*
 * Stores saved deals and favourite merchants in a local SQLite database through Android's open
 * helper, one table each. Every public method first issues a CREATE TABLE IF NOT EXISTS, so a
 * table missing from an existing file is made on demand. Deals and stores are written field by
 * field and read back into DealObject and StoreObject. SQLite's rowid is selected as the first
 * column so single deal rows can later be deleted. Most methods open a handle, do one operation
 * and close it again.
 */
package com.belnerex.groceries.business;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DataBase extends SQLiteOpenHelper {

	public DataBase(Context context) {
		super(context, "hukd_groceries", null, 1);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		this.createDealsTable(db);
		this.createMerchantsTable(db);
	}
	
	/**
	 * No keys or constraints exist, so the same deal can be inserted twice; dealAlreadySaved is
	 * the check available to callers.
	 */
	public void createDealsTable(SQLiteDatabase db){
		db.execSQL("CREATE TABLE IF NOT EXISTS hukd_saved_deals (saved_deal_id, threadId TEXT, title TEXT, temperature TEXT, dealPoster TEXT, postedTimestamp TEXT, description TEXT, price TEXT, dealImage TEXT, dealImageHighRes TEXT, storeName TEXT, storeAddress TEXT, storeLongitude TEXT, storeLatitude TEXT, storeMerchantLocationId TEXT);");
	}
	
	/**
	 * Every column is TEXT, including coordinates and the deal count. merchantLocationId is not
	 * unique, so merchnatAlreadyFavorite has to be checked before saving to avoid duplicate rows.
	 */
	public void createMerchantsTable(SQLiteDatabase db){
		db.execSQL("CREATE TABLE IF NOT EXISTS hukd_favorite_merchants (merchantLocationId TEXT, name TEXT, address TEXT, phone TEXT, latitude TEXT, longitude TEXT, distanceAway TEXT, numDeals TEXT);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * Inserts one deal row and returns the result of SQLiteDatabase.insert, the new rowid or -1 on
	 * failure. Unlike the other methods, it leaves the database open.
	 */
	public long save(DealObject dealToSave){
		long retVal = 0;
		SQLiteDatabase db = this.getWritableDatabase();
		this.createDealsTable(db);
		ContentValues values = new ContentValues();
		values.put("threadId", dealToSave.getThreadId());
		values.put("title", dealToSave.getTitle());
		values.put("temperature", dealToSave.getRawTemperature());
		values.put("dealPoster", dealToSave.getDealPoster());
		values.put("postedTimestamp", dealToSave.getPostedTimestamp());
		values.put("description", dealToSave.getDescription());
		values.put("price", dealToSave.getRawPrice());
		values.put("dealImage", dealToSave.getImageUrl());
		values.put("dealImageHighRes", dealToSave.getHighResImageUrl());
		values.put("storeName", dealToSave.getStoreName());
		values.put("storeAddress", dealToSave.getStoreAddress());
		values.put("storeLongitude", dealToSave.getStoreLongitude());
		values.put("storeLatitude", dealToSave.getStoreLatitude());
		values.put("storeMerchantLocationId", dealToSave.getStoreMerchantLocationId());
		retVal = db.insert("hukd_saved_deals", null, values);
		return retVal;
	}
	
	/**
	 * Adds a store without checking for an existing row. numDeals is turned into text, so 3
	 * becomes "3", to match the column type.
	 */
	public long saveMerchantToFavorites(StoreObject storeToFavorite){
		long retVal = 0;
		SQLiteDatabase db = this.getWritableDatabase();
		this.createMerchantsTable(db);
		ContentValues values = new ContentValues();
		values.put("merchantLocationId", storeToFavorite.getMerchantLocationId());
		values.put("name", storeToFavorite.getName());
		values.put("address", storeToFavorite.getAddress());
		values.put("phone", storeToFavorite.getPhone());
		values.put("latitude", storeToFavorite.getLatitude());
		values.put("longitude", storeToFavorite.getLongitude());
		values.put("distanceAway", storeToFavorite.getDistanceAway());
		values.put("numDeals", ""+storeToFavorite.getNumDeals());
		retVal = db.insert("hukd_favorite_merchants", null, values);
		db.close();
		return retVal;
	}
	
	/**
	 * Removes every favourite row with this id, so duplicates saved earlier go together.
	 */
	public void removeMerchantFromFavorites(String merchantLocationId){
		SQLiteDatabase db = this.getWritableDatabase();
		this.createMerchantsTable(db);
		db.delete("hukd_favorite_merchants", "merchantLocationId = ?", new String[] {merchantLocationId});
		db.close();
	}
	
	/**
	 * Reports whether any favourite row has this merchantLocationId. Only the cursor count is
	 * used; the row contents are never read.
	 */
	public boolean merchnatAlreadyFavorite(String merchant_location_id){
		boolean returnVal = false;
		
		SQLiteDatabase db = this.getReadableDatabase();
		this.createMerchantsTable(db);
		String[] query_parameters = {"rowid", "*"};
		String[] selection_parameters = {merchant_location_id};
		Cursor cursor = db.query("hukd_favorite_merchants", query_parameters, "merchantLocationId = ?", selection_parameters, null, null, null);
		
		if(cursor.getCount() > 0){
			returnVal = true;
		}
		
		cursor.close();
		db.close();
		
		return returnVal;
	}
	
	/**
	 * Matches the rowid that search and getSavedDeals read from column 0. Being an int, it is
	 * concatenated straight into the WHERE clause.
	 */
	public void delete(int rowId){
		SQLiteDatabase db = this.getWritableDatabase();
		this.createDealsTable(db);
		db.delete("hukd_saved_deals", "rowid = " + rowId, null);
		db.close();
	}
	
	/**
	 * Deletes all saved rows sharing the thread id, including the duplicates that save allows.
	 */
	public void deleteByThreadId(String thread_id){
		SQLiteDatabase db = this.getWritableDatabase();
		this.createDealsTable(db);
		db.delete("hukd_saved_deals", "threadId = ?", new String[] {thread_id});
		db.close();
	}
	
	/**
	 * The term is bound as the LIKE pattern unchanged, so callers add % wildcards for a partial
	 * match. For example, "%milk%" finds "Cheap milk", while "milk" matches only a title equal to
	 * it, ignoring ASCII case.
	 */
	public ArrayList<DealObject> search(String searchTerm){
		ArrayList<DealObject> matchingDeals = new ArrayList<DealObject>();
		
		SQLiteDatabase db = this.getReadableDatabase();
		this.createDealsTable(db);
		
		String[] query_parameters = {"rowid", "*"};
		String[] selection_parameters = {searchTerm};
		Cursor cursor = db.query("hukd_saved_deals", query_parameters, "title LIKE ?", selection_parameters, null, null, null);
		
		while(cursor.moveToNext()) {
			// cursor.getInt(0) is the rowid, because rowid is the first requested column. The
			// final "-1" is passed for every deal read from storage.
			matchingDeals.add(new DealObject(
					cursor.getString(cursor.getColumnIndex("threadId")), 
					cursor.getString(cursor.getColumnIndex("title")), 
					cursor.getString(cursor.getColumnIndex("temperature")), 
					cursor.getString(cursor.getColumnIndex("dealPoster")), 
					cursor.getString(cursor.getColumnIndex("postedTimestamp")), 
					cursor.getString(cursor.getColumnIndex("description")), 
					cursor.getString(cursor.getColumnIndex("price")), 
					cursor.getString(cursor.getColumnIndex("dealImage")), 
					cursor.getString(cursor.getColumnIndex("dealImageHighRes")),
					cursor.getInt(0), cursor.getString(cursor.getColumnIndex("storeName")), 
					cursor.getString(cursor.getColumnIndex("storeAddress")), 
					cursor.getString(cursor.getColumnIndex("storeLongitude")), 
					cursor.getString(cursor.getColumnIndex("storeLatitude")), 
					cursor.getString(cursor.getColumnIndex("storeMerchantLocationId")),
					"-1"));
		}
		
		cursor.close();
		db.close();
		
		return matchingDeals;
	}
	
	public boolean dealAlreadySaved(String thread_id){
		boolean returnVal = false;
		
		SQLiteDatabase db = this.getReadableDatabase();
		this.createDealsTable(db);
		String[] query_parameters = {"rowid", "*"};
		String[] selection_parameters = {thread_id};
		Cursor cursor = db.query("hukd_saved_deals", query_parameters, "threadId = ?", selection_parameters, null, null, null);
		
		if(cursor.getCount() > 0){
			returnVal = true;
		}
		
		cursor.close();
		db.close();
		
		return returnVal;
	}
	
	public ArrayList<DealObject> getSavedDeals(){
		ArrayList<DealObject> savedDeals = new ArrayList<DealObject>();
		// A writable handle is taken first because the CREATE statement needs write access; the
		// readable handle then runs the query.
		SQLiteDatabase db = this.getWritableDatabase();
		this.createDealsTable(db);
		db = this.getReadableDatabase();
		String[] query_parameters = {"rowid", "*"};
		// Rows come back ordered by storeMerchantLocationId as text, which puts deals from the
		// same store next to each other; "10" sorts before "9".
		Cursor cursor = db.query("hukd_saved_deals", query_parameters, null, null, null, null, "storeMerchantLocationId");
		
		while(cursor.moveToNext()) {
			savedDeals.add(new DealObject(
					cursor.getString(cursor.getColumnIndex("threadId")), 
					cursor.getString(cursor.getColumnIndex("title")), 
					cursor.getString(cursor.getColumnIndex("temperature")), 
					cursor.getString(cursor.getColumnIndex("dealPoster")), 
					cursor.getString(cursor.getColumnIndex("postedTimestamp")), 
					cursor.getString(cursor.getColumnIndex("description")), 
					cursor.getString(cursor.getColumnIndex("price")), 
					cursor.getString(cursor.getColumnIndex("dealImage")), 
					cursor.getString(cursor.getColumnIndex("dealImageHighRes")),
					cursor.getInt(0), cursor.getString(cursor.getColumnIndex("storeName")), 
					cursor.getString(cursor.getColumnIndex("storeAddress")), 
					cursor.getString(cursor.getColumnIndex("storeLongitude")), 
					cursor.getString(cursor.getColumnIndex("storeLatitude")), 
					cursor.getString(cursor.getColumnIndex("storeMerchantLocationId")),
					"-1"));
		}
				
		cursor.close();
		db.close();
			
		return savedDeals;
	}
	
	/**
	 * Reads every favourite merchant in table order with no sorting, and numDeals stays text when
	 * handed to StoreObject.
	 */
	public ArrayList<StoreObject> getSavedStores(){
		ArrayList<StoreObject> savedStores = new ArrayList<StoreObject>();
		SQLiteDatabase db = this.getWritableDatabase();
		this.createDealsTable(db);
		db = this.getReadableDatabase();
		String[] query_parameters = {"rowid", "*"};
		Cursor cursor = db.query("hukd_favorite_merchants", query_parameters, null, null, null, null, null);
		
		while(cursor.moveToNext()) {
			savedStores.add(new StoreObject(
					cursor.getString(cursor.getColumnIndex("name")), 
					cursor.getString(cursor.getColumnIndex("address")), 
					cursor.getString(cursor.getColumnIndex("phone")), 
					cursor.getString(cursor.getColumnIndex("latitude")), 
					cursor.getString(cursor.getColumnIndex("longitude")), 
					cursor.getString(cursor.getColumnIndex("distanceAway")), 
					cursor.getString(cursor.getColumnIndex("merchantLocationId")),
					cursor.getString(cursor.getColumnIndex("numDeals"))));
		}
				
		cursor.close();
		db.close();
			
		return savedStores;
	}
}
