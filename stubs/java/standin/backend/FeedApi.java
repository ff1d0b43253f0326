/*
 * Stand-in backend (see Backend): the calls of the feed screens: the friends' feed
 * (the root the feed screen uses; PlansApi answers the plans feed's), one item, who goes, the
 * comments and a comment (text or photo), a photo to the feed or to a channel, and sharing a
 * photo comment. Check-ins, plan edits, invitations and "I go" are PlansApi's calls.
 *
 * A feed item is a plan (table "plans", see PlansApi) or a photo, kept in table "feed":
 *   id, actor (user id), picture (URL), message, created (seconds), channel (channel id, absent
 *   for the friends' feed), place {name, id, source, lat, lon} (absent when none),
 *   likes [user ids], comments [COMMENT records as the app reads them].
 * A plan's comments are its "comments"; its likes are its "YES" answers.
 * A user's feed holds their own items, the items of their friends, the plans they are a guest
 * of and the items their friends go to; not the photos sent to a channel, nor cancelled plans or
 * plans the user took off their list. item() builds an item as the app reads it (FEED_ITEM).
 * A comment tells the other people of the item in table "notifications" (ACTIVITY_COMMENT; "id"
 * is the item's; "to" is the user it is for) and by a push to their device.
 * Table "shares": {id, item, user, picture_url, network: FACEBOOK | TWITTER}, the photo comments
 * shared (those networks can't be had).
 */
