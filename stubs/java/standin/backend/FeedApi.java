/*
 * Stand-in backend (see Backend): the calls of the feed (issue: feed): the friends' feed, one
 * item, like ("I go") and who likes, comments, photo comments, photos to the feed or a channel,
 * check-ins and proposals, invitations and sharing a photo comment.
 *
 * A feed item is a plan (table "plans", see PlansApi) or a photo (table "photos"); both take
 * their ids from Backend.newId, so an id names one item. Tables kept here:
 *   "photos":   {id, actor, picture, message, timestamp, channel (or absent), place {name, address, lat, lon, id, source}}
 *   "likes":    {id, item, user}                      one per user who likes (goes to) an item
 *   "comments": {id, item, content, picture, timestamp, commenter_id}
 *   "shares":   {id, item, user, picture_url, network: FACEBOOK | TWITTER}
 * item(), likes() and comments() are public for the areas that show these items.
 */
package standin.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class FeedApi {

	static void register(final Backend b) {

		// "I go" (like): toggles the user's like of an item.
		b.route("POST", "feed/(\\w+)/like", r -> {
			String item = r.group(1);
			String user = r.param("user_id", r.user.getString("id"));
			JSONObject like = like(b, item, user);
			if (like != null) {
				b.table("likes").remove(like.getString("id"));
			} else {
				b.insert("likes", new JSONObject().put("item", item).put("user", user));
			}
			return "";
		});

		// The comments of an item, newest last; with ts, only those after it.
		b.route("GET", "feed/(\\w+)/comments", r -> {
			long since = Long.parseLong(r.param("ts", "0"));
			JSONArray array = new JSONArray();
			for (JSONObject c : comments(b, r.group(1))) {
				if (c.getLong("timestamp") > since) {
					array.put(comment(b, c));
				}
			}
			return array;
		});

		// A comment: text, or a photo (then the reply is the photo's URL).
		b.route("POST", "feed/(\\w+)/comment", r -> {
			JSONObject c = new JSONObject().put("item", r.group(1)).put("content", r.param("content", ""))
					.put("timestamp", Backend.now()).put("commenter_id", r.param("user_id", r.user.getString("id")));
			String url = "";
			if (r.files.containsKey("picture")) {
				url = b.savePicture(r.files.get("picture"));
				c.put("picture", url);
			}
			b.insert("comments", c);
			return url;
		});

		// A photo to the friends' feed or to a channel, with its place.
		Backend.Handler photo = r -> {
			if (!r.files.containsKey("picture")) {
				return null;
			}
			JSONObject p = new JSONObject().put("actor", r.param("user_id", r.user.getString("id")))
					.put("picture", b.savePicture(r.files.get("picture"))).put("message", r.param("message", ""))
					.put("timestamp", Backend.now());
			if (r.match.groupCount() > 0) {
				p.put("channel", r.group(1));
			}
			if (!r.param("place_name", "").isEmpty() || r.param("place_lat") != null) {
				p.put("place", new JSONObject().put("name", r.param("place_name", "")).put("id", r.param("place_id", ""))
						.put("source", r.param("place_source", "")).put("lat", Double.parseDouble(r.param("place_lat", "0")))
						.put("lon", Double.parseDouble(r.param("place_lon", "0"))));
			}
			return b.insert("photos", p).getString("id");
		};
		b.route("POST", "feed/photo", photo);
		b.route("POST", "channel/(\\w+)/photo", photo);

		// Sharing a photo comment on Facebook or Twitter: kept as a record (those networks can't be had).
		b.route("POST", "activity/(\\w+)/share_comment", r -> {
			String network = r.param("facebook_token") != null ? "FACEBOOK" : "TWITTER";
			b.insert("shares", new JSONObject().put("item", r.group(1)).put("user", r.param("user_id"))
					.put("picture_url", r.param("picture_url", "")).put("network", network));
			return "";
		});
	}

	/** The user's like of an item, or null. */
	public static JSONObject like(Backend b, String item, String user) {
		for (JSONObject like : b.table("likes").values()) {
			if (like.optString("item").equals(item) && like.optString("user").equals(user)) {
				return like;
			}
		}
		return null;
	}

	/** The ids of the users who like (go to) an item, oldest first. */
	public static List<String> likes(Backend b, String item) {
		List<String> users = new ArrayList<String>();
		for (JSONObject like : b.table("likes").values()) {
			if (like.optString("item").equals(item)) {
				users.add(like.optString("user"));
			}
		}
		return users;
	}

	/** The comment records of an item, oldest first. */
	public static List<JSONObject> comments(Backend b, String item) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject c : b.table("comments").values()) {
			if (c.optString("item").equals(item)) {
				list.add(c);
			}
		}
		return list;
	}

	/** A comment as the app reads it (COMMENT). */
	public static JSONObject comment(Backend b, JSONObject c) throws Exception {
		JSONObject out = new JSONObject().put("id", c.getString("id")).put("content", c.optString("content"))
				.put("timestamp", c.getLong("timestamp")).put("commenter_id", c.getString("commenter_id"));
		if (c.has("picture")) {
			out.put("picture", c.getString("picture"));
		}
		JSONObject user = b.user(c.getString("commenter_id"));
		if (user != null) {
			out.put("commenter_name", user.optString("name")).put("commenter_picture", user.optString("picture"))
					.put("commenter_picture_big", user.optString("pictureBig"));
		}
		return out;
	}
}
