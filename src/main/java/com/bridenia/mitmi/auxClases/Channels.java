/*
 * Holds one channel's fields as set by its callers, plus flags for list state, and offers a sort
 * that groups channels into the three sections a list shows. Being Serializable, it travels whole
 * between screens. Java serialization copies every field, so any field added must itself be
 * Serializable.
 */
package com.bridenia.mitmi.auxClases;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A channel (mitpoint) or an interest as the server lists it. Screens pass it whole in the
 * "interest" extra, so it is Serializable only.
 */
public class Channels implements Serializable {

	private static final long serialVersionUID = 1L;
	private String id;
	private String name;
	private String description;
	private String picture;
	private String icon;
	private String creatorID;
	private String category;
	/** FACEBOOK, CREATE, COMPANY or INTERESES; null for a plain channel. */
	private String type;
	private int subscribersCount;
	private boolean promoted;
	private boolean subscribed;
	private boolean checked;
	private boolean common;
	/** 0 subscribed, 1 promoted, 2 the rest. */
	private int sectionID;
	private String channelSectionName;

	/** Sorts by section (subscribed, then promoted, then the rest); the server's order stays within a section. */
	public synchronized static void sortArrayListCategory(ArrayList<Channels> arrayChannels) {
		Collections.sort(arrayChannels, new Comparator<Channels>() {
			@Override
			public int compare(Channels c1, Channels c2) {
				// With sections from 0 to 2 the difference cannot overflow. Sections 2, 0, 1 come
				// out as 0, 1, 2.
				return c1.getSectionID() - c2.getSectionID();
			}
		});
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getCreatorID() {
		return creatorID;
	}

	public void setCreatorID(String creatorID) {
		this.creatorID = creatorID;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getSubscribersCount() {
		return subscribersCount;
	}

	public void setSubscribersCount(int subscribersCount) {
		this.subscribersCount = subscribersCount;
	}

	public boolean isPromoted() {
		return promoted;
	}

	public void setPromoted(boolean promoted) {
		this.promoted = promoted;
	}

	public boolean isSubscribed() {
		return subscribed;
	}

	public void setSubscribed(boolean subscribed) {
		this.subscribed = subscribed;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public boolean isCommon() {
		return common;
	}

	public void setCommon(boolean common) {
		this.common = common;
	}

	public int getSectionID() {
		return sectionID;
	}

	public void setSectionID(int sectionID) {
		this.sectionID = sectionID;
	}

	public String getChannelSectionName() {
		return channelSectionName;
	}

	public void setChannelSectionName(String channelSectionName) {
		this.channelSectionName = channelSectionName;
	}
}
