package com.bridenia.sectionlist;

import android.content.Context;
import android.view.LayoutInflater;

import com.bridenia.mitmi.R;
import com.bridenia.mitmi.auxClases.Person;
import com.bridenia.mitmi.friends.TabFriends;

import java.util.ArrayList;

/**
 * The friends list of TabFriends in sections: the rows of its FriendsAdapter (the suggestions
 * first, then the friends) under the title of each person's list position (friend requests,
 * suggestions, nearby friends, my friends). While the adapter filters, every row is a friend.
 */
public class SectionListAdapterFriends extends LinkedSectionAdapter implements SectionAdapter {

	private final TabFriends.FriendsAdapter linkedAdapter;
	private final ArrayList<Person> friends;
	private final ArrayList<Person> suggestions;
	private final Context mContext;

	public SectionListAdapterFriends(LayoutInflater inflater, TabFriends.FriendsAdapter linkedAdapter, ArrayList<Person> friends,
			ArrayList<Person> suggestions, Context context) {
		super(inflater, linkedAdapter);
		this.linkedAdapter = linkedAdapter;
		this.friends = friends;
		this.suggestions = suggestions;
		mContext = context;
		updateSessionCache();
	}

	private String title(int listPosition) {
		switch (listPosition) {
		case Person.FRIENDS_REQUEST:
			return mContext.getString(R.string.sectionFriendRequests);
		case Person.SUGGESTIONS_FRIENDS:
			return mContext.getString(R.string.sectionSuggestions);
		case Person.NEARBY_FRIENDS:
			return mContext.getString(R.string.sectionNearbyFriends);
		default:
			return mContext.getString(R.string.sectionAllMyFriends);
		}
	}

	@Override
	protected String sectionOf(int i) {
		if (linkedAdapter.getFilterNumberOfChars() > 0) {
			return title(Person.ALL_MY_FRIENDS);
		}
		int nSuggestions = Math.max(0, linkedAdapter.getCount() - (friends == null ? 0 : friends.size()));
		if (i < nSuggestions) {
			return title(suggestions != null && i < suggestions.size() ? suggestions.get(i).getListPosition() : Person.SUGGESTIONS_FRIENDS);
		}
		return title(friends.get(i - nSuggestions).getListPosition());
	}
}
