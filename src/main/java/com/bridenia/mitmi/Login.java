/*
 * Runs the sign-in screen and turns the server's JSON user records into Person objects. The Enter
 * button is enabled only while the email contains "@" and "." and the password is non-empty. A tap
 * posts dialogoProgreso, which shows a spinner and hands off to getInfoAndCreateArray. That
 * runnable's worker thread sends the credentials, stores the returned id in the default
 * SharedPreferences, loads the user's info through fillUser and opens Tabs; any failure posts
 * dialogoAlerta instead. The three static fill methods share the static mUserMe and
 * caller-supplied lists and lock Login.class. onPause saves mFriend and mUserMe to preferences,
 * and onResume reloads mFriend.
 */
package com.bridenia.mitmi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bridenia.mitmi.auxClases.Person;
import com.bridenia.mitmi.auxClases.SerializeObjects;
import com.bridenia.mitmi.c2dm.C2DMessaging;
import com.bridenia.mitmi.c2dm.Prefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements TextWatcher so that one listener instance serves both input fields and re-checks the
 * Enter button after either one changes.
 */
public class Login extends Activity implements TextWatcher {

    private EditText editUsername;
    private EditText editPassword;
    private Button buttonEnter;
    private TextView forgotPassword;
    private ProgressDialog progressDialog;
    /**
     * The signed-in user, shared app-wide through a static field; onResume and fillUser each
     * replace it with a fresh Person, so readers must not keep an old reference.
     */
    public static Person mUserMe;
    /**
     * Friend list built during login and saved between pauses; it is null after onPause has saved
     * it, until onResume reloads it.
     */
    private ArrayList<Person> mFriend;
    /**
     * Both handlers are created in onResume on the main thread, so anything posted to them runs on
     * the UI thread.
     */
    private Handler mHandler;
    private Handler mHandler2;
    /**
     * Debounce flag for the Enter button: cleared when a tap is accepted and set again by a helper
     * thread two seconds later.
     */
    private boolean enableLoginButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        // Starts true so that the first tap after launch is accepted.
        enableLoginButton = true;
    }


    /**
     * Parses the signed-in user's info JSON into a new mUserMe and each entry of its "friends"
     * array into a friend Person. Each friend goes into mUserMe's friend list and also into
     * friendArray when that is non-null. Every top-level field has a default ("" or 0) that is
     * stored when its key is absent. Any parse error is printed and ends parsing early, leaving
     * mUserMe only partly filled.
     */
    public static synchronized void fillUser(String dataFromUser, ArrayList<Person> friendArray, Context context) {
        String userID = "";
        String name = "";
        String email = "";
        String phone = "";
        String picture = "";
        String pictureBig = "";
        String lat = "";
        String lon = "";
        String address = "";
        String countryCode = "";
        String intPhone = "";
        String country = "";
        double timestamp = 0;
        String status = "";
        String availability = "";
        double lastLogin = 0;
        double signUpDate = 0;
        double statusTimestamp = 0;
        String placeName = "";
        String hometown = "";
        double birthday = 0;
        int viewsCount = 0;
        int interestsCount = 0;
        try {
            JSONObject objectUser = new JSONObject(dataFromUser);
            // mUserMe is replaced before any field is read, so even a failed parse leaves a new,
            // partly filled Person in the static field.
            mUserMe = new Person();
            if (objectUser.has("id"))
                userID = objectUser.getString("id");
            mUserMe.setUserID(userID);
            if (objectUser.has("name"))
                name = objectUser.getString("name");
            mUserMe.setName(name);
            if (objectUser.has("email"))
                email = objectUser.getString("email");
            mUserMe.setEmail(email);
            if (objectUser.has("picture"))
                picture = objectUser.getString("picture");
            // A non-empty value from getPictureFromSD takes the place of the server's picture URL.
            if (mUserMe.getPictureFromSD()!=null && !mUserMe.getPictureFromSD().equals(""))
                picture = mUserMe.getPictureFromSD();
            mUserMe.setPicture(picture);
            if (objectUser.has("pictureBig"))
                pictureBig = objectUser.getString("pictureBig");
            mUserMe.setPictureBig(pictureBig);
            if (objectUser.has("phone"))
                phone = objectUser.getString("phone");
            mUserMe.setPhone(phone);
            if (objectUser.has("intPhone"))
                intPhone = objectUser.getString("intPhone");
            mUserMe.setIntPhone(intPhone);
            if (objectUser.has("countryCode"))
                countryCode = objectUser.getString("countryCode");
            // The plus sign is added even when the key is missing: "34" becomes "+34", and an
            // absent code becomes just "+".
            mUserMe.setCountryCode("+" + countryCode);
            if (objectUser.has("country"))
                country = objectUser.getString("country");
            mUserMe.setCountry(country);
            if(objectUser.has("hometown"))
            	hometown = objectUser.getString("hometown");
            mUserMe.setHometown(hometown);
            if(objectUser.has("birthday"))
            	birthday = objectUser.getDouble("birthday");
            mUserMe.setBirthday(birthday);
            if(objectUser.has("viewsCount"))
            	viewsCount = objectUser.getInt("viewsCount");
            mUserMe.setViewsCount(viewsCount);
            if(objectUser.has("interestsCount"))
            	interestsCount = objectUser.getInt("interestsCount");
            mUserMe.setInterestsCount(interestsCount);
            // The setters for location and status fields are called only when those sub-objects
            // exist, so they otherwise keep the Person's own defaults.
            if (objectUser.has("location")) {
                JSONObject objectLocation = objectUser.getJSONObject("location");
                if (objectLocation.has("lat")) {
                    lat = objectLocation.getString("lat");
                    if (lat == null)
                        lat = "";
                }
                mUserMe.setLat(lat);
                if (objectLocation.has("lon")) {
                    lon = objectLocation.getString("lon");
                    if (lon == null)
                        lon = "";
                }
                mUserMe.setLon(lon);
                if (objectLocation.has("address"))
                    address = objectLocation.getString("address");
                mUserMe.setAddress(address);
                if (objectLocation.has("timestamp"))
                    timestamp = Double.parseDouble(objectLocation.getString("timestamp"));
                mUserMe.setTimestamp(timestamp);
                if(objectLocation.has("name"))
                	placeName = objectLocation.getString("name");
                // A JSON null read through getString arrives as the text "null", which is turned
                // into an empty place name here.
                if (placeName != null && placeName.equals("null"))
                	placeName = "";
                mUserMe.setPlace(placeName);
            }
            if (objectUser.has("status")) {
                JSONObject objectStatus = objectUser.getJSONObject("status");
                if (objectStatus.has("availability"))
                    availability = objectStatus.getString("availability");
                mUserMe.setAvailability(availability);
                if (objectStatus.has("content"))
                    status = objectStatus.getString("content");
                mUserMe.setStatus(status);
                if (objectStatus.has("timestamp"))
                    statusTimestamp = Double.parseDouble(objectStatus.getString("timestamp"));
                mUserMe.setStatusStamp(statusTimestamp);
            }
            // lastLogin and signUpDate are parsed as doubles from their string form, with the same
            // abort-on-bad-number behaviour as the timestamps.
            if (objectUser.has("lastLogin"))
                lastLogin = Double.parseDouble(objectUser.getString("lastLogin"));
            mUserMe.setLastLogin(lastLogin);
            if (objectUser.has("signUpDate"))
                signUpDate = Double.parseDouble(objectUser.getString("signUpDate"));
            mUserMe.setSignUpDate(signUpDate);
            // There is no has() check here, so a response without "friends" throws, the catch is
            // reached, and the friend count below is never set.
            JSONArray arrayFriends = objectUser.getJSONArray("friends");
            for (int k = 0; k < arrayFriends.length(); k++) {
                // The locals are reset on each pass so that a friend missing a key gets the
                // default instead of the previous friend's value.
                userID = "";
                name = "";
                email = "";
                phone = "";
                picture = "";
                pictureBig = "";
                lat = "";
                lon = "";
                address = "";
                timestamp = 0;
                status = "";
                availability = "";
                lastLogin = 0;
                signUpDate = 0;
                statusTimestamp = 0;
                placeName = "";
                birthday = 0;
                hometown = "";
                viewsCount = 0;
                interestsCount = 0;
                JSONObject objectFriend = arrayFriends.getJSONObject(k);
                Person friend = new Person();
                if (objectFriend.has("id"))
                    userID = objectFriend.getString("id");
                friend.setUserID(userID);
                if (objectFriend.has("name"))
                    name = objectFriend.getString("name");
                friend.setName(name);
                // The favourite flag decides the section: favourites get section 5 with the
                // favourite label, others get section 4 with the friends label.
                if (objectFriend.has("favourite"))
                	friend.setFavourite(objectFriend.getBoolean("favourite"));
                if (friend.isFavourite()) {
                	friend.setActivitySection(context.getString(R.string.textFavourite));
                	friend.setActivitySectionNumber(5);
                }
                else {
                	friend.setActivitySection(context.getString(R.string.textActivityWhoMitmiFriends));
                	friend.setActivitySectionNumber(4);
                }
                if (objectFriend.has("email"))
                    email = objectFriend.getString("email");
                friend.setEmail(email);
                if (objectFriend.has("picture"))
                    picture = objectFriend.getString("picture");
                friend.setPicture(picture);
                if (objectFriend.has("pictureBig"))
                    pictureBig = objectFriend.getString("pictureBig");
                friend.setPictureBig(pictureBig);
                if (objectFriend.has("phone"))
                    phone = objectFriend.getString("phone");
                friend.setPhone(phone);
                if(objectFriend.has("hometown"))
                	hometown = objectFriend.getString("hometown");
                friend.setHometown(hometown);
                if(objectFriend.has("birthday"))
                	birthday = objectFriend.getDouble("birthday");
                friend.setBirthday(birthday);
                if(objectFriend.has("viewsCount"))
                	viewsCount = objectFriend.getInt("viewsCount");
                friend.setViewsCount(viewsCount);
                if(objectFriend.has("interestsCount"))
                	interestsCount = objectFriend.getInt("interestsCount");
                friend.setInterestsCount(interestsCount);
                if (objectFriend.has("location")) {
                    JSONObject objectLocation = objectFriend.getJSONObject("location");
                    if (objectLocation.has("lat")) {
                        lat = objectLocation.getString("lat");
                        if (lat == null)
                            lat = "";
                    }
                    friend.setLat(lat);
                    if (objectLocation.has("lon")) {
                        lon = objectLocation.getString("lon");
                        if (lon == null)
                            lon = "";
                    }
                    friend.setLon(lon);
                    if (objectLocation.has("address"))
                        address = objectLocation.getString("address");
                    friend.setAddress(address);
                    if (objectLocation.has("timestamp"))
                        timestamp = Double.parseDouble(objectLocation.getString("timestamp"));
                    friend.setTimestamp(timestamp);
                    if(objectLocation.has("name"))
                    	placeName = objectLocation.getString("name");
                    friend.setPlace(placeName);
                }
                if (objectFriend.has("status")) {
                    JSONObject objectStatus = objectFriend.getJSONObject("status");
                    if (objectStatus.has("availability"))
                        availability = objectStatus.getString("availability");
                    friend.setAvailability(availability);
                    if (objectStatus.has("content"))
                        status = objectStatus.getString("content");
                    friend.setStatus(status);
                    if (objectStatus.has("timestamp"))
                        statusTimestamp = Double.parseDouble(objectStatus.getString("timestamp"));
                    friend.setStatusStamp(statusTimestamp);
                }
                if (objectFriend.has("lastLogin"))
                    lastLogin = Double.parseDouble(objectFriend.getString("lastLogin"));
                friend.setLastLogin(lastLogin);
                if (objectFriend.has("signUpDate"))
                    signUpDate = Double.parseDouble(objectFriend.getString("signUpDate"));
                friend.setSignUpDate(signUpDate);
                // Every entry parsed here is marked as a direct friend, with no nearby flag and
                // list position 0.
                friend.setNearbyFriend(false);
                friend.setListPosition(0);
                friend.setFriend(true);

                // The static synchronized method already holds the Login.class monitor, so this
                // block re-enters it; it keeps the two list additions together under the same lock
                // that fillInfoOfFriend and fillFriends use.
                synchronized (Login.class) {
                    mUserMe.getFriendOfFriends().add(friend);
                    if (friendArray != null)
                        friendArray.add(friend);
                }
            }
            // The count is the size of mUserMe's friend list after the loop, e.g. three array
            // entries give 3.
            mUserMe.setFriendsCount(mUserMe.getFriendOfFriends().size());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Parses one friend's info JSON into the given Person, or into a new one when friend is null,
     * and rebuilds that Person's own friend list from "friends". The result then goes into
     * friendArray, which must be non-null, taking the place of any entry with the same id. Fields
     * without a key are overwritten with "" or 0. Favourite, location and status keep their
     * previous values when their keys are absent.
     */
    public static synchronized void fillInfoOfFriend(String dataFromUser, Person friend, ArrayList<Person> friendArray) {
        String userID = "";
        String name = "";
        String email = "";
        String phone = "";
        String picture = "";
        String pictureBig = "";
        String lat = "";
        String lon = "";
        String address = "";
        double timestamp = 0;
        String status = "";
        String availability = "";
        double lastLogin = 0;
        double signUpDate = 0;
        double statusTimestamp = 0;
        String placeName = "";
        try {
            JSONObject objectUser = new JSONObject(dataFromUser);
            if (friend == null)
                friend = new Person();
            if (objectUser.has("id"))
                userID = objectUser.getString("id");
            friend.setUserID(userID);

            // The favourite flag is set only when present, so a reused Person keeps its old flag,
            // and the section number 5 or 4 follows whatever that flag is.
            if (objectUser.has("favourite")) {
                friend.setFavourite(objectUser.getBoolean("favourite"));
            }
            if(friend.isFavourite()) {
            	friend.setActivitySectionNumber(5);
            }
            else {
            	friend.setActivitySectionNumber(4);
            }
            
            if (objectUser.has("name"))
                name = objectUser.getString("name");
            friend.setName(name);
            if (objectUser.has("email"))
                email = objectUser.getString("email");
            friend.setEmail(email);
            if (objectUser.has("picture"))
                picture = objectUser.getString("picture");
            // A non-empty value from getPictureFromSD wins over the server picture, as in
            // fillUser.
            if (friend.getPictureFromSD()!=null && !friend.getPictureFromSD().equals("")) {
            	picture = friend.getPictureFromSD();
            }
            if (objectUser.has("pictureBig"))
                pictureBig = objectUser.getString("pictureBig");
            
            friend.setPictureBig(pictureBig);
            friend.setPicture(picture);
            
            if (objectUser.has("phone"))
                phone = objectUser.getString("phone");
            friend.setPhone(phone);

            if (objectUser.has("location")) {
                JSONObject objectLocation = objectUser.getJSONObject("location");
                if (objectLocation.has("lat")) {
                    lat = objectLocation.getString("lat");
                    if (lat == null)
                        lat = "";
                }
                friend.setLat(lat);
                if (objectLocation.has("lon")) {
                    lon = objectLocation.getString("lon");
                    if (lon == null)
                        lon = "";
                }
                friend.setLon(lon);
                if (objectLocation.has("address"))
                    address = objectLocation.getString("address");
                friend.setAddress(address);
                if (objectLocation.has("timestamp"))
                    timestamp = Double.parseDouble(objectLocation.getString("timestamp"));
                friend.setTimestamp(timestamp);
                if(objectLocation.has("name"))
                	placeName = objectLocation.getString("name");
                // The text "null" produced from a JSON null becomes an empty place name.
                if (placeName != null && placeName.equals("null"))
                	placeName = "";
                friend.setPlace(placeName);
            }
            if (objectUser.has("status")) {
                JSONObject objectStatus = objectUser.getJSONObject("status");
                if (objectStatus.has("availability"))
                    availability = objectStatus.getString("availability");
                friend.setAvailability(availability);
                if (objectStatus.has("content"))
                    status = objectStatus.getString("content");
                friend.setStatus(status);
                if (objectStatus.has("timestamp"))
                    statusTimestamp = Double.parseDouble(objectStatus.getString("timestamp"));
                friend.setStatusStamp(statusTimestamp);
            }
            if (objectUser.has("lastLogin"))
                lastLogin = Double.parseDouble(objectUser.getString("lastLogin"));
            friend.setLastLogin(lastLogin);
            if (objectUser.has("signUpDate"))
                signUpDate = Double.parseDouble(objectUser.getString("signUpDate"));
            friend.setSignUpDate(signUpDate);
            // If "friends" is missing the call throws, so the friend list is left as it was and
            // friendArray is not updated.
            JSONArray arrayFriends = objectUser.getJSONArray("friends");
            // The list is cleared before refilling, so repeated refreshes replace the nested
            // friends instead of piling up duplicates.
            friend.getFriendOfFriends().clear();
            for (int k = 0; k < arrayFriends.length(); k++) {
                userID = "";
                name = "";
                email = "";
                phone = "";
                picture = "";
                pictureBig = "";
                lat = "";
                lon = "";
                address = "";
                timestamp = 0;
                status = "";
                availability = "";
                lastLogin = 0;
                signUpDate = 0;
                statusTimestamp = 0;
                placeName = "";
                // The nested entries get the same field defaults and favourite-based section
                // numbers as the outer record, but no picture substitution.
                JSONObject objectFriend = arrayFriends.getJSONObject(k);
                Person friendOfFriend = new Person();
                if (objectFriend.has("id"))
                    userID = objectFriend.getString("id");
                friendOfFriend.setUserID(userID);
                if (objectFriend.has("name"))
                    name = objectFriend.getString("name");
                friendOfFriend.setName(name);
                if (objectFriend.has("favourite")) {
                    friendOfFriend.setFavourite(objectFriend.getBoolean("favourite"));
                }
                if(friendOfFriend.isFavourite()) {
                	friendOfFriend.setActivitySectionNumber(5);
                }
                else {
                	friendOfFriend.setActivitySectionNumber(4);
                }
                
                if (objectFriend.has("email"))
                    email = objectFriend.getString("email");
                friendOfFriend.setEmail(email);
                if (objectFriend.has("picture"))
                    picture = objectFriend.getString("picture");
                friendOfFriend.setPicture(picture);
                if (objectFriend.has("pictureBig"))
                    pictureBig = objectFriend.getString("pictureBig");
                friendOfFriend.setPictureBig(pictureBig);
                if (objectFriend.has("phone"))
                    phone = objectFriend.getString("phone");
                friendOfFriend.setPhone(phone);

                if (objectFriend.has("location")) {
                    JSONObject objectLocation = objectFriend.getJSONObject("location");
                    if (objectLocation.has("lat")) {
                        lat = objectLocation.getString("lat");
                        if (lat == null)
                            lat = "";
                    }
                    friendOfFriend.setLat(lat);
                    if (objectLocation.has("lon")) {
                        lon = objectLocation.getString("lon");
                        if (lon == null)
                            lon = "";
                    }
                    friendOfFriend.setLon(lon);
                    if (objectLocation.has("address"))
                        address = objectLocation.getString("address");
                    friendOfFriend.setAddress(address);
                    if (objectLocation.has("timestamp"))
                        timestamp = Double.parseDouble(objectLocation.getString("timestamp"));
                    friendOfFriend.setTimestamp(timestamp);
                    if(objectLocation.has("name"))
                    	placeName = objectLocation.getString("name");
                    if (placeName != null && placeName.equals("null"))
                    	placeName = "";
                    friendOfFriend.setPlace(placeName);
                }
                if (objectFriend.has("status")) {
                    JSONObject objectStatus = objectFriend.getJSONObject("status");
                    if (objectStatus.has("availability"))
                        availability = objectStatus.getString("availability");
                    friendOfFriend.setAvailability(availability);
                    if (objectStatus.has("content"))
                        status = objectStatus.getString("content");
                    friendOfFriend.setStatus(status);
                    if (objectStatus.has("timestamp"))
                        statusTimestamp = Double.parseDouble(objectStatus.getString("timestamp"));
                    friendOfFriend.setStatusStamp(statusTimestamp);
                }
                if (objectFriend.has("lastLogin"))
                    lastLogin = Double.parseDouble(objectFriend.getString("lastLogin"));
                friendOfFriend.setLastLogin(lastLogin);
                if (objectFriend.has("signUpDate"))
                    signUpDate = Double.parseDouble(objectFriend.getString("signUpDate"));
                friendOfFriend.setSignUpDate(signUpDate);
                friend.getFriendOfFriends().add(friendOfFriend);
            }

            // Replacing is done by removing the old entry and appending, so an updated friend
            // moves to the end of friendArray; e.g. refreshing the first of three entries makes it
            // the third.
            synchronized (Login.class) {
                Person p = Person.findPersonByid(friendArray, friend.getUserID());
                
                if (p==null) {
                    friendArray.add(friend);
                } else {
                    friendArray.remove(p);
                    friendArray.add(friend);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches one user's info from the server, viewed as the stored userID, and returns it as a
     * new Person with its top-level fields filled. Nested friends are not parsed and no list is
     * updated. The Login.class lock is held for the whole request, so the other fill methods wait
     * until it returns. On any failure the Person is still returned, empty or partly filled.
     */
    public static synchronized Person fillFriends(String friendID, Context context) {
        String userFriendID = "";
        String name = "";
        String phone = "";
        String email = "";
        String picture = "";
        String pictureBig = "";
        String lat = "";
        String lon = "";
        String address = "";
        double timestamp = 0;
        String status = "";
        String availability = "";
        double lastLogin = 0;
        double signUpDate = 0;
        double statusTimestamp = 0;
        String placeName = "";

        Person friend = new Person();
        try {
        	// The viewer id is the "userID" saved by the login flow; before a login it is the
        	// empty string.
        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String URL_info = "https://api.example/AppServer/api/user/info?user_id=" + friendID + "&viewer_id=" +
            		prefs.getString("userID","");
            // The response text goes straight into JSONObject, so an empty or non-JSON reply
            // throws and leaves the Person with only defaults.
            String dataFromUser = Connection.getURLContent(URL_info, prefs);
            JSONObject objectUser = new JSONObject(dataFromUser);

            if (objectUser.has("id"))
                userFriendID = objectUser.getString("id");
            friend.setUserID(userFriendID);
            if (objectUser.has("favourite")) {
                friend.setFavourite(objectUser.getBoolean("favourite"));
            }
            if(friend.isFavourite()) {
            	friend.setActivitySectionNumber(5);
            }
            else {
            	friend.setActivitySectionNumber(4);
            }
            
            if (objectUser.has("name"))
                name = objectUser.getString("name");
            friend.setName(name);
            if (objectUser.has("email"))
                email = objectUser.getString("email");
            friend.setEmail(email);
            if (objectUser.has("picture"))
                picture = objectUser.getString("picture");
            friend.setPicture(picture);
            if (objectUser.has("pictureBig"))
                pictureBig = objectUser.getString("pictureBig");
            friend.setPictureBig(pictureBig);
            if (objectUser.has("phone"))
                phone = objectUser.getString("phone");
            friend.setPhone(phone);

            if (objectUser.has("location")) {
                JSONObject objectLocation = objectUser.getJSONObject("location");
                if (objectLocation.has("lat")) {
                    lat = objectLocation.getString("lat");
                    if (lat == null)
                        lat = "";
                }
                friend.setLat(lat);
                if (objectLocation.has("lon")) {
                    lon = objectLocation.getString("lon");
                    if (lon == null)
                        lon = "";
                }
                friend.setLon(lon);
                if (objectLocation.has("address"))
                    address = objectLocation.getString("address");
                friend.setAddress(address);
                if (objectLocation.has("timestamp"))
                    timestamp = Double.parseDouble(objectLocation.getString("timestamp"));
                friend.setTimestamp(timestamp);
                if(objectLocation.has("name"))
                	placeName = objectLocation.getString("name");
                // The text "null" from a JSON null is turned into an empty place name.
                if (placeName != null && placeName.equals("null"))
                    placeName = "";
                friend.setPlace(placeName);
            }
            if (objectUser.has("status")) {
                JSONObject objectStatus = objectUser.getJSONObject("status");
                if (objectStatus.has("availability"))
                    availability = objectStatus.getString("availability");
                friend.setAvailability(availability);
                if (objectStatus.has("content"))
                    status = objectStatus.getString("content");
                friend.setStatus(status);
                if (objectStatus.has("timestamp"))
                    statusTimestamp = Double.parseDouble(objectStatus.getString("timestamp"));
                friend.setStatusStamp(statusTimestamp);
            }
            if (objectUser.has("lastLogin"))
                lastLogin = Double.parseDouble(objectUser.getString("lastLogin"));
            friend.setLastLogin(lastLogin);
            if (objectUser.has("signUpDate"))
                signUpDate = Double.parseDouble(objectUser.getString("signUpDate"));
            friend.setSignUpDate(signUpDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The method never returns null, so callers must judge a failure by empty fields such as
        // the user id.
        return friend;
    }

    /**
     * Saves the friend list and the current user as serialized strings under "Login.mFriend" and
     * "Login.mUserMe"; commit writes them synchronously before the activity is paused.
     */
    @Override
    protected void onPause() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor editor = preferences.edit();

        // An empty or null list is not written, so an older saved list stays in preferences.
        if (mFriend != null && mFriend.size() > 0) {
            String stringFriends = SerializeObjects.objectToString(mFriend);
            editor.putString("Login.mFriend", stringFriends);
            editor.commit();
            // Clearing the field makes onResume reload the list from preferences instead of
            // reusing the in-memory copy.
            mFriend = null;
        }
        if(mUserMe != null) {
        	  String stringUserMe = SerializeObjects.objectToString(mUserMe);
              editor.putString("Login.mUserMe", stringUserMe);
              editor.commit();
        }
        

        super.onPause();
    }

    /**
     * Rebuilds handlers, the dialog and all view listeners each time the screen returns, resets
     * mUserMe, and restores mFriend from preferences when it is null.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // new Handler() binds to the looper of the calling thread, which here is the main thread;
        // the worker threads below rely on this to post UI work.
        mHandler = new Handler();
        mHandler2 = new Handler();

        // mUserMe is reset to a new Person and is not read back from preferences here.
        mUserMe = new Person();

        progressDialog = new ProgressDialog(Login.this);
        editUsername = (EditText) findViewById(R.id.editTextLoginEmail);
        editUsername.addTextChangedListener(this);

        editPassword = (EditText) findViewById(R.id.editTextLoginPassword);
        editPassword.addTextChangedListener(this);

        forgotPassword = (TextView) findViewById(R.id.textViewForgotPassword);
        forgotPassword.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ForgotPassword.class);
                startActivity(intent);
            }
        });


        buttonEnter = (Button) findViewById(R.id.buttonLoginEnter);
        // The click only schedules dialogoProgreso; the network work happens later on a separate
        // thread.
        buttonEnter.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View arg0) {
                // Ignore repeated taps for two seconds after a login attempt starts
                if (enableLoginButton) {
                    // Set before posting so that a second tap within the window is ignored,
                    // whatever the login's outcome.
                    enableLoginButton = false;
                    mHandler.post(dialogoProgreso);
                    (new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // After the two-second sleep, taps are accepted again even if the
                                // login request is still running.
                                Thread.sleep(2000);
                                enableLoginButton = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })).start();
                }
            }
        });

        // Fields may already hold text when the screen resumes, so the rule from afterTextChanged
        // is applied once here; this call can only enable the button, never disable it.
        String username = editUsername.getText().toString();
        String password = editPassword.getText().toString();
        if (username != null && (username.length() > 0) && username.contains("@") && username.contains(".")
                && (password != null) && (password.length() > 0))
            buttonEnter.setEnabled(true);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        
        // A non-empty saved string is deserialized back into the list; otherwise an empty list is
        // used, so mFriend is non-null after resume.
        if (mFriend == null) {
            String stringFriends = prefs.getString("Login.mFriend", "");
            if (!(stringFriends.equals("")))
                mFriend = (ArrayList<Person>) SerializeObjects.stringToObject(stringFriends);
            else
                mFriend = new ArrayList<Person>();
        }
        
    }

    /**
     * Runs on the UI thread: shows the indeterminate "connecting" dialog, then queues the login
     * runnable behind it on the main looper.
     */
    private Runnable dialogoProgreso = new Runnable() {
        public void run() {
            progressDialog.setMessage(getResources().getString(R.string.connecting));
            progressDialog.setIndeterminate(true);
            progressDialog.show();
            mHandler2.post(getInfoAndCreateArray);
        }
    };

    /**
     * Shows the login-problem alert with a single accept button that only cancels it, then
     * dismisses the progress dialog; errors from showing it are caught and printed.
     */
    private Runnable dialogoAlerta = new Runnable() {
        public void run() {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(Login.this);
            alertDialog.setMessage(getApplicationContext().getResources().getString(R.string.loginProblem));
            alertDialog.setPositiveButton(
                    getApplicationContext().getResources().getString(R.string.textAccept),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            alertDialog.setCancelable(true);
            AlertDialog alert = alertDialog.create();
            try {
                alert.show();
                // The dismiss sits inside the try, so if the alert fails to show the spinner stays
                // up.
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Runs on the UI thread but moves the login to a new thread. Success is a non-empty server
     * response, which is taken as the user id; an empty response or any exception posts
     * dialogoAlerta.
     */
    private Runnable getInfoAndCreateArray = new Runnable() {
        public void run() {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    String stringPreferences = "";
                    try {
                        // Form fields sent with the login: email, password, the default locale as
                        // text (for example "es_ES") and, when available, the time-zone id (for
                        // example "Europe/Madrid").
                        HashMap<String, String> venuesProperties = new HashMap<String, String>();
                        String username = editUsername.getText().toString();
                        String password = editPassword.getText().toString();
                        venuesProperties.put("email", username);
                        venuesProperties.put("password", password);
                        String language = Locale.getDefault().toString();
                        venuesProperties.put("language", language);
                        String timezone = TimeZone.getDefault().getID();
                        if (timezone != null) {
                            venuesProperties.put("timezone", timezone);
                        }
                        String URL_User = "https://api.example/AppServer/api/user/login";
                        // The request uses the PUT method and passes the value from Prefs.get for
                        // this context.
                        stringPreferences = Connection.postMethod(URL_User, venuesProperties, "PUT", Prefs.get(getApplicationContext()));
                        if (stringPreferences != null && !stringPreferences.equals("")) {
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                            SharedPreferences.Editor editor = preferences.edit();
                            // The response is stored as "userID", which fillFriends later uses as
                            // viewer_id, together with the email and password typed in.
                            editor.putString("userID", stringPreferences);
                            editor.putString("userEMAIL", username);
                            editor.putString("userPASSWORD", password);
                            editor.commit();

                            String URL_info = "https://api.example/AppServer/api/user/info?user_id=" + stringPreferences;
                            String dataFromUser = Connection.getURLContent(URL_info, preferences);

                            // A new list is created before parsing so that fillUser appends only
                            // this login's friends.
                            mFriend = new ArrayList<Person>();
                            fillUser(dataFromUser, mFriend, getApplicationContext());

                            Intent intent = new Intent(getApplicationContext(), Tabs.class);
                            // The main tabs screen is opened with request code 2 before this
                            // screen finishes.
                            startActivityForResult(intent, 2);

                            // Registers the device for push messages under a fixed sender account
                            // once the login has succeeded.
                            C2DMessaging.register(getApplicationContext(), "push-sender@mail.example");

                            progressDialog.dismiss();
                            Intent i = new Intent();
                            // The result carries closeMain=true; when this activity is hosted
                            // inside a parent, the result is set on the parent instead.
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("closeMain", true);
                            i.putExtras(bundle);
                            if (getParent() == null) {
                                setResult(RESULT_OK, i);
                            } else {
                                getParent().setResult(RESULT_OK, i);
                            }
                            // finish() is reached only on the success path; on failure the screen
                            // stays open for another try.
                            finish();
                        } else {
                            // Both failure paths show the alert through mHandler, so the dialog is
                            // built on the UI thread.
                            progressDialog.dismiss();
                            mHandler.post(dialogoAlerta);
                        }
                    } catch (Exception e) {
                        mHandler.post(dialogoAlerta);
                        e.printStackTrace();
                    }
                }
            })).start();
        }
    };

    @Override
    public void afterTextChanged(Editable s) {
        String username = editUsername.getText().toString();
        String password = editPassword.getText().toString();
        if (username != null && (username.length() > 0) && username.contains("@") && username.contains(".")
                && (password != null) && (password.length() > 0))
            buttonEnter.setEnabled(true);
        else
            buttonEnter.setEnabled(false);
    }

    /**
     * Not used; only afterTextChanged matters for the button state.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Removes this activity from both fields before destruction so the watchers do not outlive it.
     */
    @Override
    protected void onDestroy() {
        editUsername.removeTextChangedListener(this);
        editPassword.removeTextChangedListener(this);
        super.onDestroy();
    }

}
