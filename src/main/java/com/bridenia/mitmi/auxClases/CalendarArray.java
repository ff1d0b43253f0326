/*
 * Plain holder for one calendar event entry: the calendar's ID and name, the event title, and
 * start and end values stored as doubles. It has no logic beyond getters and setters and, unlike
 * the other classes here, is not Serializable.
 */
package com.bridenia.mitmi.auxClases;

public class CalendarArray {

	private String calendarID;
	private String calendarName;
	private double dateStart;
	private double dateEnd;
	private String eventTitle;
	
	
	public String getCalendarID() {
		return calendarID;
	}
	public void setCalendarID(String calendarID) {
		this.calendarID = calendarID;
	}
	public String getCalendarName() {
		return calendarName;
	}
	public void setCalendarName(String calendarName) {
		this.calendarName = calendarName;
	}
	public double getDateStart() {
		return dateStart;
	}
	public void setDateStart(double dateStart) {
		this.dateStart = dateStart;
	}
	public double getDateEnd() {
		return dateEnd;
	}
	public void setDateEnd(double dateEnd) {
		this.dateEnd = dateEnd;
	}
	public String getEventTitle() {
		return eventTitle;
	}
	public void setEventTitle(String eventTitle) {
		this.eventTitle = eventTitle;
	}
	
	
}
