/*
 * Stand-in backend (see Backend): the calls for friends, people search, invitations and ping-pong.
 * Friendships are AccountApi's records. Twitter and Facebook, which cannot be
 * had, are played by two tables: "twitter_accounts" {id, screen_name, name, picture, token,
 * follows: [screen names], user} and "facebook_accounts" {id, name, picture, token,
 * friends: [account ids], user}; a token not seen before opens an account for the user who
 * sends it. Invitations go to the tables "invitations" (by email) and "twitter_invitations";
 * ping-pongs and friend requests go to "notifications" (NOTIFICATION records plus "to").
 * The places service's city autocomplete answers from cities.txt.
 */
package standin.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FriendsApi {

	static void register(final Backend b) {

		// A profile as another user sees it, with the friendship between the two.
		b.route("GET", "user/(\\w+)/profile_info", r -> {
			JSONObject user = b.user(r.group(1));
			if (user == null) {
				return null;
			}
			String id = user.getString("id");
			String viewer = r.param("viewer_id", "");
			JSONObject f = AccountApi.friendship(b, viewer, id);
			String status = f == null ? "NOT_FRIEND" : "FRIEND".equals(f.optString("status")) ? "FRIEND"
					: viewer.equals(f.optString("from")) ? "INVITATION_SENT" : "AWAITS_CONFIRMATION";
			JSONObject state = user.optJSONObject("status");
			return new JSONObject().put("id", id).put("name", user.optString("name"))
					.put("pictureBig", user.optString("pictureBig")).put("email", user.optString("email"))
					.put("phone", user.optString("phone"))
					.put("bio", state == null ? "" : state.optString("content"))
					.put("interestsCount", ChannelsApi.interestsOf(b, id).size())
					.put("friendsCount", AccountApi.friendIds(b, id).size()).put("friendshipStatus", status);
		});

		// A user's friends, with what each has in common with the viewer.
		b.route("GET", "user/(\\w+)/friends", r -> {
			String viewer = r.param("viewer_id", "");
			JSONArray friends = new JSONArray();
			for (String id : AccountApi.friendIds(b, r.group(1))) {
				friends.put(person(b, id).put("common_friends", common(AccountApi.friendIds(b, id), AccountApi.friendIds(b, viewer)))
						.put("common_interests", common(ChannelsApi.interestsOf(b, id), ChannelsApi.interestsOf(b, viewer))));
			}
			return friends;
		});

		// Requests waiting for the user, then the friends of the user's friends.
		b.route("GET", "user/(\\w+)/friends_suggestions", r -> {
			String me = r.group(1);
			JSONArray suggestions = new JSONArray();
			List<String> seen = new ArrayList<String>();
			for (JSONObject f : b.table("friendships").values()) {
				if ("REQUESTED".equals(f.optString("status")) && me.equals(f.optString("to"))) {
					seen.add(f.optString("from"));
					suggestions.put(person(b, f.optString("from")).put("request", true));
				}
			}
			for (String friend : AccountApi.friendIds(b, me)) {
				for (String id : AccountApi.friendIds(b, friend)) {
					if (!id.equals(me) && !seen.contains(id) && AccountApi.friendship(b, me, id) == null) {
						seen.add(id);
						suggestions.put(person(b, id).put("request", false));
					}
				}
			}
			return suggestions;
		});

		// Search by name or email: every comma-separated word must be in the name (without spaces) or the email.
		b.route("GET", "user/query", r -> {
			String[] words = r.param("q", "").toLowerCase().split(",");
			JSONArray found = new JSONArray();
			for (JSONObject user : b.table("users").values()) {
				String text = user.optString("name").replace(" ", "").toLowerCase() + " " + user.optString("email").toLowerCase();
				boolean all = r.param("q", "").replace(",", "").length() > 0;
				for (String word : words) {
					all &= text.contains(word);
				}
				if (all) {
					found.put(inApp(user));
				}
			}
			return found;
		});

		// The users among a list of phone numbers and emails (the address book).
		b.route("POST", "user/query", r -> {
			List<String> contacts = new ArrayList<String>();
			for (String contact : r.param("q", "").split(",")) {
				contacts.add(contact.trim().toLowerCase());
			}
			JSONArray found = new JSONArray();
			for (JSONObject user : b.table("users").values()) {
				if (contacts.contains(user.optString("email").toLowerCase()) || contacts.contains(user.optString("phone", "-"))
						|| contacts.contains(user.optString("intPhone", "-")) || contacts.contains("+" + user.optString("intPhone", "-"))) {
					found.put(inApp(user));
				}
			}
			return found;
		});

		// The Twitter accounts the user follows: users of the app, or accounts to invite.
		b.route("GET", "user/(\\w+)/twitter", r -> {
			JSONObject account = account(b, "twitter_accounts", r.param("twitter_token"), r.group(1));
			JSONArray follows = account.optJSONArray("follows");
			JSONArray found = new JSONArray();
			for (JSONObject other : b.table("twitter_accounts").values()) {
				for (int i = 0; follows != null && i < follows.length(); i++) {
					if (follows.getString(i).equals(other.optString("screen_name"))) {
						found.put(accountRow(b, other, true));
					}
				}
			}
			return found;
		});

		// Twitter accounts by name or screen name.
		b.route("GET", "user/(\\w+)/twitter_search", r -> {
			JSONObject account = account(b, "twitter_accounts", r.param("twitter_token"), r.group(1));
			String q = r.param("q", "").toLowerCase();
			JSONArray found = new JSONArray();
			for (JSONObject other : b.table("twitter_accounts").values()) {
				if (other != account && !q.isEmpty() && (other.optString("name").toLowerCase().contains(q)
						|| other.optString("screen_name").toLowerCase().contains(q))) {
					found.put(accountRow(b, other, false));
				}
			}
			return found;
		});

		// An invitation sent on Twitter: an empty reply is success.
		b.route("POST", "user/(\\w+)/twitter_invite", r -> {
			account(b, "twitter_accounts", r.param("twitter_token"), r.group(1));
			for (JSONObject other : b.table("twitter_accounts").values()) {
				if (other.optString("screen_name").equals(r.param("invite_screen_name"))) {
					b.insert("twitter_invitations", new JSONObject().put("from", r.group(1))
							.put("screen_name", other.getString("screen_name")).put("timestamp", Backend.now()));
					return null;
				}
			}
			return "UNKNOWN_SCREEN_NAME";
		});

		// The user's Facebook friends: users of the app, or friends to invite.
		b.route("GET", "user/(\\w+)/fb_friends", r -> {
			JSONObject account = account(b, "facebook_accounts", r.param("access_token"), r.group(1));
			JSONArray friends = account.optJSONArray("friends");
			JSONArray found = new JSONArray();
			for (int i = 0; friends != null && i < friends.length(); i++) {
				JSONObject other = b.table("facebook_accounts").get(friends.getString(i));
				if (other != null) {
					found.put(accountRow(b, other, true));
				}
			}
			return found;
		});

		// Invitations to join the app, by email.
		b.route("POST", "user/(\\w+)/send_invitation", r -> invite(b, r.group(1), r.param("friend_email", "")));
		b.route("POST", "user/(\\w+)/send_invitation_all", r -> invite(b, r.group(1), r.param("q", "")));

		// friend_id: a friend request, or the acceptance of the one the other user sent.
		b.route("POST", "user/(\\w+)", r -> {
			String me = r.group(1);
			String other = r.param("friend_id", "");
			JSONObject user = b.user(me);
			if (b.user(other) == null || other.equals(me)) {
				return null;
			}
			JSONObject f = AccountApi.friendship(b, me, other);
			if (f == null) {
				b.insert("friendships", new JSONObject().put("from", me).put("to", other).put("status", "REQUESTED"));
				notify(b, other, new JSONObject().put("type", "FRIEND_REQUEST").put("from", me).put("name", user.optString("name"))
						.put("picture", user.optString("picture")).put("pictureBig", user.optString("pictureBig")),
						user.optString("name") + " wants to be your friend");
			} else if ("REQUESTED".equals(f.optString("status")) && me.equals(f.optString("to"))) {
				f.put("status", "FRIEND");
				notify(b, other, new JSONObject().put("type", "FRIEND_REQUEST_ACCEPTED").put("from", me).put("name", user.optString("name"))
						.put("sender", user.optString("name")), user.optString("name") + " accepted your friend request");
			}
			return "";
		});

		// Ends a friendship (or withdraws a request).
		b.route("PUT", "user/(\\w+)/unfriend", r -> {
			JSONObject f = AccountApi.friendship(b, r.group(1), r.param("friend", ""));
			if (f != null) {
				b.table("friendships").remove(f.getString("id"));
			}
			return "";
		});

		// The city autocomplete of the places service (cities.txt): cities starting with the input.
		b.routeRaw("GET", "/maps/api/place/autocomplete/json", true, r -> {
			JSONArray predictions = new JSONArray();
			String input = r.param("input", "").toLowerCase();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(
					FriendsApi.class.getResourceAsStream("cities.txt"), StandardCharsets.UTF_8))) {
				String city;
				for (int n = 1; (city = in.readLine()) != null; n++) {
					if (!input.isEmpty() && city.toLowerCase().startsWith(input)) {
						predictions.put(new JSONObject().put("description", city).put("reference", "city" + n));
					}
				}
			}
			return new JSONObject().put("status", predictions.length() > 0 ? "OK" : "ZERO_RESULTS").put("predictions", predictions);
		});

		// A ping-pong: a short note with the sender's place, shown in the receiver's notifications.
		b.route("POST", "user/(\\w+)/message", r -> {
			JSONObject sender = b.user(r.group(1));
			if (b.user(r.param("friend_id")) == null) {
				return null;
			}
			JSONObject pingpong = new JSONObject().put("content", r.param("message", "")).put("timestamp", Backend.now())
					.put("lat", Double.parseDouble(r.param("lat", "0"))).put("lon", Double.parseDouble(r.param("lon", "0")))
					.put("sender", new JSONObject().put("id", sender.getString("id")).put("name", sender.optString("name"))
							.put("picture", sender.optString("picture")));
			notify(b, r.param("friend_id"), new JSONObject().put("type", "PING_PONG").put("pingpong", pingpong),
					sender.optString("name") + ": " + r.param("message", ""));
			return "";
		});
	}

	/**
	 * Adds a NOTIFICATION for a user and pushes it to the user's device; a friend request's id is
	 * its sender ("from"), as the app reads it.
	 */
	private static void notify(Backend b, String to, JSONObject notification, String message) throws Exception {
		notification.put("timestamp", Backend.now());
		b.insert("notifications", notification.put("to", to));
		String type = notification.getString("type");
		if (type.startsWith("FRIEND_REQUEST")) {
			notification.put("notification_id", notification.getString("id")).put("id", notification.optString("from"));
		}
		AccountApi.push(b, to, type, notification.getString("id"), message);
	}

	private static Object invite(Backend b, String me, String emails) throws Exception {
		for (String email : emails.split(",")) {
			if (!email.trim().isEmpty()) {
				b.insert("invitations", new JSONObject().put("from", me).put("email", email.trim()).put("timestamp", Backend.now()));
			}
		}
		return "";
	}

	/** The account (Twitter or Facebook) a token names; a new token opens one for the user. */
	private static JSONObject account(Backend b, String table, String token, String userId) throws Exception {
		for (JSONObject account : b.table(table).values()) {
			if (account.optString("token").equals(token)) {
				return account;
			}
		}
		JSONObject user = b.user(userId);
		JSONObject account = new JSONObject().put("token", token).put("user", userId).put("name", user.optString("name"))
				.put("picture", user.optString("picture"));
		b.insert(table, account);
		return table.startsWith("twitter") ? account.put("screen_name", "user" + account.getString("id")) : account;
	}

	/** A Twitter or Facebook account as a found person: a user of the app, or someone to invite. */
	private static JSONObject accountRow(Backend b, JSONObject account, boolean markUser) throws Exception {
		JSONObject user = b.user(account.optString("user", null));
		if (markUser && user != null) {
			return inApp(user);
		}
		JSONObject row = new JSONObject().put("id", account.getString("id")).put("name", account.optString("name"))
				.put("picture", account.optString("picture")).put("mitmi", "NO");
		return account.has("screen_name") ? row.put("screen_name", account.getString("screen_name")) : row;
	}

	private static JSONObject inApp(JSONObject user) throws Exception {
		return new JSONObject().put("id", user.getString("id")).put("name", user.optString("name"))
				.put("email", user.optString("email")).put("picture", user.optString("picture")).put("mitmi", "YES");
	}

	/** A user as a friend or suggestion row. */
	private static JSONObject person(Backend b, String id) throws Exception {
		JSONObject user = b.user(id);
		JSONObject row = new JSONObject().put("id", id).put("name", user.optString("name")).put("email", user.optString("email"))
				.put("picture", user.optString("picture")).put("pictureBig", user.optString("pictureBig"))
				.put("hometown", user.optString("hometown"));
		return user.has("birthday") ? row.put("birthday", user.getDouble("birthday")) : row;
	}

	private static int common(List<String> a, List<String> c) {
		int n = 0;
		for (String id : a) {
			n += c.contains(id) ? 1 : 0;
		}
		return n;
	}
}
