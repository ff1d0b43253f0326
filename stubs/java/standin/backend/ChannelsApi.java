/*
 * Stand-in backend (see Backend): the calls for interest channels (mitpoints) and interests.
 *
 * Table "channels": {id, name, description, picture, icon, category, type (COMPANY, FACEBOOK or
 * absent), creatorId, lat, lon, promoted: bool, subscribers: [user ids], created, recommendations:
 * [{by, network: MITMI | FACEBOOK | TWITTER, timestamp}]}.
 * A channel's plans are the plans (PlansApi) whose "channels" hold its id; its feed is those plans
 * and the photos sent to it (FeedApi's table "feed", "channel" its id), as FeedApi.item builds them.
 * Table "interests": {id, name, picture, likedBy: [user ids]}.
 * A promotion in mitmi adds to table "notifications" a CHANNEL_PROMOTION {type, id (the channel's),
 * name, timestamp, sender, picture, to} for each other subscriber.
 */
package standin.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChannelsApi {

	/** Channels at most this far (km) from the user's point are near. */
	private static final double NEAR_KM = 50;

	static void register(final Backend b) {

		// Channels near a point, with the user's own and the promoted ones, nearest first; global=Y
		// adds those that have no position.
		b.route("GET", "channel", r -> {
			String me = viewer(r, "user_id");
			final double lat = number(r.param("lat")), lon = number(r.param("lon"));
			boolean global = "Y".equals(r.param("global"));
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject ch : b.table("channels").values()) {
				boolean located = ch.optDouble("lat", 0) != 0 || ch.optDouble("lon", 0) != 0;
				if (isSubscribed(ch, me) || ch.optBoolean("promoted") || (global && !located)
						|| (located && distance(ch, lat, lon) <= NEAR_KM)) {
					found.add(ch);
				}
			}
			Collections.sort(found, (c1, c2) -> Double.compare(distance(c1, lat, lon), distance(c2, lat, lon)));
			return channels(b, found, me);
		});

		// Search by name or description.
		b.route("GET", "channel/query", r -> {
			String q = r.param("q", "").toLowerCase();
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject ch : b.table("channels").values()) {
				if (ch.optString("name").toLowerCase().contains(q) || ch.optString("description").toLowerCase().contains(q)) {
					found.add(ch);
				}
			}
			return channels(b, found, viewer(r, "user_id"));
		});

		// Every channel, marked when the user subscribes to it (interests to choose from).
		b.route("GET", "channel/global", r -> {
			String me = viewer(r, "user_id");
			JSONArray list = new JSONArray();
			for (JSONObject ch : b.table("channels").values()) {
				list.put(new JSONObject().put("id", ch.getString("id")).put("name", ch.optString("name"))
						.put("selected", isSubscribed(ch, me)));
			}
			return list;
		});

		// The user's chosen channels from that list: they become exactly the ones subscribed.
		b.route("PUT", "channel/subscribe", r -> {
			String me = viewer(r, "user_id");
			List<String> chosen = java.util.Arrays.asList(r.param("channels_ids", "").split(","));
			for (JSONObject ch : b.table("channels").values()) {
				subscribe(ch, me, chosen.contains(ch.getString("id")));
			}
			recount(b, me);
			return "";
		});

		// One channel with its subscribers and the plans published in it.
		b.route("GET", "channel/(\\d+)", r -> {
			JSONObject ch = b.table("channels").get(r.group(1));
			if (ch == null) {
				return null;
			}
			String me = viewer(r, "viewer_id");
			JSONObject info = channel(b, ch, me);
			JSONArray subscribers = new JSONArray();
			JSONArray ids = ch.getJSONArray("subscribers");
			for (int i = 0; i < ids.length(); i++) {
				JSONObject user = b.user(ids.getString(i));
				if (user != null) {
					subscribers.put(new JSONObject().put("id", user.getString("id")).put("name", user.optString("name"))
							.put("picture", user.optString("picture"))
							.put("common_friends", common(AccountApi.friendIds(b, me), AccountApi.friendIds(b, user.getString("id"))))
							.put("common_interests", common(interestsOf(b, me), interestsOf(b, user.getString("id")))));
				}
			}
			info.put("subscribers", subscribers);
			JSONArray activities = new JSONArray();
			for (JSONObject plan : plans(b, ch)) {
				activities.put(PlansApi.summary(b, plan));
			}
			info.put("activities", activities);
			return info;
		});

		// The channel's feed: its plans and the photos sent to it, newest first, in one page.
		b.route("GET", "channel/(\\d+)/feed", r -> {
			JSONObject ch = b.table("channels").get(r.group(1));
			if (ch == null) {
				return null;
			}
			List<JSONObject> records = plans(b, ch);
			for (JSONObject photo : b.table("feed").values()) {
				if (ch.getString("id").equals(photo.optString("channel"))) {
					records.add(photo);
				}
			}
			Collections.sort(records, (r1, r2) -> Long.compare(r2.optLong("created"), r1.optLong("created")));
			JSONArray items = new JSONArray();
			for (JSONObject record : records) {
				items.put(FeedApi.item(b, record, viewer(r, "viewer_id")));
			}
			return new JSONObject().put("page", 0).put("items", items);
		});

		// Subscribe or unsubscribe the user.
		b.route("PUT", "channel/(\\d+)/(subscribe|unsubscribe)", r -> {
			JSONObject ch = b.table("channels").get(r.group(1));
			String me = viewer(r, "user_id");
			if (ch == null || me == null) {
				return null;
			}
			subscribe(ch, me, r.group(2).equals("subscribe"));
			recount(b, me);
			return "";
		});

		// The subscribers as people.
		b.route("GET", "channel/(\\d+)/subscribers", r -> {
			JSONObject ch = b.table("channels").get(r.group(1));
			if (ch == null) {
				return null;
			}
			JSONArray people = new JSONArray();
			JSONArray ids = ch.getJSONArray("subscribers");
			for (int i = 0; i < ids.length(); i++) {
				JSONObject user = b.user(ids.getString(i));
				if (user != null) {
					people.put(AccountApi.publicInfo(user).put("mitmi", true));
				}
			}
			return people;
		});

		// A new channel where the user is; the creator subscribes to it. Answers its id.
		b.route("POST", "channel", r -> {
			String me = viewer(r, "user_id");
			if (me == null || r.param("name", "").isEmpty()) {
				return null;
			}
			JSONObject ch = new JSONObject();
			ch.put("creatorId", me);
			ch.put("lat", number(r.param("lat")));
			ch.put("lon", number(r.param("lon")));
			ch.put("promoted", false);
			ch.put("subscribers", new JSONArray().put(me));
			ch.put("recommendations", new JSONArray());
			ch.put("created", Backend.now());
			b.insert("channels", ch);
			edit(b, r, ch);
			recommend(b, r, ch, me);
			recount(b, me);
			return ch.getString("id");
		});

		// The creator's edit (name, description, category, type, picture), and anyone's
		// recommendation (promote_mitmi, facebook_token, twitter_token). Answers the channel's id.
		b.route("PUT", "channel/(\\d+)", r -> {
			JSONObject ch = b.table("channels").get(r.group(1));
			String me = viewer(r, "user_id");
			if (ch == null || me == null) {
				return null;
			}
			if (r.param("name") != null) {
				if (!me.equals(ch.optString("creatorId"))) {
					return null;
				}
				edit(b, r, ch);
			}
			recommend(b, r, ch, me);
			return ch.getString("id");
		});

		// The creator deletes the channel (the request carries only the auth header).
		b.route("DELETE", "channel/(\\d+)", r -> {
			JSONObject ch = b.table("channels").get(r.group(1));
			if (ch == null || !ch.optString("creatorId").equals(r.user.getString("id"))) {
				return null;
			}
			b.table("channels").remove(ch.getString("id"));
			JSONArray ids = ch.getJSONArray("subscribers");
			for (int i = 0; i < ids.length(); i++) {
				recount(b, ids.getString(i));
			}
			return "";
		});

		// The channels a user subscribes to; "common" when the viewer does too.
		b.route("GET", "user/(\\d+)/channels", r -> {
			String viewer = viewer(r, "viewer_id");
			JSONArray list = new JSONArray();
			for (JSONObject ch : subscriptions(b, r.group(1))) {
				list.put(channel(b, ch, viewer).put("common", isSubscribed(ch, viewer)));
			}
			return list;
		});

		// A user's channels and then the interests they like; "selected" when the viewer likes it too.
		b.route("GET", "user/(\\d+)/interests", r -> {
			String viewer = viewer(r, "viewer_id");
			JSONArray list = new JSONArray();
			for (JSONObject ch : subscriptions(b, r.group(1))) {
				list.put(channel(b, ch, viewer).put("common", isSubscribed(ch, viewer)));
			}
			for (JSONObject interest : b.table("interests").values()) {
				if (likes(interest, r.group(1))) {
					list.put(new JSONObject().put("id", interest.getString("id")).put("name", interest.optString("name"))
							.put("picture", interest.optString("picture")).put("selected", likes(interest, viewer)));
				}
			}
			return list;
		});

		// "I like it": the user likes each interest listed.
		b.route("PUT", "user/(\\d+)/add_interests", r -> {
			for (String id : r.param("interests", "").split(",")) {
				JSONObject interest = b.table("interests").get(id);
				if (interest != null && !likes(interest, r.group(1))) {
					likedBy(interest).put(r.group(1));
				}
			}
			recount(b, r.group(1));
			return "";
		});

		// "I don't like it".
		b.route("PUT", "user/(\\d+)/remove_interest", r -> {
			JSONObject interest = b.table("interests").get(r.param("interest_id", ""));
			if (interest != null) {
				remove(likedBy(interest), r.group(1));
			}
			recount(b, r.group(1));
			return "";
		});

		// The people who like an interest.
		b.route("GET", "interest/(\\d+)/info", r -> {
			JSONObject interest = b.table("interests").get(r.group(1));
			if (interest == null) {
				return null;
			}
			JSONArray people = new JSONArray();
			JSONArray ids = likedBy(interest);
			for (int i = 0; i < ids.length(); i++) {
				JSONObject user = b.user(ids.getString(i));
				if (user != null) {
					people.put(AccountApi.publicInfo(user));
				}
			}
			return people;
		});
	}

	// ------------------------------------------------------------------ helpers

	/** The user a call is for: its parameter, else the signed-in user. */
	private static String viewer(Backend.Request r, String param) throws Exception {
		String id = r.param(param);
		return id != null && !id.isEmpty() ? id : r.user == null ? null : r.user.getString("id");
	}

	/** A channel as the app reads it (CHANNEL), for the given viewer. */
	public static JSONObject channel(Backend b, JSONObject ch, String viewer) throws Exception {
		JSONObject out = new JSONObject();
		for (String field : new String[] { "id", "name", "description", "picture", "icon", "category", "creatorId", "type" }) {
			if (ch.has(field)) {
				out.put(field, ch.get(field));
			}
		}
		out.put("subscribersCount", ch.getJSONArray("subscribers").length());
		out.put("promoted", ch.optBoolean("promoted"));
		out.put("subscribed", isSubscribed(ch, viewer));
		return out;
	}

	private static JSONArray channels(Backend b, List<JSONObject> list, String viewer) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject ch : list) {
			out.put(channel(b, ch, viewer));
		}
		return out;
	}

	public static boolean isSubscribed(JSONObject ch, String userId) {
		JSONArray ids = ch.optJSONArray("subscribers");
		for (int i = 0; ids != null && i < ids.length(); i++) {
			if (ids.optString(i).equals(userId)) {
				return true;
			}
		}
		return false;
	}

	private static void subscribe(JSONObject ch, String userId, boolean on) throws Exception {
		if (on && !isSubscribed(ch, userId)) {
			ch.getJSONArray("subscribers").put(userId);
		} else if (!on) {
			remove(ch.getJSONArray("subscribers"), userId);
		}
	}

	/** The channels a user subscribes to, in creation order. */
	public static List<JSONObject> subscriptions(Backend b, String userId) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject ch : b.table("channels").values()) {
			if (isSubscribed(ch, userId)) {
				list.add(ch);
			}
		}
		return list;
	}

	private static JSONArray likedBy(JSONObject interest) throws Exception {
		if (!interest.has("likedBy")) {
			interest.put("likedBy", new JSONArray());
		}
		return interest.getJSONArray("likedBy");
	}

	private static boolean likes(JSONObject interest, String userId) throws Exception {
		JSONArray ids = likedBy(interest);
		for (int i = 0; i < ids.length(); i++) {
			if (ids.getString(i).equals(userId)) {
				return true;
			}
		}
		return false;
	}

	/** The plans published in a channel and not cancelled, in creation order. */
	private static List<JSONObject> plans(Backend b, JSONObject ch) throws Exception {
		List<JSONObject> plans = new ArrayList<JSONObject>();
		for (JSONObject plan : b.table("plans").values()) {
			JSONArray channels = plan.optJSONArray("channels");
			for (int i = 0; channels != null && i < channels.length(); i++) {
				if (channels.getString(i).equals(ch.getString("id")) && !plan.optBoolean("cancelled")) {
					plans.add(plan);
					break;
				}
			}
		}
		return plans;
	}

	/** Ids of the channels a user subscribes to and of the interests they like. */
	static List<String> interestsOf(Backend b, String userId) throws Exception {
		List<String> ids = new ArrayList<String>();
		for (JSONObject ch : subscriptions(b, userId)) {
			ids.add(ch.getString("id"));
		}
		for (JSONObject interest : b.table("interests").values()) {
			if (likes(interest, userId)) {
				ids.add(interest.getString("id"));
			}
		}
		return ids;
	}

	/** Keeps the user's interestsCount (channels and interests) that the user info reports. */
	private static void recount(Backend b, String userId) throws Exception {
		JSONObject user = b.user(userId);
		if (user != null) {
			user.put("interestsCount", interestsOf(b, userId).size());
		}
	}

	private static void edit(Backend b, Backend.Request r, JSONObject ch) throws Exception {
		ch.put("name", r.param("name", ch.optString("name")));
		ch.put("description", r.param("description", ch.optString("description")));
		ch.put("category", r.param("category", ch.optString("category")));
		if (r.param("type") != null) {
			ch.put("type", r.param("type"));
		} else {
			ch.remove("type");
		}
		if (r.files.containsKey("picture")) {
			String url = b.savePicture(r.files.get("picture"));
			ch.put("picture", url);
			ch.put("icon", url);
		}
	}

	/** promote_mitmi=Y promotes the channel and tells its other subscribers (a notification and a push); the tokens share it. */
	private static void recommend(Backend b, Backend.Request r, JSONObject ch, String me) throws Exception {
		if ("Y".equals(r.param("promote_mitmi"))) {
			ch.put("promoted", true);
			addRecommendation(ch, me, "MITMI");
			JSONObject sender = b.user(me);
			JSONArray ids = ch.getJSONArray("subscribers");
			for (int i = 0; i < ids.length(); i++) {
				if (!ids.getString(i).equals(me)) {
					JSONObject n = new JSONObject().put("type", "CHANNEL_PROMOTION").put("id", ch.getString("id"))
							.put("name", ch.optString("name")).put("timestamp", Backend.now())
							.put("sender", sender == null ? "" : sender.optString("name"))
							.put("picture", ch.optString("picture")).put("to", ids.getString(i));
					b.table("notifications").put(b.newId(), n);
					AccountApi.push(b, ids.getString(i), "CHANNEL_PROMOTION", ch.getString("id"),
							n.getString("sender") + ": " + ch.optString("name"));
				}
			}
		}
		if (!r.param("facebook_token", "").isEmpty()) {
			addRecommendation(ch, me, "FACEBOOK");
		}
		if (!r.param("twitter_token", "").isEmpty()) {
			addRecommendation(ch, me, "TWITTER");
		}
	}

	private static void addRecommendation(JSONObject ch, String by, String network) throws Exception {
		ch.getJSONArray("recommendations").put(new JSONObject().put("by", by).put("network", network).put("timestamp", Backend.now()));
	}

	private static int common(List<String> a, List<String> c) {
		int n = 0;
		for (String id : a) {
			if (c.contains(id)) {
				n++;
			}
		}
		return n;
	}

	private static void remove(JSONArray array, String value) {
		for (int i = array.length() - 1; i >= 0; i--) {
			if (array.optString(i).equals(value)) {
				array.remove(i);
			}
		}
	}

	private static double number(String s) {
		try {
			return s == null || s.isEmpty() ? 0 : Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Kilometres from the channel to a point (great circle); unlocated channels are farthest. */
	private static double distance(JSONObject ch, double lat, double lon) {
		double clat = ch.optDouble("lat", 0), clon = ch.optDouble("lon", 0);
		if (clat == 0 && clon == 0) {
			return Double.MAX_VALUE;
		}
		double dLat = Math.toRadians(clat - lat), dLon = Math.toRadians(clon - lon);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(clat)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
