/*
 * Serializable note sent by a Person to receivers, optionally tied to a place with coordinates,
 * address, phone, category and icon. The constructor fills the three receiver lists and the sender
 * so they start non-null. Static helpers sort a list newest first and look up a note by ID.
 */
package com.bridenia.mitmi.auxClases;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Notes implements Serializable{

	private static final long serialVersionUID = 1L;
	
	private String content;
	/**
	 * receiversID has no setter, so its list is the one created in the constructor, and callers
	 * fill it through getReceiversID.
	 */
	private ArrayList<String> receiversID;
	private String noteID;
	private long noteTimestamp;
	private Person sender;
	private String placeName;
	private String placeID;
	private double placeLon;
	private double placeLat;
	private String picture;
	/**
	 * receiversNotMitmi and receiversNotMitmiNotAgenda are separate receiver lists beside
	 * receiversID; the class does not relate or merge them.
	 */
	private ArrayList<String> receiversNotMitmi;
	private ArrayList<String> receiversNotMitmiNotAgenda;
	private boolean inviteAll;
	private String placeAddress;
	private String placePhone;
	private String placeCategory;
	private String placeIcon;
	private String source;
	
	public String getPlaceAddress() {
		return placeAddress;
	}
	public void setPlaceAddress(String placeAddress) {
		this.placeAddress = placeAddress;
	}
	public String getPlaceIcon() {
		return placeIcon;
	}
	public void setPlaceIcon(String placeIcon) {
		this.placeIcon = placeIcon;
	}
	public String getPlaceCategory() {
		return placeCategory;
	}
	public void setPlaceCategory(String placeCategory) {
		this.placeCategory = placeCategory;
	}
	public String getPlacePhone() {
		return placePhone;
	}
	public void setPlacePhone(String placePhone) {
		this.placePhone = placePhone;
	}
	/**
	 * Starts every receiver list empty and the sender as a fresh Person, so callers can add to
	 * them without null checks. setSender and the list setters can later replace them, including
	 * with null.
	 */
	public Notes() {
		super();
		this.setReceiversNotMitmiNotAgenda(new ArrayList<String>());
		this.setReceiversNotMitmi(new ArrayList<String>());
		this.receiversID = new ArrayList<String>();
		this.sender = new Person();
	}
	
	
	 /**
	  * Sorts in place newest first: a larger noteTimestamp returns -1 and goes ahead, so 300, 100,
	  * 200 becomes 300, 200, 100. The else branch covers the smaller case.
	  */
	 public static synchronized void sortArrayListTimestamp(ArrayList<Notes> arrayNotes)		{
		 Collections.sort(arrayNotes, new Comparator<Notes>()  
		    {
		 	
				public int compare(Notes p1, Notes p2) 
				{
					 int ret = 0;
				      if (p1.getNoteTimestamp() == p2.getNoteTimestamp()) {
				    	  ret =  0;
				      }
				      else if (p1.getNoteTimestamp() > p2.getNoteTimestamp()) {
				    	  ret =  -1;
				      }
				      else {
				    	  ret = 1;
				      }
					
					return ret;
				}         
		    });       
	  }
	
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	
	public String getPicture() {
		return picture;
	}
	public void setPicture(String picture) {
		this.picture = picture;
	}
	public ArrayList<String> getReceiversID() {
		return receiversID;
	}

	public String getPlaceID() {
		return placeID;
	}
	public void setPlaceID(String placeID) {
		this.placeID = placeID;
	}
	public boolean isInviteAll() {
		return inviteAll;
	}
	public void setInviteAll(boolean inviteAll) {
		this.inviteAll = inviteAll;
	}
	public String getNoteID() {
		return noteID;
	}
	public void setNoteID(String id) {
		this.noteID = id;
	}
	public long getNoteTimestamp() {
		return noteTimestamp;
	}
	public void setNoteTimestamp(long timestamp) {
		this.noteTimestamp = timestamp;
	}
	public Person getSender() {
		return sender;
	}
	public void setSender(Person sender) {
		this.sender = sender;
	}
	public String getPlaceName() {
		return placeName;
	}
	public void setPlaceName(String placeName) {
		this.placeName = placeName;
	}
	public double getPlaceLon() {
		return placeLon;
	}
	public void setPlaceLon(double placeLon) {
		this.placeLon = placeLon;
	}
	public double getPlaceLat() {
		return placeLat;
	}
	public void setPlaceLat(double placeLat) {
		this.placeLat = placeLat;
	}
	
	 /**
	  * Linear scan that returns the first note whose noteID equals id, or null when none matches
	  * or the list is empty. It calls getNoteID().equals on each note it reaches, so the list must
	  * be non-null and every note scanned needs a non-null noteID.
	  */
	 public static synchronized Notes findNoteByid(ArrayList<Notes> arrayNotes,String id) {   
	        for (Notes actNotes1 : arrayNotes) {
	        	if (actNotes1.getNoteID().equals(id)) {
	        		return actNotes1;
	        	}
	        }
	        return null;
	  }
	public ArrayList<String> getReceiversNotMitmi() {
		return receiversNotMitmi;
	}
	public void setReceiversNotMitmi(ArrayList<String> receiversNotMitmi) {
		this.receiversNotMitmi = receiversNotMitmi;
	}
	public ArrayList<String> getReceiversNotMitmiNotAgenda() {
		return receiversNotMitmiNotAgenda;
	}
	public void setReceiversNotMitmiNotAgenda(
			ArrayList<String> receiversNotMitmiNotAgenda) {
		this.receiversNotMitmiNotAgenda = receiversNotMitmiNotAgenda;
	}
	public String getSource() {
		return source;
	}
	public void setSource(String source) {
		this.source = source;
	}
	

}
