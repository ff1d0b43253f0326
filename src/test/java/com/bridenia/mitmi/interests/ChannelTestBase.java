package com.bridenia.mitmi.interests;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bridenia.mitmi.AppTestBase;
import com.bridenia.mitmi.Tabs;
import com.bridenia.mitmi.c2dm.Prefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.backend.Backend;
import standin.backend.ChannelsApi;

/** Channels and photos kept in the stand-in backend's tables, and the texts of a list's rows. */
public abstract class ChannelTestBase extends AppTestBase {

	/** A channel the creator made at a point (0, 0: none); the creator subscribes to it. */
	protected static JSONObject channel(JSONObject creator, String name, double lat, double lon) throws Exception {
		JSONObject ch = new JSONObject().put("name", name).put("description", "All about " + name).put("category", "CINE")
				.put("creatorId", creator.getString("id")).put("lat", lat).put("lon", lon).put("promoted", false)
				.put("subscribers", new JSONArray().put(creator.getString("id"))).put("recommendations", new JSONArray())
				.put("created", Backend.now());
		return backend.insert("channels", ch);
	}

	protected static void subscribe(JSONObject channel, JSONObject user) throws Exception {
		channel.getJSONArray("subscribers").put(user.getString("id"));
	}

	protected static boolean subscribed(JSONObject channel, JSONObject user) throws Exception {
		return ChannelsApi.isSubscribed(channel, user.getString("id"));
	}

	/** A photo the actor sent to the channel. */
	protected static JSONObject photo(JSONObject actor, JSONObject channel, String message) throws Exception {
		return backend.insert("feed", new JSONObject().put("actor", actor.getString("id")).put("message", message)
				.put("created", Backend.now()).put("channel", channel.getString("id")).put("likes", new JSONArray())
				.put("comments", new JSONArray()));
	}

	/** A plan the host published in the channel, starting in a day, as PlansApi keeps plans. */
	protected static JSONObject plan(JSONObject host, JSONObject channel, String description) throws Exception {
		long start = Backend.now() + 86400;
		return backend.insert("plans", new JSONObject().put("host", host.getString("id")).put("description", description)
				.put("category", "OTROS").put("visibility", "PRIVATE").put("cancelled", false).put("dateStart", start)
				.put("dateEnd", start + 3600).put("guests", new JSONArray()).put("fbGuests", new JSONArray())
				.put("otherGuests", new JSONArray()).put("rsvps", new JSONObject()).put("arrived", new JSONArray())
				.put("removedBy", new JSONArray()).put("channels", new JSONArray().put(channel.getString("id")))
				.put("comments", new JSONArray()).put("lat", 41.4).put("lon", 2.17)
				.put("place", new JSONObject().put("id", "p9").put("name", "Parc").put("address", "Park street 1").put("source", "mitmi"))
				.put("created", Backend.now()));
	}

	/** The device finds itself at a point while the app's first screen (Tabs, its friends tab) shows, and the app keeps it. */
	protected static void at(double lat, double lon) throws Exception {
		Robolectric.buildActivity(Tabs.class).setup();
		locate(lat, lon);
		await(() -> Prefs.get(RuntimeEnvironment.getApplication()).getFloat("lat", 0) == (float) lat);
	}

	/** The text of each row the list's adapter makes (its first TextView with text). */
	protected static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			rows.add(text(adapter.getView(i, null, list)));
		}
		return rows;
	}

	/** The row of the list's adapter whose text is the given one. */
	protected static View row(ListView list, String text) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			if (text.equals(text(row))) {
				return row;
			}
		}
		throw new AssertionError("no row " + text);
	}

	private static String text(View view) {
		if (view instanceof TextView) {
			String text = ((TextView) view).getText().toString();
			return text.isEmpty() ? null : text;
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				String text = text(group.getChildAt(i));
				if (text != null) {
					return text;
				}
			}
		}
		return null;
	}
}
