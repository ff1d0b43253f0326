/*
 * Serializable record of one conversation: its ID, a timestamp, a new flag, the other Person, and
 * the messages held as Comments objects. sortArrayListNew moves new chats ahead of the others.
 */
package com.bridenia.mitmi.auxClases;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Chats implements Serializable{
	
	private static final long serialVersionUID = 1L;

	private ArrayList<Comments> arrayMessages = new ArrayList<Comments>();
	private Person recipient;
	private long timestamp;
	private String chatID;
	private boolean isNew;
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public String getChatID() {
		return chatID;
	}
	public void setChatID(String chatID) {
		this.chatID = chatID;
	}
	public ArrayList<Comments> getArrayMessages() {
		return arrayMessages;
	}
	public void setArrayMessages(ArrayList<Comments> arrayMessages) {
		this.arrayMessages = arrayMessages;
	}
	public Person getRecipient() {
		return recipient;
	}
	public void setRecipient(Person recipient) {
		this.recipient = recipient;
	}
	public boolean isNew() {
		return isNew;
	}
	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}
	
	/**
	 * Sorts in place by the new flag only: new chats come before ones that are not new. Two chats
	 * with the same flag compare equal, and Collections.sort is stable, so any order the list
	 * already had within each group survives.
	 */
	public static synchronized void sortArrayListNew(ArrayList<Chats> arrayChats)	{
		Collections.sort(arrayChats, new Comparator<Chats>()  {
			@Override
			public int compare(Chats p1, Chats p2) {
				 int ret = 0;
			        if ((p1.isNew() && p2.isNew()) || (!p1.isNew() && !p2.isNew())) {
			        	ret =  0;
			        }
			        else if (!p1.isNew() && p2.isNew()) {
			            ret =  1;
			        }
			        else if (p1.isNew() && !p2.isNew()) {
			            ret =  -1;
			        }
				 return ret;
			}         
		});       
	}

}
