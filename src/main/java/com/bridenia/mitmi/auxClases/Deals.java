/*
 * A plain Serializable holder for one deal. It keeps text fields, prices as the strings given,
 * limits on group size, and two arrays of dates and hours that are set whole or slot by slot.
 * Nothing is validated or derived here.
 */
package com.bridenia.mitmi.auxClases;

import java.io.Serializable;

public class Deals implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Discount and prices are strings, so any arithmetic on them is left to the caller.
	 */
	private String id, name, description, imageURL, discount, originalPrice, finalPrice, source;
	private boolean forGroups;
	private int minPersons, maxPersons;
	/**
	 * getDate and getHour return these arrays themselves, so writes through them change the deal.
	 */
	private String[] date, hour;

	public Deals() {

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

	public String getImageURL() {
		return imageURL;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}

	public String getDiscount() {
		return discount;
	}

	public void setDiscount(String discount) {
		this.discount = discount;
	}

	public String getOriginalPrice() {
		return originalPrice;
	}

	public void setOriginalPrice(String originalPrice) {
		this.originalPrice = originalPrice;
	}

	public String getFinalPrice() {
		return finalPrice;
	}

	public void setFinalPrice(String finalPrice) {
		this.finalPrice = finalPrice;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public boolean isForGroups() {
		return forGroups;
	}

	public void setForGroups(boolean forGroups) {
		this.forGroups = forGroups;
	}

	public int getMinPersons() {
		return minPersons;
	}

	public void setMinPersons(int minPersons) {
		this.minPersons = minPersons;
	}

	public int getMaxPersons() {
		return maxPersons;
	}

	public void setMaxPersons(int maxPersons) {
		this.maxPersons = maxPersons;
	}

	public String[] getDate() {
		return date;
	}

	public void setDate(String[] date) {
		this.date = date;
	}

	/**
	 * date must already be set with room for position, else a NullPointerException or
	 * ArrayIndexOutOfBoundsException is thrown.
	 */
	public void setDate(int position, String date) {
		this.date[position] = date;
	}

	public String[] getHour() {
		return hour;
	}

	public void setHour(String[] hour) {
		this.hour = hour;
	}

	/**
	 * Same precondition as for dates: hour must already be set and hold position.
	 */
	public void setHour(int position, String hour) {
		this.hour[position] = hour;
	}
}
