/*
 * Serializable model of one activity: host, place details and distance, start and end times,
 * section, guest and invite lists, comments, counters and event-sharing settings, all read and
 * written through plain getters and setters. Three static sorts reorder a list of activities in
 * place: by section then distance, by start time, and by section then start time. Section order
 * comes from the SECTION_NUMBER constants, sorted from high to low. Because the sorts are static
 * synchronized, they share one lock, the Activities class object, so two of them never run at
 * once; the list itself is not locked.
 */
package com.bridenia.mitmi.auxClases;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Activities implements Serializable{
	
	private static final long serialVersionUID = 1L;

	/**
	 * The sorts read these values through activitySectionNumber and sort them from high to low, so
	 * NOW (5) lists first, then TODAY, TOMORROW, PROGRAMMED and PROPOSAL, with PAST (0) last.
	 */
	public static final int SECTION_NUMBER_PAST = 0;
	public static final int SECTION_NUMBER_PROPOSAL = 1;
	public static final int SECTION_NUMBER_PROGRAMMED = 2;
	public static final int SECTION_NUMBER_TOMORROW = 3;
	public static final int SECTION_NUMBER_TODAY = 4;
	public static final int SECTION_NUMBER_NOW = 5;
	
	/**
	 * A text section label kept beside activitySectionNumber; only the number is used for
	 * ordering, and nothing here keeps the two in agreement.
	 */
	private String activitySection;
	private int activitySectionNumber;
	private String hostID;
	private String hostName;
	private String activityID;
	private String description;
	private String category;
	private String visibility;
	private String placeID;
	private String placeName;
	private double placeLat;
	private double placeLon;
	/**
	 * sortArrayListDistance casts this to int before comparing, so only its whole part affects
	 * order.
	 */
	private double placeDistance;
	private String placeAddress;
	private String placePhone;
	private double placeRating;
	private long timestamp;
	private long start;
	private long end;
	private boolean cancelled;
	private boolean buttonRsvpPressed;
	private boolean editTimeMultiplied;
	private ArrayList<String> invitedPeople = new ArrayList<String>(); //People invited to activity, who are guests (except me).
	/**
	 * Person objects stored apart from the invitedPeople ID strings; this class does not keep the
	 * two lists in step.
	 */
	private ArrayList<Person> invitedPeopleArray = new ArrayList<Person>();
	private ArrayList<String> otherInvitedPeople = new ArrayList<String>(); 	// All MITMI invited people by host, out of contact list
																				// (neither guests nor they rsvp).
	private ArrayList<String> otherInvitedPeopleManualEntered = new ArrayList<String>(); //All not MITMI invited people by host.
	private ArrayList<Comments> comments = new ArrayList<Comments>(); 
	/**
	 * Both counts are plain stored values set through their setters, not computed from the sizes
	 * of invitedPeople or comments.
	 */
	private int numberGuests;
	private int numberComments;
	private String picture;
	private String invitedToFacebook;
	private boolean facebookPrivacy;
	private String facebookEventId;
	private boolean facebookPublicEvent;
	private String invitedName;
	private boolean activityViewed;
	private String selectedImage;
	private String source;
	private String dateInterval;
	
	public String getDescription() {
		return description;
	}
	public void setDescription(String dsc) {
		this.description = dsc;
	}
	public long getStart() {
		return start;
	}
	public void setStart(long s) {
		this.start = s;
	}
	public String getCategory() {
		return category;
	}
	public void setCategory(String cat) {
		this.category = cat;
	}
	public String getPlaceID() {
		return placeID;
	}
	public void setPlaceID(String placeId) {
		this.placeID = placeId;
	}
	public long getEnd() {
		return end;
	}
	public void setEnd(long fh) {
		this.end = fh;
	}
	public String getVisibility() {
		return visibility;
	}
	public void setVisibility(String visi) {
		this.visibility = visi;
	}
	public double getPlaceLat() {
		return placeLat;
	}
	public void setPlaceLat(double placelati) {
		this.placeLat = placelati;
	}
	public double getPlaceLon() {
		return placeLon;
	}
	public void setPlaceLon(double placelongi) {
		this.placeLon = placelongi;
	}
	public String getPlaceName() {
		return placeName;
	}
	public void setPlaceName(String namePlace) {
		this.placeName = namePlace;
	}
	/**
	 * Returns the live list, not a copy. With no setter, this getter is the only way to change the
	 * invited IDs, and the list object stays the same for the life of the instance.
	 */
	public ArrayList<String> getInvitedPeople() {
		return invitedPeople;
	}
	public double getPlaceDistance() {
		return placeDistance;
	}
	public void setPlaceDistance(double placeDistanc) {
		this.placeDistance = placeDistanc;
	}
	public String getPlaceAddress() {
		return placeAddress;
	}
	public void setPlaceAddress(String address) {
		this.placeAddress = address;
	}
	public int getNumberComments() {
		return numberComments;
	}
	public void setNumberComments(int comments) {
		this.numberComments = comments;
	}
	public boolean isCancelled() {
		return cancelled;
	}
	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
	public int getNumberGuests() {
		return numberGuests;
	}
	public void setNumberGuests(int i) {
		this.numberGuests = i;
	}
	public String getHostName() {
		return hostName;
	}	
	public void setHostName(String hostname) {
		this.hostName = hostname;
	}
	public String getActivityID() {
		return activityID;
	}
	public void setActivityID(String idActivity) {
		this.activityID = idActivity;
	}
	
	/**
	 * Sorts the given list in place, highest section number first and, within a section, smallest
	 * distance first. Collections.sort is stable, so activities that tie on both keys keep their
	 * incoming order.
	 */
	public static synchronized void sortArrayListDistance(ArrayList<Activities> arrayActivity)		{
        Collections.sort(arrayActivity, new Comparator<Activities>()  
        {
			@Override
			public int compare(Activities p1, Activities p2) 
			{
				int ret = compareToInverse(p1.getActivitySectionNumber(),p2.getActivitySectionNumber());
				if (ret==0) {
					// Distances are truncated before comparing: 2.3 and 2.9 both become 2 and tie,
					// while 1.9 becomes 1 and goes ahead of them.
					ret = compareTo((int) p1.getPlaceDistance(),(int) p2.getPlaceDistance());
				}
				return ret;
			}         
        });       
    }

	
	 /**
	  * Ascending three-way compare returning -1, 0 or 1; the three branches cover every pair of
	  * ints, so the initial 0 stands only for equal values.
	  */
	 private static int compareTo(int i1,int i2) { 
      int ret = 0;
      if (i1 == i2) {
    	  ret =  0;
      }
      else if (i1 > i2) {
    	  ret =  1;
      }
      else if (i1 < i2) {
    	  ret =  -1;
      }
      return ret;
	 }
	 
	/**
	 * Reverse of compareTo: it returns 1 when the first value is smaller, which moves larger
	 * section numbers to the front.
	 */
	private static int compareToInverse(int i1,int i2) { 
	      int ret = 0;
	      if (i1 == i2) {
	    	  ret =  0;
	      }
	      else if (i1 < i2) {
	    	  ret =  1;
	      }
	      else if (i1 > i2) {
	    	  ret =  -1;
	      }
	      return ret;
	}
	 
	/**
	 * Sorts in place by start, latest first: comparing 2000 with 1000 gives -1, so 2000 comes
	 * first; equal starts keep their incoming order.
	 */
	public static synchronized void sortArrayListStart(ArrayList<Activities> arrayActivity)		{
        Collections.sort(arrayActivity, new Comparator<Activities>()  
        {
			@Override
			public int compare(Activities p1, Activities p2) 
			{
				 int ret = 0;
			      if (p1.getStart() == p2.getStart()) {
			    	  ret =  0;
			      }
			      else if (p1.getStart() > p2.getStart()) {
			    	  ret =  -1;
			      }
			      else if (p1.getStart() < p2.getStart()) {
			    	  ret =  1;
			      }
				
				return ret;
			}         
        });       
    }
	
	/**
	 * Uses the same high-to-low section order as sortArrayListDistance but breaks ties by start
	 * time, latest first. For example, two TODAY activities starting at 1000 and 2000 sort as
	 * 2000, 1000, and a NOW activity goes ahead of both whatever its start.
	 */
	public static synchronized void sortArrayListCategory(ArrayList<Activities> arrayActivity)		{
        Collections.sort(arrayActivity, new Comparator<Activities>()  
        {
        	@Override
			public int compare(Activities p1, Activities p2) 
			{
        		int ret = 0;
        		if (p1.getActivitySectionNumber() == p2.getActivitySectionNumber()) {
        			//Then sort by time
				      if (p1.getStart() == p2.getStart()) {
				    	  ret =  0;
				      }
				      else if (p1.getStart() > p2.getStart()) {
				    	  ret =  -1;
				      }
				      else if (p1.getStart() < p2.getStart()) {
				    	  ret =  1;
				      }
        		}
        		else if (p1.getActivitySectionNumber() > p2.getActivitySectionNumber()) {
        			ret =  -1;
        		}
        		else if (p1.getActivitySectionNumber() < p2.getActivitySectionNumber()) {
        			ret =  1;
        		}
				
				return ret;
			}         
	    });       
	 }

	public double getPlaceRating() {
		return placeRating;
	}
	
	public void setPlaceRating(double placeRatin) {
		this.placeRating = placeRatin;
	}
	public String getPlacePhone() {
		return placePhone;
	}
	public void setPlacePhone(String placePhon) {
		this.placePhone = placePhon;
	}
	public String getHostID() {
		return hostID;
	}
	public void setHostID(String hostI) {
		this.hostID = hostI;
	}
	/**
	 * Returns the live list. setComments stores the given list object rather than copying it, so a
	 * list fetched earlier stops reflecting this activity after a later set.
	 */
	public ArrayList<Comments> getComments() {
		return comments;
	}
	public void setComments(ArrayList<Comments> commentsArray) {
		this.comments = commentsArray;
	}
	public ArrayList<Person> getInvitedPeopleArray() {
		return invitedPeopleArray;
	}
	public void setInvitedPeopleArray(ArrayList<Person> array) {
		this.invitedPeopleArray = array;
	}
	public boolean isButtonRsvpPressed() {
		return buttonRsvpPressed;
	}
	public void setButtonRsvpPressed(boolean buttonRsvpPressed) {
		this.buttonRsvpPressed = buttonRsvpPressed;
	}
	public String getActivitySection() {
		return activitySection;
	}
	public void setActivitySection(String activitySection) {
		this.activitySection = activitySection;
	}
	public int getActivitySectionNumber() {
		return activitySectionNumber;
	}
	public void setActivitySectionNumber(int activitySectionNumber) {
		this.activitySectionNumber = activitySectionNumber;
	}
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public ArrayList<String> getOtherInvitedPeople() {
		return otherInvitedPeople;
	}
	/**
	 * Like the other list setters, this stores the given reference as is, so the getter returns
	 * that same object, or null if null was passed.
	 */
	public void setOtherInvitedPeople(ArrayList<String> otherInvitedPeople) {
		this.otherInvitedPeople = otherInvitedPeople;
	}
	public ArrayList<String> getOtherInvitedPeopleManualEntered() {
		return otherInvitedPeopleManualEntered;
	}
	public void setOtherInvitedPeopleManualEntered(ArrayList<String> otherInvitedPeopleManualEntered) {
		this.otherInvitedPeopleManualEntered = otherInvitedPeopleManualEntered;
	}
	public boolean isEditTimeMultiplied() {
		return editTimeMultiplied;
	}
	public void setEditTimeMultiplied(boolean edit) {
		this.editTimeMultiplied = edit;
	}
	public String getPicture() {
		return picture;
	}
	public void setPicture(String picture) {
		this.picture = picture;
	}
	public String getInvitedToFacebook() {
		return invitedToFacebook;
	}
	public void setInvitedToFacebook(String invitedToFacebook) {
		this.invitedToFacebook = invitedToFacebook;
	}
	public boolean isFacebookPrivacy() {
		return facebookPrivacy;
	}
	public void setFacebookPrivacy(boolean facebookPrivacy) {
		this.facebookPrivacy = facebookPrivacy;
	}
	public String getFacebookEventId() {
		return facebookEventId;
	}
	public void setFacebookEventId(String facebookEventId) {
		this.facebookEventId = facebookEventId;
	}
	public boolean isFacebookPublicEvent() {
		return facebookPublicEvent;
	}
	public void setFacebookPublicEvent(boolean facebookPublicEvent) {
		this.facebookPublicEvent = facebookPublicEvent;
	}
	public String getInvitedName() {
		return invitedName;
	}
	public void setInvitedName(String invitedName) {
		this.invitedName = invitedName;
	}
	public boolean isActivityViewed() {
		return activityViewed;
	}
	public void setActivityViewed(boolean activityViewed) {
		this.activityViewed = activityViewed;
	}
	public String getSelectedImage() {
		return selectedImage;
	}
	public void setSelectedImage(String s) {
		this.selectedImage = s;
	}
	public String getSource() {
		return source;
	}
	public void setSource(String source) {
		this.source = source;
	}
	public String getDateInterval() {
		return dateInterval;
	}
	public void setDateInterval(String dateInterval) {
		this.dateInterval = dateInterval;
	}
	

	
	
}