package standin.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FeedApi {

	static void register(final Backend b) {

		// The user's feed, newest first, in one page.
		b.route("GET", "feed", r -> {
			String me = r.param("user_id", "");
			List<JSONObject> items = new ArrayList<JSONObject>();
			for (JSONObject record : records(b)) {
				if (inFeedOf(b, record, me)) {
					items.add(item(b, record, me));
				}
			}
			Collections.sort(items, (x, y) -> Long.compare(y.optLong("timestamp"), x.optLong("timestamp")));
			return new JSONObject().put("page", 0).put("items", new JSONArray(items));
		});

		// One item.
		b.route("GET", "feed/(\\w+)", r -> {
			JSONObject record = record(b, r.group(1));
			return record == null ? null : item(b, record, r.param("user_id", ""));
		});

		// Who goes: those who go to a plan (answered YES) or like a photo, then a plan's other
		// guests, and last those invited by phone or email, who are not in the app.
		b.route("GET", "feed/(\\w+)/like", r -> {
			JSONObject record = record(b, r.group(1));
			if (record == null) {
				return null;
			}
			JSONArray people = new JSONArray();
			List<String> going = likes(record);
			List<String> ids = new ArrayList<String>(going);
			JSONArray guests = record.optJSONArray("guests");
			for (int i = 0; guests != null && i < guests.length(); i++) {
				if (!ids.contains(guests.getString(i))) {
					ids.add(guests.getString(i));
				}
			}
			for (String id : ids) {
				JSONObject user = b.user(id);
				people.put(AccountApi.publicInfo(user).put("going", going.contains(id)).put("mitmi", true));
			}
			JSONArray others = record.optJSONArray("otherGuests");
			for (int i = 0; others != null && i < others.length(); i++) {
				people.put(new JSONObject().put("name", others.getJSONObject(i).getString("name")).put("going", false)
						.put("mitmi", false));
			}
			return people;
		});

		// The comments of an item, oldest first; with ts, only those from then on. The reader's
		// notification of the item's comments has then been read, and goes.
		b.route("GET", "feed/(\\w+)/comments", r -> {
			JSONObject record = record(b, r.group(1));
			if (record == null) {
				return null;
			}
			b.table("notifications").values().removeIf(n -> "ACTIVITY_COMMENT".equals(n.optString("type"))
					&& r.group(1).equals(n.optString("id")) && n.optString("to").equals(r.param("user_id")));
			long since = Long.parseLong(r.param("ts", "0"));
			JSONArray all = record.getJSONArray("comments");
			JSONArray comments = new JSONArray();
			for (int i = 0; i < all.length(); i++) {
				if (all.getJSONObject(i).getLong("timestamp") >= since) {
					comments.put(all.getJSONObject(i));
				}
			}
			return comments;
		});

		// A comment, text or a photo (then the reply is the photo's URL).
		b.route("POST", "feed/(\\w+)/comment", r -> {
			JSONObject record = record(b, r.group(1));
			JSONObject user = b.user(r.param("user_id", ""));
			if (record == null || user == null) {
				return null;
			}
			JSONObject comment = new JSONObject().put("id", b.newId()).put("content", r.param("content", ""))
					.put("timestamp", Backend.now()).put("commenter_id", user.getString("id"))
					.put("commenter_name", user.optString("name")).put("commenter_picture", user.optString("picture"))
					.put("commenter_picture_big", user.optString("pictureBig"));
			String url = "";
			if (r.files.containsKey("picture")) {
				url = b.savePicture(r.files.get("picture"));
				comment.put("picture", url);
			}
			record.getJSONArray("comments").put(comment);
			List<String> people = new ArrayList<String>();
			people.add(actor(record));
			JSONArray guests = record.optJSONArray("guests");
			for (int i = 0; guests != null && i < guests.length(); i++) {
				people.add(guests.getString(i));
			}
			for (String to : people) {
				if (!to.equals(user.getString("id"))) {
					b.table("notifications").put(b.newId(), new JSONObject().put("type", "ACTIVITY_COMMENT")
							.put("id", record.getString("id")).put("name", message(record)).put("timestamp", Backend.now())
							.put("sender", user.optString("name")).put("category", record.optString("category", "PHOTO"))
							.put("picture", user.optString("picture")).put("pictureBig", user.optString("pictureBig"))
							.put("count", 1).put("to", to));
					AccountApi.push(b, to, "ACTIVITY_COMMENT", record.getString("id"),
							user.optString("name") + ": " + comment.getString("content"));
				}
			}
			return url;
		});

		// A photo to the friends' feed or to a channel, with its place: the new item's id.
		Backend.Handler photo = r -> {
			if (!r.files.containsKey("picture") || b.user(r.param("user_id", "")) == null) {
				return null;
			}
			JSONObject item = new JSONObject().put("actor", r.param("user_id")).put("picture", b.savePicture(r.files.get("picture")))
					.put("message", r.param("message", "")).put("created", Backend.now()).put("likes", new JSONArray())
					.put("comments", new JSONArray());
			if (r.match.groupCount() > 0) {
				item.put("channel", r.group(1));
			}
			if (r.param("place_lat") != null && r.param("place_lon") != null) {
				item.put("place", new JSONObject().put("name", r.param("place_name", "")).put("id", r.param("place_id", ""))
						.put("source", r.param("place_source", "")).put("lat", Double.parseDouble(r.param("place_lat")))
						.put("lon", Double.parseDouble(r.param("place_lon"))));
			}
			return b.insert("feed", item).getString("id");
		};
		b.route("POST", "feed/photo", photo);
		b.route("POST", "channel/(\\w+)/photo", photo);

		// A photo comment shared on Facebook or Twitter.
		b.route("POST", "activity/(\\w+)/share_comment", r -> {
			String network = r.param("facebook_token") != null ? "FACEBOOK" : "TWITTER";
			if (record(b, r.group(1)) == null || r.param(network.equals("FACEBOOK") ? "facebook_token" : "twitter_token", "").isEmpty()) {
				return null;
			}
			b.insert("shares", new JSONObject().put("item", r.group(1)).put("user", r.param("user_id", ""))
					.put("picture_url", r.param("picture_url", "")).put("network", network));
			return "";
		});
	}

	/** Every plan and photo. */
	private static List<JSONObject> records(Backend b) {
		List<JSONObject> records = new ArrayList<JSONObject>(b.table("plans").values());
		records.addAll(b.table("feed").values());
		return records;
	}

	/** The plan or photo of an id, or null. */
	public static JSONObject record(Backend b, String id) {
		JSONObject plan = b.table("plans").get(id);
		return plan != null ? plan : b.table("feed").get(id);
	}

	private static boolean isPlan(JSONObject record) {
		return record.has("host");
	}

	private static String actor(JSONObject record) throws Exception {
		return record.getString(isPlan(record) ? "host" : "actor");
	}

	private static String message(JSONObject record) {
		return record.optString(isPlan(record) ? "description" : "message");
	}

	/** The users who go to a plan (its YES answers) or like a photo. */
	private static List<String> likes(JSONObject record) throws Exception {
		List<String> users = new ArrayList<String>();
		if (isPlan(record)) {
			JSONObject rsvps = record.getJSONObject("rsvps");
			for (java.util.Iterator<String> it = rsvps.keys(); it.hasNext();) {
				String user = it.next();
				if ("YES".equals(rsvps.getString(user))) {
					users.add(user);
				}
			}
		} else {
			JSONArray likes = record.getJSONArray("likes");
			for (int i = 0; i < likes.length(); i++) {
				users.add(likes.getString(i));
			}
		}
		return users;
	}

	private static boolean contains(JSONArray array, String value) {
		for (int i = 0; array != null && i < array.length(); i++) {
			if (value.equals(array.optString(i))) {
				return true;
			}
		}
		return false;
	}

	private static boolean inFeedOf(Backend b, JSONObject record, String user) throws Exception {
		if (record.has("channel") || record.optBoolean("cancelled") || contains(record.optJSONArray("removedBy"), user)) {
			return false;
		}
		List<String> friends = AccountApi.friendIds(b, user);
		if (actor(record).equals(user) || friends.contains(actor(record)) || contains(record.optJSONArray("guests"), user)) {
			return true;
		}
		for (String liker : likes(record)) {
			if (friends.contains(liker)) {
				return true;
			}
		}
		return false;
	}

	/** A plan or photo as the feed screens read it (FEED_ITEM), seen by the viewer. */
	public static JSONObject item(Backend b, JSONObject record, String viewer) throws Exception {
		boolean plan = isPlan(record);
		long created = record.getLong("created");
		JSONObject actor = b.user(actor(record));
		JSONObject object = new JSONObject().put("date", created).put("message", message(record));
		if (record.has("picture")) {
			object.put("picture", record.getString("picture"));
		}
		if (plan) {
			object.put("startDate", record.getLong("dateStart")).put("endDate", record.getLong("dateEnd"));
			if (record.has("dateInterval")) {
				object.put("dateInterval", record.getString("dateInterval"));
			}
		}
		if (record.has("place")) {
			JSONObject place = record.getJSONObject("place");
			JSONObject out = new JSONObject().put("lat", plan ? record.getDouble("lat") : place.getDouble("lat"))
					.put("lon", plan ? record.getDouble("lon") : place.getDouble("lon"));
			if (place.has("name") && !place.optString("name").isEmpty()) {
				out.put("name", place.getString("name"));
			}
			if (place.has("address")) {
				out.put("address", place.getString("address"));
			}
			object.put("place", out);
		}
		List<String> likes = likes(record);
		return new JSONObject().put("id", record.getString("id")).put("type", plan ? "CHECK_IN" : "PHOTO")
				.put("timestamp", created).put("likesCount", likes.size()).put("like", likes.contains(viewer))
				.put("commentsCount", record.getJSONArray("comments").length())
				.put("actor", new JSONObject().put("id", actor.getString("id")).put("name", actor.optString("name"))
						.put("picture", actor.optString("picture")).put("pictureBig", actor.optString("pictureBig")))
				.put("object", object);
	}
}
