/*
 * Holds one notification as a plain serializable bean: sender details, name, a long timestamp, an
 * id, an int type, coordinates, an activity category and a count. Besides the getters and setters,
 * two static helpers work on a caller-owned ArrayList of these objects: one finds a position by id
 * and one reorders the list newest first by timestamp. Both helpers are synchronized on the class,
 * so they exclude each other, but they do not lock the list against other code that touches it.
 */
package com.bridenia.mitmi.auxClases;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Notifications implements Serializable {
  /**
   * Java serialization checks this value, so changing it makes streams written under the old value
   * unreadable.
   */
  private static final long serialVersionUID = 1L;
  
  private String sender;
  private String name;
  private long timestamp;
  private String id;
  private int type;
  private String senderID;
  private String senderPicture;
  private String senderPictureBig;
  private double lat;
  private double lon;
  private String activityCategory;
  private int count;
  
  /**
   * Distinct int codes from 0 to 10, kept as public constants so callers can compare them with the
   * int type field.
   */
  public static final int TYPE_FRIEND_REQUEST=0;
  public static final int TYPE_NEW_NOTE=1;
  public static final int TYPE_NEW_PING_PONG=2;
  public static final int TYPE_NEW_ACTIVITY=3;
  public static final int TYPE_ACTIVITY_COMMENT=4;
  public static final int TYPE_ACTIVITY_CHANGE_DATE=5;
  public static final int TYPE_ACTIVITY_CHANGE_PLACE=6;
  public static final int TYPE_ACTIVITY_CHANGE_CANCEL=7;
  public static final int TYPE_FRIEND_REQUEST_ACCEPTED=8;
  public static final int TYPE_FB_FRIEND_NEW=9;

public static final int TYPE_CHANNEL_PROMOTION=10;
  
  
  public Notifications(){
	  
  }
  
	public int getType() {
		
		return type;
	}
	
	public void setType(int type) {

		this.type = type;
	}

	public String getSender() {
	
		return sender;
	}

	public void setSender(String sender) {
	
		this.sender = sender;
	}

	public String getName() {
	
		return name;
	}

	public void setName(String name) {
	
		this.name = name;
	}

	public long getTimestamp() {
	
		return timestamp;
	}
	
	public void setTimestamp(long timestamp) {
	
		this.timestamp = timestamp;
	}
	
	public String getId() {
	 
		return id;
	}
	
	public void setId(String id) {

		this.id = id;
	}
	
	public String getSenderID() {

		return senderID;
	}
	
	public void setSenderID(String senderID) {

		this.senderID=senderID;
	}
	
	public String getSenderPicture() {

		return senderPicture;
	}
	
	public void setSenderPicture(String senderPicture) {

		this.senderPicture=senderPicture;
	}
	
	public double getLat() {
		
		return lat;
	}

	public void setLat(double lat) {
	
		this.lat = lat;
	}

	public double getLon() {
	
		return lon;
	}

	public void setLon(double lon) {
	
		this.lon = lon;
	}

	/**
	 * Walks the list and returns the index of the first element whose id equals the given id, or
	 * -1; elements with a null id are skipped, and a null id never matches because
	 * String.equals(null) is false. The list itself must not be null.
	 */
	public synchronized static int findNotificationByid(ArrayList<Notifications> arrayNotification, String id) {
		
		for (Notifications item : arrayNotification) {
			if(item.getId() != null){
				if (item.getId().equals(id)) {
					return arrayNotification.indexOf(item);
				}
			}
	     
		}
		
		return -1;
	}
	
	/**
	 * Sorts in place so the largest timestamp comes first; for example 5, 9, 7 becomes 9, 7, 5,
	 * and Collections.sort is stable, so equal timestamps keep their input order.
	 */
	public synchronized static void sortArrayListTimestamp(ArrayList<Notifications> arrayNotification)
	{
		Collections.sort(arrayNotification, new Comparator<Notifications>(){
	        @Override
	        public int compare(Notifications p1, Notifications p2) {
	        	if(p1.getTimestamp() == p2.getTimestamp()){return 0;}
	        	else if (p1.getTimestamp() > p2.getTimestamp()) {return -1;}
	        	else if (p1.getTimestamp() < p2.getTimestamp()) {return 1;}
	        	// Unreachable for long values, since the three comparisons above cover every pair.
	        	return 1;
	        }
	    });	
	}

	public String getActivityCategory() {
		return activityCategory;
	}

	public void setActivityCategory(String activityCategory) {
		this.activityCategory = activityCategory;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getSenderPictureBig() {
		return senderPictureBig;
	}

	public void setSenderPictureBig(String senderPictureBig) {
		this.senderPictureBig = senderPictureBig;
	}

  



}
