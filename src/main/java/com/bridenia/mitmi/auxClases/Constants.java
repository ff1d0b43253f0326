/*
 * Holds constants shared by implementing or referencing classes: a LOGGING flag fixed at false, an
 * int CLOSE_APP code, and string keys whose names tie them to menu and arc-menu entries. Interface
 * fields are implicitly public static final.
 */
package com.bridenia.mitmi.auxClases;

public interface Constants {

	public static final boolean LOGGING = false;
	
	public static final int CLOSE_APP = 755;
	public static final String KEY_MENU = "menuIntent";
	public static final String KEY_PLANS = "menuPlans";
	public static final String KEY_INTERESTS = "menuInterests";
	public static final String KEY_PROFILE = "menuProfile";
	public static final String KEY_FRIENDS = "menuFriends";
	public static final String KEY_CHECKIN = "arcMenuCheckin";
	public static final String KEY_PROPOSAL = "arcMenuProposal";
	public static final String KEY_PHOTO = "arcMenuPhoto";
	public static final String KEY_CHATS = "menuChats";
	public static final String KEY_CONFIG = "menuConfiguration";
	public static final String KEY_FEED = "menuFeed";

}
