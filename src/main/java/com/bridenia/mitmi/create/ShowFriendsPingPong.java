/*
 * Loads the logged-in user's friend list, stored as a serialized string in the default shared
 * preferences, sorts it alphabetically and shows each friend as a row with name and picture.
 * Tapping a row opens SendPingPong with that friend's user ID. The activity field is set in
 * onResume and cleared in onPause, and getView falls back to this activity when it is null, so the
 * image loader always receives an Activity.
 */
package com.bridenia.mitmi.create;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bridenia.lazylist.ImageLoader;
import com.bridenia.mitmi.R;
import com.bridenia.mitmi.auxClases.Person;
import com.bridenia.mitmi.auxClases.SerializeObjects;
import com.bridenia.mitmi.friends.SendPingPong;

import java.util.ArrayList;

public class ShowFriendsPingPong extends Activity {

    private Activity activity;
    private ArrayList<Person> mFriend;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow();
        // Keeps the soft keyboard hidden whenever this window gets focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.show_friends_ping_pong);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // An empty default means no stored list, which gives an empty list and a getCount of 0.
        String friendsString = prefs.getString("Login.mFriend", "");

        if (!friendsString.equals("")) {
            // The stored string must deserialize to an ArrayList of Person, otherwise this
            // unchecked cast fails with a ClassCastException.
            mFriend = (ArrayList<Person>) SerializeObjects.stringToObject(friendsString);

        } else {
            mFriend = new ArrayList<Person>();
        }
        // Sorting happens before the adapter is attached, so row positions follow the sorted order
        // that the click handler later indexes into.
        Person.sortArrayListAlphabetic(mFriend);

        final FriendsAdapter adapter = new FriendsAdapter(getApplicationContext());
        ListView listView = (ListView) findViewById(R.id.listViewShowFriendsPingPong);

        listView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        activity = this;
        super.onResume();
    }

    @Override
    protected void onPause() {
        activity = null;
        super.onPause();
    }

    private class FriendsAdapter extends BaseAdapter {

        private LayoutInflater mLayoutInflater;
        public ImageLoader imageLoader;

        public FriendsAdapter(Context context) {
            mLayoutInflater = LayoutInflater.from(context);
            imageLoader = new ImageLoader(context);
        }

        @Override
        public int getCount() {
            return mFriend != null ? mFriend.size() : 0;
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

                convertView = mLayoutInflater.inflate(R.layout.show_friends_ping_pong_list, parent, false);
                convertView.setFocusable(true);
                convertView.setFocusableInTouchMode(true);

                holder = new ViewHolder();

                holder.textName = (TextView) convertView.findViewById(R.id.textViewActivityWhoName);
                holder.imageFriend = (ImageView) convertView.findViewById(R.id.imageViewActivityWhoFriends);
                holder.linearLayout = (LinearLayout) convertView.findViewById(R.id.linearLayoutActivityWhoFriendsList);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The listener is set again on every bind because rows are recycled, so a reused row
            // never opens the friend it showed before.
            final int pos = position;

            holder.linearLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent goToWritePingPong = new Intent(getApplicationContext(), SendPingPong.class);
                    goToWritePingPong.putExtra("userID", mFriend.get(pos).getUserID());
                    startActivity(goToWritePingPong);
                }
            });

            if (mFriend.get(position) != null && position >= 0) {

                holder.textName.setText(mFriend.get(position).getName());

                // Between onPause and onResume the field is null, so the activity itself is passed
                // to the loader instead.
                if (activity == null) activity = ShowFriendsPingPong.this;
                imageLoader.DisplayImage(mFriend.get(position).getPicture(), activity, holder.imageFriend);
            }

            return convertView;
        }

        /**
         * Caches the row's child views in the row tag, so recycled rows skip the findViewById
         * lookups.
         */
        private class ViewHolder {
            private TextView textName;
            private ImageView imageFriend;
            private LinearLayout linearLayout;
        }
    }
}
