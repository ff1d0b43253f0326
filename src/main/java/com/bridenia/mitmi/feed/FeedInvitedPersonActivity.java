/*
 * Shows a list of people fetched from the server for a feed item, a channel, an activity or a user
 * profile, with intent extras choosing which one. onCreate reads those flags, sets the title and
 * starts GetPersonInvited. The task builds the URL from the same flags, downloads JSON, and
 * fillPeople parses it on the background thread into arrayInvited. onPostExecute then attaches
 * PersonsAdapter, wrapped in SectionListAdapterFeed only for check-in lists that are not from a
 * profile. The flags and arrayInvited are shared fields read by the task, the adapter and its
 * click handlers.
 */
package com.bridenia.mitmi.feed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridenia.lazylist.ImageLoader;
import com.bridenia.mitmi.Connection;
import com.bridenia.mitmi.R;
import com.bridenia.mitmi.auxClases.Person;
import com.bridenia.mitmi.c2dm.Prefs;
import com.bridenia.mitmi.friends.NewFriendsActivity;
import com.bridenia.sectionlist.SectionListAdapterFeed;
import com.bridenia.sectionlist.SectionListView;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedInvitedPersonActivity extends Activity {

    //Use to know if the load is coming from feed button going or like
    private boolean isCheckin;
    /**
     * ID of the logged-in user, read from the "userID" preference. It is sent as viewer_id in
     * channel and profile requests, and compared with row IDs to mark the user's own row with
     * "me".
     */
    private String userMeID;

    // Variable for get the profile of a person
    private boolean fromProfile;

    private boolean fromInterest;

    // List view, adapters and the list of persons
    private SectionListAdapterFeed sectionAdapter;
    private SectionListView listView;
    private PersonsAdapter adapter;
    private ArrayList<Person> arrayInvited;

    private boolean isFacebook;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.feed_person_invited);

        String idFeed = "";
        String name = "";

        // Without extras every flag stays false and the id stays empty, which selects the feed
        // "like" request.
        if (getIntent() != null && getIntent().getExtras() != null) {
            isCheckin = getIntent().getBooleanExtra("checkin", false);
            idFeed = getIntent().getStringExtra("id");
            fromProfile = getIntent().getBooleanExtra("fromProfile", false);
            name = getIntent().getStringExtra("name");
            fromInterest = getIntent().getBooleanExtra("interest", false);
            isFacebook =  getIntent().getBooleanExtra("facebook", false);
        }

        SharedPreferences prefs = Prefs.get(this);

        listView = (SectionListView) findViewById(R.id.listViewFeedPersonInvited);

        listView.setFadingEdgeLength(0);
        listView.setVerticalFadingEdgeEnabled(false);

        textTitle = (TextView) findViewById(R.id.textFeedPersonInvited);
        // If the is from person profile
        if (fromProfile) {
            String textFriendsOf = getString(R.string.textFriendsOf) + name;
            textTitle.setText(textFriendsOf);
            // If the person goes to the activity
        } else if (isCheckin) {
            textTitle.setText(R.string.textFeedPersonGo);
            // If the person likes the activity
        } else {
            textTitle.setText(R.string.textFeedPersonLike);
        }

        progressBar = (ProgressBar) findViewById(R.id.progressBarTab);

        // userID of the logged-in user
        userMeID = prefs.getString("userID", "");

        // The feed id reaches doInBackground as idFeed[0].
        GetPersonInvited getFeed = new GetPersonInvited();
        getFeed.execute(idFeed);
    }

    private TextView textTitle;

    private ProgressBar progressBar;

    // Fill the array of person
    private void fillPeople(String dataFromUser, ArrayList<Person> arrayFill) {
        try {
            // A new list replaces the field on each call, so a repeated load does not append to
            // earlier results.
            arrayInvited = new ArrayList<Person>();
            // Array of persons returned by the server
            JSONArray arrayFriends = new JSONArray(dataFromUser);
            // Fill the variable of person
            for (int j = 0; j < arrayFriends.length(); j++) {
                JSONObject objectFriend = arrayFriends.getJSONObject(j);
                Person friend = new Person();

                String userID = "";
                String name = "";
                boolean going = false;
                boolean mitmi = false;
                String bio = "";
                String hometown = "";

                String picture = "";
                String pictureBig = "";
                double birthday = 0;

                // Each key is optional. A missing key keeps its default: an empty string, false,
                // or 0 for birthday.
                if (objectFriend.has("id")) {
                    userID = objectFriend.getString("id");
                }
                friend.setUserID(userID);

                if (objectFriend.has("name")) {
                    name = objectFriend.getString("name");
                }
                friend.setName(name);

                if (objectFriend.has("picture")) {
                    picture = objectFriend.getString("picture");
                }
                friend.setPicture(picture);

                if (objectFriend.has("pictureBig")) {
                    pictureBig = objectFriend.getString("pictureBig");
                }

                if (objectFriend.has("going")) {
                    going = objectFriend.getBoolean("going");
                }
                friend.setAssistsToActiviy(going);
                // People who are going get the "are coming" label with section number 2, and
                // everyone else gets the guests label with 0. Example: going=true gives section 2.
                if (going) {
                    friend.setActivitySection(getString(R.string.textAreComing));
                    friend.setActivitySectionNumber(2);
                } else {
                    friend.setActivitySection(getString(R.string.textTabActivityGuests));
                    friend.setActivitySectionNumber(0);
                }

                if (objectFriend.has("mitmi")) {
                    mitmi = objectFriend.getBoolean("mitmi");
                }
                friend.setInMitmi(mitmi);

                if (objectFriend.has("bio")) {
                    bio = objectFriend.getString("bio");
                }
                friend.setStatus(bio);

                if (objectFriend.has("hometown")) {
                    hometown = objectFriend.getString("hometown");
                }
                friend.setHometown(hometown);

                if (objectFriend.has("birthday")) {
                    birthday = objectFriend.getDouble("birthday");
                }
                friend.setBirthday(birthday);

                friend.setPictureBig(pictureBig);

                arrayInvited.add(friend);
            }

            // Sort the array of persons
            if (isCheckin) Person.sortArrayListCategory(arrayInvited);

        } catch (Exception e) {
            e.printStackTrace();
            // The rethrow lands in the catch in doInBackground, so the task returns null and
            // onPostExecute hides the progress bar without setting an adapter.
            throw new RuntimeException(e);
        }
    }

    private class GetPersonInvited extends AsyncTask<String, Void, String> {

        protected void onPreExecute() {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            super.onPreExecute();
        }

        protected String doInBackground(String... idFeed) {
            try {
                SharedPreferences prefs = Prefs.get(getApplicationContext());
                String URL;
                // URL precedence is fromInterest, then isFacebook, then fromProfile, and otherwise
                // the feed's likes. For example, fromInterest and isFacebook both true select the
                // channel subscribers request.
                if (fromInterest) {
                    URL = "https://api.example/server/api/channel/" + idFeed[0] + "/subscribers?viewer_id="
                            + userMeID;

                } else {
                    if (isFacebook) {
                        // The stored access token defaults to an empty string when none is saved.
                        URL = "https://api.example/server/api/activity/" + idFeed[0] + "/fb_guests?fb_token="
                                + prefs.getString("facebookAccessToken", "");
                    } else {
                        // Friends of the person whose profile is shown
                        if (fromProfile) {
                            URL = "https://api.example/server/api/user/" + idFeed[0] + "/friends?viewer_id="
                                    + userMeID;
                        } else {
                            // People that like the feed
                            URL = "https://api.example/server/api/feed/" + idFeed[0] + "/like";
                        }
                    }
                }

                String dataFromUser = Connection.getURLContent(URL, prefs);

                fillPeople(dataFromUser, arrayInvited);

                // The raw body only signals success. The rows are read from arrayInvited, which
                // fillPeople has already filled.
                return dataFromUser;

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void onPostExecute(String result) {

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            if (result != null) {
                adapter = new PersonsAdapter(getApplicationContext());

                if (listView == null) {
                    listView = (SectionListView) findViewById(R.id.listViewFeedPersonInvited);
                }
                // The profile case and the default case both show a flat list with sections turned
                // off. Only a check-in list that is not from a profile gets the sectioned adapter
                // built over arrayInvited.
                if (fromProfile) {
                    listView.setNotSection(true);
                    listView.setAdapter(adapter);

                    // Set adapter with sections
                } else if (isCheckin) {
                    sectionAdapter = new SectionListAdapterFeed(getLayoutInflater(), adapter, null, arrayInvited);
                    listView.setAdapter(sectionAdapter);

                } else {
                    listView.setNotSection(true);
                    listView.setAdapter(adapter);
                }
            }

            super.onPostExecute(result);
        }
    }

    private class PersonsAdapter extends BaseAdapter {

        private LayoutInflater mLayoutInflater;
        public ImageLoader imageLoader;

        public PersonsAdapter(Context context) {
            mLayoutInflater = LayoutInflater.from(context);
            imageLoader = new ImageLoader(context);
        }

        @Override
        public int getCount() {
            return arrayInvited != null ? arrayInvited.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            if (convertView == null) {

                convertView = mLayoutInflater.inflate(R.layout.new_item, parent, false);
                convertView.setFocusable(true);
                convertView.setFocusableInTouchMode(true);

                holder = new ViewHolder();
                holder.textName = (TextView) convertView.findViewById(R.id.textViewNameChannel);
                holder.imageFriend = (ImageView) convertView.findViewById(R.id.imageViewChannelPhoto);
                holder.textNotInMitmi = (TextView) convertView.findViewById(R.id.textViewSubscribers);
                holder.linearLayout = (LinearLayout) convertView.findViewById(R.id.linearLayoutChannels);
                holder.linearLayout.setFocusable(false);
                holder.linearLayout.setClickable(true);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The listener is installed again on every bind because rows are recycled. For
            // Facebook lists a click does nothing.
            holder.linearLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // With the click listener and the position, is set the
                    // information
                    if (!isFacebook) {
                        Intent goToFriend = new Intent(getApplicationContext(), NewFriendsActivity.class);

                        String userID = arrayInvited.get(position).getUserID();
                        // The ID is compared against the logged-in user's ID, so the profile
                        // screen can tell the user's own entry with the "me" extra.
                        if (userID != null && userID.equals(userMeID)) {
                            goToFriend.putExtra("me", true);

                        } else {
                            goToFriend.putExtra("me", false);
                        }

                        Bundle bundle = new Bundle();
                        // Person must be Serializable for this cast. The bundle is nested inside
                        // the "friend" extra rather than passed as flat extras.
                        bundle.putSerializable("friend", (Serializable) arrayInvited.get(position));
                        goToFriend.putExtra("friend", bundle);

                        startActivity(goToFriend);
                    }
                }
            });

            // If the person is not in mitmy now is not possible let the click
            // listener
            if (isCheckin) {
                // In check-in lists, people not in the app lose the click listener. Since the
                // listener is set on every bind just above, a recycled row for someone who is in
                // the app gets it back.
                if (!arrayInvited.get(position).isInMitmi()) {
                    holder.linearLayout.setOnClickListener(null);
                }
            }

            // Put in the widgets the information of the array
            if (arrayInvited.get(position) != null && position >= 0 && position < arrayInvited.size()) {
                holder.textName.setText(arrayInvited.get(position).getName());

                imageLoader.DisplayImage(arrayInvited.get(position).getPicture(), FeedInvitedPersonActivity.this,
                        holder.imageFriend);
                // Is necessary write the text of subscriber if the person is
                // not in the application
                if (!arrayInvited.get(position).isInMitmi() && isCheckin && !fromProfile && !isFacebook) {
                    holder.textNotInMitmi.setVisibility(View.VISIBLE);
                    holder.textNotInMitmi.setText(getString(R.string.tabGuestsOtherInvited));
                } else {
                    holder.textNotInMitmi.setVisibility(View.GONE);
                }
            }

            return convertView;
        }
        //Holder to support the flexibility of the application and the speed
        private class ViewHolder {
            private TextView textName;
            private ImageView imageFriend;
            private LinearLayout linearLayout;
            private TextView textNotInMitmi;
        }
    }
}
