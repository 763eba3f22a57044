/*
 * Holds one store location's details, mostly as strings. The details are filled by the
 * eight-argument constructor, by parseMerchantLocationXML over a list of child nodes, or by
 * parseMerchantLocationJSON over one object. Coordinates stay strings and are parsed to Double
 * only when read. The bounding values default to "0". getName prefers fullName, which only the
 * JSON parser sets. A map bitmap can be attached separately with setMapImage.
 */
package com.belnerex.groceries.business;

import android.graphics.Bitmap;

import org.json.JSONObject;
import org.w3c.dom.NodeList;

public class StoreObject {

	private String name = "";
	private String fullName = "";
	private String address = "";
	private String phone = "";
	private String latitude = "";
	private String longitude = "";
	private String distanceAway = "";
	private String merchantLocationId = "";
	private int numDeals = 0;
	private int storeCount = 0;
	private String minLat = "0";
	private String minLong = "0";
	private String maxLat = "0";
	private String maxLong = "0";
	
	Bitmap mapImage = null;
	
	public StoreObject(){}
	
	public StoreObject(String name, String address, String phone, String latitude, String longitude, String dist, String mLocationId, String dealsCount){
		this.name = name;
		this.address = address;
		this.phone = phone;
		
		this.longitude = longitude;
		this.latitude = latitude;
		this.distanceAway = dist;
		this.merchantLocationId = mLocationId;
		// Integer.parseInt throws NumberFormatException for a non-integer count such as "" or
		// "3.0", so the object is never built in that case.
		this.numDeals = Integer.parseInt(dealsCount);
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setNumDeals(int numDeals) {
		this.numDeals = numDeals;
	}

	public String getBaseName() {
		return name;
	}
	
	/**
	 * Returns fullName when it is non-empty, otherwise name; getBaseName always returns name.
	 */
	public String getName() {
		String returnString = this.name;
		if (!fullName.equalsIgnoreCase(""))
			returnString = fullName;
		return returnString;
	}
	public String getAddress() {
		return address;
	}
	public String getPhone() {
		return phone;
	}
	public int getNumDeals() {
		return numDeals;
	}

	public Double getLongitude()
	{
		// Double.parseDouble throws NumberFormatException on the default "" when no coordinate was
		// ever set; the same applies to getLatitude.
		return Double.parseDouble(longitude);
	}
	public Double getLatitude()
	{
		return Double.parseDouble(latitude);
	}
	public String getDistanceAway() {
		return distanceAway;
	}
	public String getMerchantLocationId() {
		return merchantLocationId;
	}

	public void setMapImage(Bitmap mapImage) {
		this.mapImage = mapImage;
	}

	public Bitmap getMapImage() {
		return mapImage;
	}
	
	public int getStoreCount() {
		return storeCount;
	}
	
	public String getMinLatitude() {
		return minLat;
	}

	public String getMinLongitude() {
		return minLong;
	}

	public String getMaxLatitude() {
		return maxLat;
	}

	public String getMaxLongitude() {
		return maxLong;
	}
	
	/**
	 * Matches each node by its element name and reads the text of its first child. A node with no
	 * child leaves that field unchanged, and a repeated name overwrites the earlier value. A bad
	 * thread_count is ignored and the previous count kept, but a bad store_count throws
	 * NumberFormatException out of this method. Fields already assigned keep their new values.
	 * fullName is never set here.
	 */
	public void parseMerchantLocationXML(NodeList node)
	{
		for (int i = 0; i < node.getLength(); i ++)
		{
			if (node.item(i).getNodeName().contentEquals("name") && node.item(i).getFirstChild() != null)
				name = node.item(i).getFirstChild().getNodeValue();
			if (node.item(i).getNodeName().contentEquals("address") && node.item(i).getFirstChild() != null)
				address = node.item(i).getFirstChild().getNodeValue();
			if (node.item(i).getNodeName().contentEquals("phone_number") && node.item(i).getFirstChild() != null)
				phone = node.item(i).getFirstChild().getNodeValue();
			if (node.item(i).getNodeName().contentEquals("latitude") && node.item(i).getFirstChild() != null)
				latitude = node.item(i).getFirstChild().getNodeValue();
			if (node.item(i).getNodeName().contentEquals("longitude") && node.item(i).getFirstChild() != null)
				longitude = node.item(i).getFirstChild().getNodeValue();
			if (node.item(i).getNodeName().contentEquals("distance_from_target") && node.item(i).getFirstChild() != null)
				distanceAway = node.item(i).getFirstChild().getNodeValue();
			if (node.item(i).getNodeName().contentEquals("thread_count") && node.item(i).getFirstChild() != null) {
				try {
					numDeals = Integer.parseInt(node.item(i).getFirstChild().getNodeValue());
				}catch (Exception e) {}
			}
			if (node.item(i).getNodeName().contentEquals("merchant_location_id") && node.item(i).getFirstChild() != null)
				merchantLocationId = node.item(i).getFirstChild().getNodeValue();
			if (node.item(i).getNodeName().contentEquals("store_count") && node.item(i).getFirstChild() != null)
				storeCount = Integer.parseInt(node.item(i).getFirstChild().getNodeValue());
			if (node.item(i).getNodeName().contentEquals("min_latitude") && node.item(i).getFirstChild() != null)
				minLat = node.item(i).getFirstChild().getNodeValue();
			if (node.item(i).getNodeName().contentEquals("min_longitude") && node.item(i).getFirstChild() != null)
				minLong = node.item(i).getFirstChild().getNodeValue();
			if (node.item(i).getNodeName().contentEquals("max_latitude") && node.item(i).getFirstChild() != null)
				maxLat = node.item(i).getFirstChild().getNodeValue();
			if (node.item(i).getNodeName().contentEquals("max_longitude") && node.item(i).getFirstChild() != null)
				maxLong = node.item(i).getFirstChild().getNodeValue();
		}
	}
	
	/**
	 * The first block is all-or-nothing in order: a missing key or wrong type stops it there.
	 * Fields assigned before the failure keep their new values and later ones keep their old
	 * values. The method then returns without reading the bounds or full_name.
	 */
	public void parseMerchantLocationJSON(JSONObject item)
	{
		try
		{
			name = item.getString("name");
			address = item.getString("address");
			phone = item.getString("phone_number");
			latitude = item.getString("latitude");
			longitude = item.getString("longitude");
			distanceAway = item.getString("distance_from_target");
			numDeals = item.getInt("thread_count");
			merchantLocationId = item.getString("merchant_location_id");
			storeCount = item.getInt("store_count");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return;
		}
		
		// Each bound is optional and read on its own, so a missing key keeps the "0" default or
		// any earlier value.
		try {
			minLat = item.getString("min_latitude");
		}catch (Exception e) {}
		try {
			minLong = item.getString("min_longitude");
		}catch (Exception e) {}
		try {
			maxLat = item.getString("max_latitude");
		}catch (Exception e) {}
		try {
			maxLong = item.getString("max_longitude");
		}catch (Exception e) {}
		try
		{
			fullName = item.getString("full_name");
			// A "false" value in any letter case counts as no full name, so getName falls back to
			// name.
			if (fullName.equalsIgnoreCase("false"))
				fullName = "";
		}
		catch (Exception e) {
			try {
				e.printStackTrace();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
	}
}
