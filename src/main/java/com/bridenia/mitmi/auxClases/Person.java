/*
 * Models a user or contact as a mutable bean that is both Serializable and Android Parcelable,
 * with profile, location, activity and friendship fields. Static synchronized helpers search an
 * ArrayList of Person by user id, name, phone or email, or return an index, and several in-place
 * sorts order lists by name, section, distance, timestamp or list position. The name sorts pass
 * names through removeAccent first, so the chosen characters compare as plain vowels. Parceling
 * carries only seven fields, in a fixed order shared by writeToParcel and the Parcel constructor;
 * every other field comes back with its default.
 */
package com.bridenia.mitmi.auxClases;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Person implements Serializable,Parcelable {
	
	private static final long serialVersionUID = 1L;
	private String name;
	private String password;
	private String email;
	private String phone;
	private String lat;
	private String lon;
	private String address;
	private String activities;
	private int notification;
	private int alert;

	private double signUpDate;
	private double lastLogin;
	private String place;
	private String userID;
	private String status;
	private double statusStamp;
	private String availability;
	private String picture;
	private String friends;
	private String checkins;
	private String notes;
	private String pingpongs;
	private double timestamp;
	private double distance;
	private String relativeTime;
	private String pictureFromSD;
	/**
	 * Only the no-argument constructor creates this list; the other two constructors leave it
	 * null, and there is no setter.
	 */
	private ArrayList<Person> friendOfFriends;
	
	private boolean invitedCreatedActivity;
	private boolean assistsToActiviy;
	private boolean arrivedToActivity;
	private boolean rsvpYes;
	private boolean rsvpNo;
	private boolean invitedToNote;
	private boolean inMitmi;
	private boolean invitedToFacebook;
	
	private boolean isOtherInvited;
	
	private String activitySection;
	private int activitySectionNumber;
	
	private int commonFriends;
	private int commonInterests;
	private String screenName;
	private String pictureBig;
	
	private double birthday;
	private String hometown;
	
	//tipo para el nearby
	private boolean friend;
	private boolean nearby;
	private boolean nearbyFriend;
	private int listPosition;
	
	//predeterminado para el modulo social
	public static final int ALL_MY_FRIENDS=0;
	public static final int NEARBY_FRIENDS=1;
	public static final int SUGGESTIONS_FRIENDS=2;
	public static final int FRIENDS_REQUEST=3;
	private boolean suggestion;
	private int friendsCount;
	private int viewsCount;
	private int interestsCount;
	
	private boolean request;
	
	/**
	 * Int codes 0 to 5 kept as public constants for callers.
	 */
	public static final int ACTIVITY_INVITED=0;
	public static final int ACTIVITY_NOT_ASSISTS=1;
	public static final int ACTIVITY_ASSISTS=2;
	public static final int ACTIVITY_ARRIVED=3;
	public static final int ACTIVITY_NON_FAVOURITE=4;
	public static final int ACTIVITY_FAVOURITE=5;

	private String friendshipStatus;
	
	private boolean favourite;
	private String intPhone;
	
	public int getViewsCount() {
		return viewsCount;
	}
	
	public void setViewsCount(int viewsCount) {
		this.viewsCount = viewsCount;
	}
	
	public int getInterestsCount() {
		return interestsCount;
	}
	
	public void setInterestsCount(int interestsCount) {
		this.interestsCount = interestsCount;
	}
	
	public String getHometown() {
		return hometown;
	}
	
	public void setHometown(String hometown) {
		this.hometown = hometown;
	}
	
	public double getBirthday() {
		return birthday;
	}

	public void setBirthday(double birthday) {
		this.birthday = birthday;
	}

	private String countryCode;
	private String country;

	
	/**
	 * Starts friendOfFriends as an empty list, so getFriendOfFriends callers can add to it at
	 * once.
	 */
	public Person(){
		friendOfFriends= new ArrayList<Person>();
	}
	
	/**
	 * The flag is ignored; the only difference from the no-argument constructor is that
	 * friendOfFriends stays null.
	 */
	public Person(boolean notArray){
		
	}
	
	/**
	 * Orders by listPosition from high to low, so positions 0, 3, 1 become 3, 1, 0. A null list is
	 * ignored.
	 */
	public synchronized static void sortNearbyCategory(ArrayList<Person> arrayPerson)
	{
		if(arrayPerson!=null){

			Collections.sort(arrayPerson, new Comparator<Person>(){
				@Override
				public int compare(Person p1, Person p2) {
					// Within equal positions, only ALL_MY_FRIENDS entries are compared further, by
					// name ignoring case, so those entries need non-null names; every other tie
					// returns 0 and keeps input order.
					if(p1.getListPosition() == p2.getListPosition() && p1.getListPosition() == NEARBY_FRIENDS){return 0;}
					else if (p1.getListPosition() == p2.getListPosition() && p1.getListPosition() == ALL_MY_FRIENDS) {//compare name
						return p1.getName().compareToIgnoreCase(p2.getName());
					}
					else if (p1.getListPosition() > p2.getListPosition()) {return -1;}
					else if (p1.getListPosition() < p2.getListPosition()) {return 1;}
					return 0;
				}
			});
		}

	}

	
	/**
	 * Returns the first person whose userID equals id, skipping entries with a null userID; it
	 * returns null when none matches, when the list is null, or when id is null.
	 */
	public synchronized static Person findPersonByid(ArrayList<Person> arrayPerson, String id) {
		
		if(arrayPerson!=null){
			for (Person item : arrayPerson) {
				if(item.getUserID()!=null){
					if (item.getUserID().equals(id)) {
						return item;
					}
				}

			}	
		}
		
		return null;

	}


    /**
     * Same scan as findPersonByid, but it compares the id argument against each person's name.
     */
    public synchronized static Person findPersonByName(ArrayList<Person> arrayPerson, String id) {
		
		if(arrayPerson!=null){
			for (Person item : arrayPerson) {
				if(item.getName()!=null){
					if (item.getName().equals(id)) {
						return item;
					}
				}

			}	
		}
		
		return null;

	}
    
    /**
     * Reports whether any non-null string in the list equals id; a null list or a null id yields
     * false.
     */
    public synchronized static boolean findOtherPersonByid(ArrayList<String> arrayPerson, String id) {
		
		boolean result=false;
		
		if(arrayPerson!=null){
			for (String item : arrayPerson) {
				if(item!=null){
					if(id!=null){
						if (item.equals(id)) {
							// The loop does not stop at a match, so the whole list is always
							// scanned; the result is the same either way.
							result= true;
						}	
					}
				}

			}	
		}
		
		return result;
	}

	
	/**
	 * Same scan as findPersonByid, matched against the phone field.
	 */
	public synchronized static Person findPersonByPhone(ArrayList<Person> arrayPerson, String id) {
		
		if(arrayPerson!=null){
			for (Person item : arrayPerson) {
				if(item.getPhone()!=null){
					if (item.getPhone().equals(id)) {
						return item;
					}
				}

			}	
		}
		
		return null;

	}
	
	/**
	 * Same scan as findPersonByid, matched against the email field.
	 */
	public synchronized static Person findPersonByEmail(ArrayList<Person> arrayPerson, String id) {
		
		if(arrayPerson!=null){
			for (Person item : arrayPerson) {
				if(item.getEmail()!=null){
					if (item.getEmail().equals(id)) {
						return item;
					}	
				}
				

			}	
		}
		
		return null;

	}
	
	/**
	 * Returns the index of the first person whose userID equals id, or -1 if there is none or the
	 * list is null; findPersonByid returns the same person rather than its index.
	 */
	public synchronized static int getPositionInArray(ArrayList<Person> arrayPerson, String id){

		if(arrayPerson!=null){
			for(int z=0;z<arrayPerson.size();z++){

				if(arrayPerson.get(z).getUserID()!=null){
					if(arrayPerson.get(z).getUserID().equals(id)){
						return z;
					}
				}

			}
			
		}
		return -1;

	}
	
	/**
	 * Runs ten replaceAll passes, each replacing any character in a four-character class with one
	 * ASCII vowel: the first five passes give lowercase a, e, i, o, u and the last five give
	 * uppercase A, E, I, O, U. The word must not be null. Only the sort comparators in this class
	 * call it.
	 */
	public static String removeAccent(String word){
		String texto=word.replaceAll("[\u2021\u0160\u02c6\u2030]","a");
		texto=texto.replaceAll("[\u017d\u2018\ufffd\ufffd]", "e");
		texto=texto.replaceAll("[\u2019\u2022\u201c\u201d]", "i");
		texto=texto.replaceAll("[\u2014\u0161\u02dc\u2122]", "o");
		texto=texto.replaceAll("[\u0153\u0178\ufffd\u017e]", "u");
		texto=texto.replaceAll("[\u00e7\u20ac\u00cb\u00e5]", "A");
		texto=texto.replaceAll("[\u0192\u00e8\u00e9\u00e6]", "E");
		texto=texto.replaceAll("[\u00ea\u00ec\u00ed\u00eb]", "I");
		texto=texto.replaceAll("[\u00ee\u2026\u00f1\u00ef]", "O");
		texto=texto.replaceAll("[\u00f2\u2020\u00f4\u00f3]", "U");
		return texto;     
		
	}
	
    /**
     * Sorts by name ignoring case after removeAccent, so names compare on their plain-vowel forms.
     * A null list is ignored.
     */
    public synchronized static void sortArrayListAlphabetic(ArrayList<Person> arrayPerson)
	{

		if(arrayPerson!=null){

			Collections.sort(arrayPerson, new Comparator<Person>(){
				@Override
				public int compare(Person p1, Person p2) {
					String nameP1=p1.getName();
					String nameP2=p2.getName();
					// A pair where either name is null compares as equal, so such entries keep
					// their place relative to that neighbour.
					if(nameP1 != null && nameP2 != null)
					{
						return removeAccent(nameP1).compareToIgnoreCase(removeAccent(nameP2));
					}
					else{return 0;} // only if a name is null
				}
			});
		}

	}
    
    /**
     * Moves every person with inMitmi set ahead of those without, and keeps input order within
     * each group because Collections.sort is stable; for example flags false, true, false, true
     * become true, true, false, false.
     */
    public synchronized static void sortArrayListOrderSection(ArrayList<Person> arrayPerson)
	{
		Collections.sort(arrayPerson, new Comparator<Person>(){
	        @Override
	        public int compare(Person p1, Person p2) {
	        	if(p1.isInMitmi() && p2.isInMitmi()){return 0;}
	        	else if (!p1.isInMitmi() && !p2.isInMitmi()) {return 0;}
	        	else if (!p1.isInMitmi() && p2.isInMitmi()) {return 1;}
	        	else if (p1.isInMitmi() && !p2.isInMitmi()) {return -1;}
	        	return 0;
	        }
	    });	
	}
    
    
	/**
	 * People with a null or empty lat go to the end; everyone else is ordered by distance from
	 * smallest to largest. For example distances 4.0, 1.5 with lat set, and one entry with an
	 * empty lat, give 1.5, 4.0, then the entry with no lat.
	 */
	public synchronized static void sortArrayListDistance(ArrayList<Person> arrayPerson)
	{
		Collections.sort(arrayPerson, new Comparator<Person>(){
	        @Override
	        public int compare(Person p1, Person p2) {
	        	
	        	// Only lat is checked; the distance field is not consulted for these entries.
	        	boolean noLat1 = p1.getLat() == null || "".equals(p1.getLat());
	        	boolean noLat2 = p2.getLat() == null || "".equals(p2.getLat());
	        	if(noLat1 || noLat2){
	        		// If both lack a lat they tie; otherwise the one without a lat sorts after the
	        		// other.
	        		return noLat1 == noLat2 ? 0 : (noLat1 ? 1 : -1);
	        	}
	        	else{
	        		if(p1.getDistance() == p2.getDistance()){return 0;}
		        	else if (p1.getDistance() < p2.getDistance()) {return -1;}
		        	else if (p1.getDistance() > p2.getDistance()) {return 1;}
		        	return 1;
	        	}
	        	
	        }
	    });	
	}
	
	/**
	 * Newest first: the largest double timestamp comes first, and ties keep their input order.
	 */
	public synchronized static void sortArrayListTimestamp(ArrayList<Person> arrayPerson)
	{
		Collections.sort(arrayPerson, new Comparator<Person>(){
	        @Override
	        public int compare(Person p1, Person p2) {
	        	if(p1.getTimestamp() == p2.getTimestamp()){return 0;}
	        	else if (p1.getTimestamp() > p2.getTimestamp()) {return -1;}
	        	else if (p1.getTimestamp() < p2.getTimestamp()) {return 1;}
	        	return 1;
	        }
	    });	
	}
	
	// de mayor a menor
	public synchronized static void sortArrayListCategory(ArrayList<Person> arrayActivity)
	{
		// Orders by activitySectionNumber from high to low; for example 2, 5, 0 becomes 5, 2, 0.
		// Equal section numbers keep their input order.
		Collections.sort(arrayActivity, new Comparator<Person>(){
	        @Override
	        public int compare(Person p1, Person p2) {
	        	if(p1.getActivitySectionNumber() == p2.getActivitySectionNumber()){return 0;}
	        	else if (p1.getActivitySectionNumber() > p2.getActivitySectionNumber()) {return -1;}
	        	else if (p1.getActivitySectionNumber() < p2.getActivitySectionNumber()) {return 1;}
	        	return 1;
	        }
	    });	
	}
	
	/**
	 * Sorts by activitySectionNumber from high to low, then alphabetically by accent-stripped name
	 * within each section.
	 */
	public synchronized static void sortArrayListCategoryFavourite(ArrayList<Person> arrayActivity)
	{
		Collections.sort(arrayActivity, new Comparator<Person>(){
	        @Override
	        public int compare(Person p1, Person p2) {
	        	// Ties on the section number use the same rule as sortArrayListAlphabetic,
	        	// including treating a null name as equal.
	        	if(p1.getActivitySectionNumber() == p2.getActivitySectionNumber()){
	        		String nameP1=p1.getName();
					String nameP2=p2.getName();
					if(nameP1 != null && nameP2 != null)
					{
						return removeAccent(nameP1).compareToIgnoreCase(removeAccent(nameP2));
					}
					else{return 0;} // only if a name is null
	        	}
	        	else if (p1.getActivitySectionNumber() > p2.getActivitySectionNumber()) {return -1;}
	        	else if (p1.getActivitySectionNumber() < p2.getActivitySectionNumber()) {return 1;}
	        	return 1;
	        }
	    });	
	}
	
	
	public String getUserID() {
		
		return userID;
	}
	
	public void setUserID(String userID) {

		this.userID = userID;
	}
	public String getName() {

		return name;
	}

	public void setName(String name) {

		this.name = name;
	}

	public String getPassword() {
	
		return password;
	}

	public void setPassword(String password) {

		this.password = password;
	}

	public String getEmail() {

		return email;
	}

	public void setEmail(String email) {

		this.email = email;
	}

	public String getPicture() {

		return picture;
	}

	public void setPicture(String picture) {

		this.picture = picture;
	}

	public String getPhone() {

		return phone;
	}

	public void setPhone(String phone) {
	
		this.phone = phone;
	}

	
	public String getStatus() {
	
		return status;
	}

	public void setStatus(String status) {
	
		this.status = status;
	}
	
	public double getStatusStamp() {
		
		return statusStamp;
	}

	public void setStatusStamp(double statusStamp) {
	
		this.statusStamp = statusStamp;
	}


	public String getAvailability() {

		return availability;
	}
	
	public void setAvailability(String availability) {

		this.availability = availability;
	}
	
	public String getPlace() {

		return place;
	}

	public void setPlace(String place) {

		this.place = place;
	}

	
	public String getLat() {

		return lat;
	}

	public void setLat(String lat) {
	
		this.lat = lat;
	}

	public String getLon() {

		return lon;
	}
	
	public void setLon(String lon) {
	
		this.lon = lon;
	}
	
	public String getAddress() {

		return address;
	}
	
	public void setAddress(String address) {

		this.address = address;
	}
	
	public double getDistance() {

		return distance;
	}

	public void setDistance(double distance) {
	
		this.distance = distance;
	}
	
	public double getTimestamp() {

		return timestamp;
	}

	public void setTimestamp(double timestamp) {
	
		this.timestamp = timestamp;
	}
	
	public String getFriends() {

		return friends;
	}

	public void setFriends(String friends) {
	
		this.friends = friends;
	}
	
	public double getSignUpDate() {

		return signUpDate;
	}

	public void setSignUpDate(double signUpDate) {
	
		this.signUpDate = signUpDate;
	}
	
	
	public String getCheckins() {

		return checkins;
	}

	public void setCheckins(String checkins) {
	
		this.checkins = checkins;
	}
	
	public String getNotes() {
	
		return notes;
	}
	
	public void setNotes(String notes) {
	
		this.notes = notes;
	}
	
	public String getPingpongs() {

		return pingpongs;
	}
	
	public void setPingpongs(String pingpongs) {
	
		this.pingpongs = pingpongs;
	}
	
	public double getLastLogin() {

		return lastLogin;
	}

	public void setLastLogin(double lastLogin) {
	
		this.lastLogin = lastLogin;
	}
	
	public String getActivities() {

		return activities;
	}
	
	public void setActivities(String activities) {
	
		this.activities = activities;
	}
	
	public int getNotification() {
	
		return notification;
	}

	public void setNotification(int notification) {
	 
		this.notification = notification;
	}
	
	public int getAlert() {
		
		return alert;
	}
	
	public void setAlert(int alert) {

		this.alert = alert;
	}
	
	public void setRelativeTime(String relativeTime) {

		this.relativeTime = relativeTime;
	}
	
	public String getRelativeTime() {

		return relativeTime;
	}
	
	public boolean isInvitedCreatedActivity() {

		return invitedCreatedActivity;
	}
	
	public void setInvitedCreatedActivity(boolean invitedCreatedActivity) {

		this.invitedCreatedActivity = invitedCreatedActivity;
	}
	public boolean isAssistsToActiviy() {

		return assistsToActiviy;
	}
	
	public void setAssistsToActiviy(boolean assistsToActiviy) {

		this.assistsToActiviy = assistsToActiviy;
	}
	public boolean isArrivedToActivity() {

		return arrivedToActivity;
	}
	
	public void setArrivedToActivity(boolean arrivedToActivity) {

		this.arrivedToActivity = arrivedToActivity;
	}
	public boolean isRsvpYes() {

		return rsvpYes;
	}
	
	public void setRsvpYes(boolean rsvpYes) {

		this.rsvpYes = rsvpYes;
	}
	
	public boolean isRsvpNo() {

		return rsvpNo;
	}
	
	public void setRsvpNo(boolean rsvpNo) {

		this.rsvpNo = rsvpNo;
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
	
	public boolean isInvitedToNote() {

		return invitedToNote;
	}
	
	public void setInvitedToNote(boolean invitedToNote) {

		this.invitedToNote = invitedToNote;
	}
	
	/**
	 * Returns the live list, not a copy, so changes made by callers appear in this Person.
	 */
	public ArrayList<Person> getFriendOfFriends() {

		return friendOfFriends;
	}
	
	public String getPictureFromSD() {

		return pictureFromSD;
	}
	
	public void setPictureFromSD(String pictureFromSD) {

		this.pictureFromSD = pictureFromSD;
	}
	
	public boolean isInMitmi() {

		return inMitmi;
	}
	
	public void setInMitmi(boolean inMitmi) {

		this.inMitmi = inMitmi;
	}
	
	
	public boolean isInvitedToFacebook() {

		return invitedToFacebook;
	}
	
	public void setInvitedToFacebook(boolean invitedToFacebook) {

		this.invitedToFacebook = invitedToFacebook;
	}
	
	public boolean isOtherInvited() {

		return isOtherInvited;
	}
	
	public void setOtherInvited(boolean isOtherInvited) {

		this.isOtherInvited = isOtherInvited;
	}
	
	public int getCommonFriends() {

		return commonFriends;
	}
	
	public void setCommonFriends(int commonFriends) {

		this.commonFriends = commonFriends;
	}
	
	public int getCommonInterests() {

		return commonInterests;
	}
	
	public void setCommonInterests(int commonInterests) {

		this.commonInterests = commonInterests;
	}
	
	
	public String getScreenName() {

		return screenName;
	}
	
	public void setScreenName(String screenName) {

		this.screenName = screenName;
	}
	
	
	public String getPictureBig() {
					
			return pictureBig;
		}

	public void setPictureBig(String pictureBig) {
			
		this.pictureBig = pictureBig;
	}
	
	public boolean isFriend() {

		return friend;
	}
	
	public void setFriend(boolean friend) {

		this.friend = friend;
	}
	
	public boolean isNearby() {

		return nearby;
	}
	
	public void setNearby(boolean nearby) {

		this.nearby = nearby;
	}
	
	public boolean isNearbyFriend() {

		return nearbyFriend;
	}
	
	public void setNearbyFriend(boolean nearbyFriend) {

		this.nearbyFriend = nearbyFriend;
	} 
	
	public int getListPosition() {

		return listPosition;
	}
	
	public void setListPosition(int listPosition) {

		this.listPosition = listPosition;
	}
	
	public boolean isSuggestion() {

		return suggestion;
	}
	
	public void setSuggestion(boolean suggestion) {

		this.suggestion = suggestion;
	}
	

	/**
	 * No file descriptors are written, so no special content flags are reported.
	 */
	@Override
	public int describeContents() {
		return 0;
	}


	/**
	 * Writes only name, picture, pictureBig, birthday, hometown, userID and status. The Parcel
	 * constructor reads them back in this exact order, so adding or reordering a field here needs
	 * the same change there.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(picture);
		dest.writeString(pictureBig);
		dest.writeDouble(birthday);
		dest.writeString(hometown);
		dest.writeString(userID);
		dest.writeString(status);
	}
	
	/**
	 * Android uses this static field to rebuild Person objects and arrays from a Parcel; it
	 * delegates to the Parcel constructor.
	 */
	public static final Parcelable.Creator<Person> CREATOR = new Parcelable.Creator<Person>() {
        public Person createFromParcel(Parcel in) {
            return new Person(in);
        }

        public Person[] newArray(int size) {
            return new Person[size];
        }
    };
	
	/**
	 * Reads the seven values in the order writeToParcel wrote them. The other fields keep their
	 * defaults, and friendOfFriends stays null.
	 */
	public Person(Parcel in) {
		name=in.readString();
		picture=in.readString();
		pictureBig=in.readString();
		birthday=in.readDouble();
		hometown=in.readString();
		userID=in.readString();
		status=in.readString();
    }

	public int getFriendsCount() {

		return friendsCount;
	}
	
	public void setFriendsCount(int friendsCount){
		
		this.friendsCount=friendsCount;
	}
	
	public boolean isRequest() {

		return request;
	}
	
	public void setRequest(boolean request) {

		this.request = request;
	}
	
	public String getFriendshipStatus() {

		return friendshipStatus;
	}
	
	public void setFriendshipStatus(String friendshipStatus) {

		this.friendshipStatus = friendshipStatus;
	}
	
	public boolean isFavourite() {

		return favourite;
	}
	
	public void setFavourite(boolean favourite) {

		this.favourite = favourite;
	}
	
	public String getIntPhone() {

		return intPhone;
	}
	
	public void setIntPhone(String intPhone) {

		this.intPhone = intPhone;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

}
