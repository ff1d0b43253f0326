/*
 * Carries one feed entry and its author between screens, either by Java serialization or in an
 * Android Parcel. writeToParcel writes every field in a fixed order, and the private Parcel
 * constructor, called through CREATOR, reads them back in that same order, so the two lists must
 * change together. The static sort orders a feed list by section and then by start date.
 */
package com.bridenia.mitmi.auxClases;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * One item of a feed: a plan, a check-in or a photo, with the person who posted it.
 * Dates are seconds since the epoch, as the server sends them.
 */
public class Feed implements Serializable, Parcelable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String message;
	private String type;
	private String objectUrl;
	private String placeName;
	private String placeAddress;
	private String locationName;
	private String dateInterval;
	private String activitySection;
	private double placeLat;
	private double placeLon;
	private double startDate;
	private double endDate;
	private double timestamp;
	private int likesCount;
	private int commmentsCount;
	private int sectionNumber;
	private boolean like;
	private boolean cancelled;
	private Person actor;

	public Feed() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getObjectUrl() {
		return objectUrl;
	}

	public void setObjectUrl(String objectUrl) {
		this.objectUrl = objectUrl;
	}

	public String getPlaceName() {
		return placeName;
	}

	public void setPlaceName(String placeName) {
		this.placeName = placeName;
	}

	public String getPlaceAddress() {
		return placeAddress;
	}

	public void setPlaceAddress(String placeAddress) {
		this.placeAddress = placeAddress;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	public String getDateInterval() {
		return dateInterval;
	}

	public void setDateInterval(String dateInterval) {
		this.dateInterval = dateInterval;
	}

	public String getActivitySection() {
		return activitySection;
	}

	public void setActivitySection(String activitySection) {
		this.activitySection = activitySection;
	}

	public double getPlaceLat() {
		return placeLat;
	}

	public void setPlaceLat(double placeLat) {
		this.placeLat = placeLat;
	}

	public double getPlaceLon() {
		return placeLon;
	}

	public void setPlaceLon(double placeLon) {
		this.placeLon = placeLon;
	}

	public double getStartDate() {
		return startDate;
	}

	public void setStartDate(double startDate) {
		this.startDate = startDate;
	}

	public double getEndDate() {
		return endDate;
	}

	public void setEndDate(double endDate) {
		this.endDate = endDate;
	}

	public double getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(double timestamp) {
		this.timestamp = timestamp;
	}

	public int getLikesCount() {
		return likesCount;
	}

	public void setLikesCount(int likesCount) {
		this.likesCount = likesCount;
	}

	public int getCommmentsCount() {
		return commmentsCount;
	}

	public void setCommmentsCount(int commmentsCount) {
		this.commmentsCount = commmentsCount;
	}

	public int getSectionNumber() {
		return sectionNumber;
	}

	public void setSectionNumber(int sectionNumber) {
		this.sectionNumber = sectionNumber;
	}

	public boolean isLike() {
		return like;
	}

	public void setLike(boolean like) {
		this.like = like;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public Person getActor() {
		return actor;
	}

	public void setActor(Person actor) {
		this.actor = actor;
	}

	/** Sorts by section (now first, past last), then by start date, latest first. */
	public static synchronized void sortArrayListCategory(ArrayList<Feed> arrayFeed) {
		Collections.sort(arrayFeed, new Comparator<Feed>() {
			@Override
			public int compare(Feed f1, Feed f2) {
				if (f1.getSectionNumber() != f2.getSectionNumber()) {
					// A higher section number comes first, so between sections 0 and 2, the 2 goes
					// first.
					return f1.getSectionNumber() > f2.getSectionNumber() ? -1 : 1;
				}
				// Within a section the later start comes first, so 200 sorts before 100.
				// Double.compare gives 0 for equal starts, which keeps their order.
				return Double.compare(f2.getStartDate(), f1.getStartDate());
			}
		});
	}

	@Override
	public int describeContents() {
		// The parcel holds no file descriptors, so no content flags are set.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(message);
		dest.writeString(type);
		dest.writeString(objectUrl);
		dest.writeString(placeName);
		dest.writeString(placeAddress);
		dest.writeString(locationName);
		dest.writeString(dateInterval);
		dest.writeString(activitySection);
		dest.writeDouble(placeLat);
		dest.writeDouble(placeLon);
		dest.writeDouble(startDate);
		dest.writeDouble(endDate);
		dest.writeDouble(timestamp);
		dest.writeInt(likesCount);
		dest.writeInt(commmentsCount);
		dest.writeInt(sectionNumber);
		// Booleans travel as the ints 1 or 0 and come back true only for 1.
		dest.writeInt(like ? 1 : 0);
		dest.writeInt(cancelled ? 1 : 0);
		// Person must be Parcelable. A null actor is written as null and read back as null.
		dest.writeParcelable(actor, flags);
	}

	/**
	 * Android looks up this public static CREATOR field by name to rebuild Feed objects from a
	 * parcel.
	 */
	public static final Parcelable.Creator<Feed> CREATOR = new Parcelable.Creator<Feed>() {
		public Feed createFromParcel(Parcel in) {
			return new Feed(in);
		}

		public Feed[] newArray(int size) {
			return new Feed[size];
		}
	};

	private Feed(Parcel in) {
		id = in.readString();
		message = in.readString();
		type = in.readString();
		objectUrl = in.readString();
		placeName = in.readString();
		placeAddress = in.readString();
		locationName = in.readString();
		dateInterval = in.readString();
		activitySection = in.readString();
		placeLat = in.readDouble();
		placeLon = in.readDouble();
		startDate = in.readDouble();
		endDate = in.readDouble();
		timestamp = in.readDouble();
		likesCount = in.readInt();
		commmentsCount = in.readInt();
		sectionNumber = in.readInt();
		like = in.readInt() == 1;
		cancelled = in.readInt() == 1;
		// Person's class loader lets readParcelable find Person's own CREATOR.
		actor = in.readParcelable(Person.class.getClassLoader());
	}
}
