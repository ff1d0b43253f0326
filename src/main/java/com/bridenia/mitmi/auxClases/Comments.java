/*
 * Serializable record of one comment or message: its text, timestamp and id, the commenter's
 * details both as loose strings and as a Person, and picture fields. Static helpers sort a list by
 * timestamp in either direction and check whether a list holds a given id.
 */
package com.bridenia.mitmi.auxClases;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Comments implements Serializable{
	
	private static final long serialVersionUID = 1L;

	private String content;
	private long timestamp;
	private String commenter_id;
	private String commenter_picture;
	private String commenter_picture_big;
	private String commenter_name;
	/**
	 * commenter_id, commenter_name and commenter_picture are stored apart from this Person;
	 * setting one does not update the other.
	 */
	private Person commenter;
	private String id;
	private String uriInSD;
	private String picture;
	
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	 /**
	  * Sorts in place oldest first, smallest timestamp first; equal timestamps keep their input
	  * order because Collections.sort is stable.
	  */
	 public static synchronized void sortArrayListTimestamp(ArrayList<Comments> arrayComments)		{
	        Collections.sort(arrayComments, new Comparator<Comments>()  
	        {
	     	
				public int compare(Comments p1, Comments p2) 
				{
					 int ret = 0;
				      if (p1.getTimestamp() == p2.getTimestamp()) {
				    	  ret =  0;
				      }
				      else if (p1.getTimestamp() > p2.getTimestamp()) {
				    	  ret =  1;
				      }
				      else if (p1.getTimestamp() < p2.getTimestamp()) {
				    	  ret =  -1;	    	  
				      }
					
					return ret;
				}         
	        });       
	  }
	 
	 /**
	  * Same as sortArrayListTimestamp with the result flipped: timestamps 5 and 9 come out as 9,
	  * 5.
	  */
	 public static synchronized void sortArrayListTimestampReverse(ArrayList<Comments> arrayComments)		{
	        Collections.sort(arrayComments, new Comparator<Comments>()  
	        {
	     	
				public int compare(Comments p1, Comments p2) 
				{
					 int ret = 0;
				      if (p1.getTimestamp() == p2.getTimestamp()) {
				    	  ret =  0;
				      }
				      else if (p1.getTimestamp() < p2.getTimestamp()) {
				    	  ret =  1;
				      }
				      else if (p1.getTimestamp() > p2.getTimestamp()) {
				    	  ret =  -1;	    	  
				      }
					
					return ret;
				}         
	        });       
	  }

	public String getCommenter_picture() {
		return commenter_picture;
	}
	public void setCommenter_picture(String commenter_picture) {
		this.commenter_picture = commenter_picture;
	}
	public String getCommenter_id() {
		return commenter_id;
	}
	public void setCommenter_id(String commenter_id) {
		this.commenter_id = commenter_id;
	}
	public String getCommenter_name() {
		return commenter_name;
	}
	public void setCommenter_name(String commenter_name) {
		this.commenter_name = commenter_name;
	}
	/**
	 * Returns true as soon as one comment's id equals the given id. A null list or null id gives
	 * false, and comments with no id are skipped rather than compared.
	 */
	public static synchronized boolean findComment(ArrayList<Comments> arrayComments,String id) {
        if (arrayComments == null || id ==null) return false; 
        for (Comments comentario : arrayComments) {
        	if (comentario.getId()!=null) {
        		if (comentario.getId().equals(id)) {
        			return true;
        		}
        	}
        }
        return false;
    }
	public String getPicture() {
		return picture;
	}
	public void setPicture(String picture) {
		this.picture = picture;
	}
	public String getUriInSD() {
		return uriInSD;
	}
	public void setUriInSD(String uriInSD) {
		this.uriInSD = uriInSD;
	}
	/**
	 * Reads commenter_picture_big despite the shorter name; getPicture returns a different field.
	 */
	public String getPictureBig() {
		return commenter_picture_big;
	}
	public void setPictureBig(String commenter_picture_big) {
		this.commenter_picture_big = commenter_picture_big;
	}
	public Person getCommenter() {
		return commenter;
	}
	public void setCommenter(Person commenter) {
		this.commenter = commenter;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	

	

}
