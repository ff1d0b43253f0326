/*
 * Holds one place's details and check-in counts as a mutable bean, plus static helpers that
 * reorder a list of places in place by check-in time or by distance, and look one up by ID. Java
 * serialization carries every field, but the Parcel path carries only the address and the name.
 * The three static helpers are synchronized on the class, so they run one at a time against each
 * other.
 */
package com.bridenia.mitmi.auxClases;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Places  implements Serializable, Parcelable{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Coordinates, distance, price and discount are all kept as text; sortArrayListDistance parses
	 * placeDistance as a double when it orders the list.
	 */
	private String placeName, placeIcon, placeType, placeID, placeAddress, placeLat, placeLon, placeDistance, placePhone, placeCategory, source, finalPrice, discount;
	private float placeRating;
	private int placeTotalCheckins, placeFriendsCheckIns;
	/**
	 * This is the ordering key for sortArrayListTimestamp, where a larger value sorts earlier.
	 */
	private long checkinTimestamp;
	
	/**
	 * Every String stays null and every number stays zero until the setters fill them.
	 */
	public Places(){
		
	}

	public String getPlaceName() {
		return placeName;
	}

	public void setPlaceName(String placeName) {
		this.placeName = placeName;
	}

	public String getPlaceIcon() {
		return placeIcon;
	}

	public void setPlaceIcon(String placeIcon) {
		this.placeIcon = placeIcon;
	}

	public String getPlaceType() {
		return placeType;
	}

	public void setPlaceType(String placeType) {
		this.placeType = placeType;
	}

	public String getPlaceID() {
		return placeID;
	}

	public void setPlaceID(String placeID) {
		this.placeID = placeID;
	}

	public String getPlaceAddress() {
		return placeAddress;
	}

	public void setPlaceAddress(String placeAddress) {
		this.placeAddress = placeAddress;
	}

	public String getPlaceLat() {
		return placeLat;
	}

	public void setPlaceLat(String placeLat) {
		this.placeLat = placeLat;
	}

	public String getPlaceLon() {
		return placeLon;
	}

	public void setPlaceLon(String placeLon) {
		this.placeLon = placeLon;
	}

	public String getPlaceDistance() {
		return placeDistance;
	}

	public void setPlaceDistance(String placeDistance) {
		this.placeDistance = placeDistance;
	}

	public void setPlaceRating(float placeRating) {
		this.placeRating = placeRating;
	}

	/**
	 * Returns the float field widened to double.
	 */
	public double getPlaceRating() {
		return placeRating;
	}
	
	public void setPlacePhone(String placePhone) {
		this.placePhone = placePhone;
	}

	public String getPlacePhone() {
		return placePhone;
	}
	
	public void setPlaceTotalCheckins(int placeTotalCheckins) {
		this.placeTotalCheckins = placeTotalCheckins;
	}

	public int getPlaceTotalCheckins() {
		return placeTotalCheckins;
	}
	
	public int getPlaceFriendsCheckIns() {
		return placeFriendsCheckIns;
	}

	public void setPlaceFriendsCheckIns(int placeFriendsCheckIns) {
		this.placeFriendsCheckIns = placeFriendsCheckIns;
	}
	
	public long getCheckinTimestamp() {
		return checkinTimestamp;
	}

	public void setCheckinTimestamp(long checkinTimestamp) {
		this.checkinTimestamp = checkinTimestamp;
	}

	/**
	 * Sort places by check-in timestamp, newest first
	 */
	public static synchronized void sortArrayListTimestamp(ArrayList<Places> arrayPlaces) {
		// The order is descending: for timestamps 100 and 200, compare(100, 200) returns 1, so the
		// place at 200 ends up first. Equal timestamps keep their relative order, because
		// Collections.sort is stable.
		Collections.sort(arrayPlaces, new Comparator<Places>() {
			public int compare(Places p1, Places p2) {
				int ret = 0;
				if (p1.getCheckinTimestamp() == p2.getCheckinTimestamp()){
					ret = 0;
				}else if(p1.getCheckinTimestamp() > p2.getCheckinTimestamp()){
					ret = -1;
				}else{
					ret = 1;
				}
				return ret;
			}
		});
	}
	
	/**
	 * Sort places by distance, nearest first
	 */
	public static synchronized void sortArrayListDistance(ArrayList<Places> arrayPlaces) {
		Collections.sort(arrayPlaces, new Comparator<Places>() {
			public int compare(Places p1, Places p2) {

				int ret = 0;
				// Each distance starts at 0.0 and keeps that value when parsing fails, including
				// for a null distance. So a place whose distance is "abc" sorts before one with
				// "1.5".
				double distanceP1 = 0.0;
				double distanceP2 = 0.0;

				try {
					distanceP1 = Double.parseDouble(p1.getPlaceDistance());
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					distanceP2 = Double.parseDouble(p2.getPlaceDistance());
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (distanceP1 == distanceP2){
					ret = 0;
				}else if(distanceP1 < distanceP2){
					ret = -1;
				}else{
					ret = 1;
				}

				return ret;

			}
		});
	}
	
	/**
	 * Find the place by ID
	 */
	public static synchronized Places findPlaceByid(ArrayList<Places> arrayPlaces, String id) {
		// A null list, a null id, or no match all give null. Places whose ID is null are skipped,
		// and the first match wins.
		if(arrayPlaces != null){
			for( Places place : arrayPlaces) {
	
				if( place.getPlaceID() != null && place.getPlaceID().equals(id)){
					return place;
				}
	    	}
		}
		
		return null;

	}

	public String getPlaceCategory() {
		return placeCategory;
	}

	public void setPlaceCategory(String placeCategory) {
		this.placeCategory = placeCategory;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getFinalPrice() {
		return finalPrice;
	}

	public void setFinalPrice(String finalPrice) {
		this.finalPrice = finalPrice;
	}

	public String getDiscount() {
		return discount;
	}

	public void setDiscount(String discount) {
		this.discount = discount;
	}
	
	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are set.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		// The address is written before the name, and the Parcel constructor reads them in the
		// same order, so the two must change together. Every other field comes back null or zero
		// on the receiving side.
		dest.writeString(placeAddress);
		dest.writeString(placeName);
	}
	
	/**
	 * Android uses this creator to rebuild single instances and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<Places> CREATOR
	        = new Parcelable.Creator<Places>() {
	    public Places createFromParcel(Parcel in) {
	        return new Places(in);
	    }

	    public Places[] newArray(int size) {
	        return new Places[size];
	    }
	};
	
	public Places(Parcel in) {
		placeAddress = in.readString();
		placeName = in.readString();
	}
	
}
