/*
 * Stand-in backend (see Backend): the account calls (register, login, Facebook login,
 * user info, profile, push token) and the users and friendships every area reads.
 */
package standin.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.c2dm.C2dm;

public class AccountApi {

	/** The push service account the backend sends as: the sender the app registers for. */
	public static final String PUSH_SENDER = "push-sender@mail.example";

	/** Fields of a user record that go out as they are kept. */
	private static final String[] PUBLIC_FIELDS = { "id", "name", "email", "picture", "pictureBig", "phone",
			"intPhone", "countryCode", "country", "hometown", "birthday", "location", "status", "lastLogin",
			"signUpDate", "bio" };

	static void register(final Backend b) {

		// Registration: answers the new user's id, or an empty body when the email is taken.
		b.routeOpen("POST", "user", r -> {
			String email = r.param("email", r.param("mail"));
			if (email == null || email.isEmpty() || r.param("password", "").isEmpty() || b.userByEmail(email) != null) {
				return null;
			}
			JSONObject user = newUser(b, r.param("name", ""), email, r.param("password"));
			if (r.files.containsKey("picture")) {
				String url = b.savePicture(r.files.get("picture"));
				user.put("picture", url);
				user.put("pictureBig", url);
			}
			return user.getString("id");
		});

		// Email login: the bare user id, or an empty body.
		b.routeOpen("PUT", "user/login", r -> {
			JSONObject user = b.userByEmail(r.param("email", ""));
			if (user == null || !user.optString("password").equals(r.param("password"))) {
				return null;
			}
			user.put("lastLogin", Backend.now());
			return user.getString("id");
		});

		// Facebook login: the token names a Facebook account; its user is made on first use.
		b.routeOpen("PUT", "user/fb_login", r -> {
			String token = r.param("access_token", "");
			if (token.isEmpty()) {
				return null;
			}
			JSONObject user = null;
			for (JSONObject u : b.table("users").values()) {
				if (token.equals(u.optString("facebookToken"))) {
					user = u;
				}
			}
			if (user == null) {
				String fbId = "fb" + b.newId();
				user = newUser(b, "Facebook user " + fbId, fbId + "@facebook.example", "fb-" + b.newId());
				user.put("facebookToken", token);
			}
			user.put("lastLogin", Backend.now());
			return new JSONObject().put("id", user.getString("id")).put("email", user.getString("email"))
					.put("password", user.getString("password"));
		});

		// Forgotten password: a reset is recorded for an address with an account ("true"); "false" for any other.
		b.routeOpen("PUT", "user/password", r -> {
			JSONObject user = b.userByEmail(r.param("email", ""));
			if (user == null) {
				return "false";
			}
			user.put("passwordResetRequested", Backend.now());
			return "true";
		});

		// The signed-in user's (or any user's) info, with the friends array that Login.fillUser requires.
		b.route("GET", "user/info", r -> {
			JSONObject user = b.user(r.param("user_id"));
			if (user == null) {
				return null;
			}
			JSONObject info = publicInfo(user);
			if (!info.has("status")) {
				// No status yet: an empty one, as the app reads it (the own profile then offers to write one).
				info.put("status", new JSONObject().put("content", ""));
			}
			String viewer = r.param("viewer_id");
			if (viewer != null) {
				info.put("favourite", isFavourite(b, viewer, user.getString("id")));
			} else {
				JSONArray friends = new JSONArray();
				for (String id : friendIds(b, user.getString("id"))) {
					friends.put(publicInfo(b.user(id)).put("favourite", isFavourite(b, user.getString("id"), id)));
				}
				info.put("friends", friends);
				info.put("interestsCount", user.optInt("interestsCount"));
			}
			info.put("viewsCount", user.optInt("viewsCount"));
			return info;
		});

		// Profile: every field sent replaces the kept one.
		b.route("PUT", "user/(\\w+)", r -> {
			JSONObject user = b.user(r.group(1));
			if (user == null) {
				return null;
			}
			copy(r, "name", user, "name");
			copy(r, "mail", user, "email");
			copy(r, "email", user, "email");
			copy(r, "phone", user, "phone");
			copy(r, "password", user, "password");
			copy(r, "dialing_code", user, "countryCode");
			copy(r, "country", user, "country");
			copy(r, "hometown_name", user, "hometown");
			copy(r, "hometown_reference", user, "hometownReference");
			if (r.param("birthday") != null && !r.param("birthday").isEmpty()) {
				user.put("birthday", Double.parseDouble(r.param("birthday")));
			}
			if (r.param("phone") != null) {
				user.put("intPhone", user.optString("countryCode") + r.param("phone"));
			}
			if (r.param("status_content") != null) {
				user.put("status", new JSONObject().put("content", r.param("status_content"))
						.put("availability", r.param("availability", "")).put("timestamp", Backend.now()));
			}
			if (r.files.containsKey("picture")) {
				String url = b.savePicture(r.files.get("picture"));
				user.put("picture", url);
				user.put("pictureBig", url);
			}
			return "";
		});

		// The device's push token ("" unregisters).
		b.route("PUT", "user/(\\w+)/push", r -> {
			JSONObject user = b.user(r.group(1));
			if (user == null) {
				return null;
			}
			user.put("deviceToken", r.param("device_token", ""));
			user.put("platform", r.param("platform", ""));
			return "";
		});
	}

	/**
	 * Pushes a message to the user's registered device through the push service, with the
	 * extras the app's C2DMReceiver reads (message, type, item_id, ts). False if the user has
	 * no device registered.
	 */
	public static boolean push(Backend b, String userId, String type, String itemId, String message) {
		JSONObject user = b.user(userId);
		String token = user == null ? "" : user.optString("deviceToken");
		if (token.isEmpty()) {
			return false;
		}
		Map<String, String> data = new HashMap<String, String>();
		data.put("message", message);
		data.put("type", type);
		data.put("item_id", itemId);
		data.put("ts", String.valueOf(Backend.now()));
		return C2dm.send(PUSH_SENDER, token, data);
	}

	private static void copy(Backend.Request r, String param, JSONObject user, String field) throws Exception {
		if (r.param(param) != null) {
			user.put(field, r.param(param));
		}
	}

	/** Makes and keeps a user. */
	public static JSONObject newUser(Backend b, String name, String email, String password) throws Exception {
		JSONObject user = new JSONObject();
		user.put("name", name);
		user.put("email", email);
		user.put("password", password);
		user.put("signUpDate", Backend.now());
		user.put("lastLogin", Backend.now());
		return b.insert("users", user);
	}

	/** A user as other users see it (no password or tokens). */
	public static JSONObject publicInfo(JSONObject user) throws Exception {
		JSONObject info = new JSONObject();
		for (String field : PUBLIC_FIELDS) {
			if (user.has(field)) {
				info.put(field, user.get(field));
			}
		}
		return info;
	}

	// ------------------------------------------------------------- friendships
	// Table "friendships": {id, from, to, status: REQUESTED | FRIEND, favourite: [user ids]}

	/** The friendship record between two users (either way), or null. */
	public static JSONObject friendship(Backend b, String a, String c) {
		for (JSONObject f : b.table("friendships").values()) {
			if ((f.optString("from").equals(a) && f.optString("to").equals(c))
					|| (f.optString("from").equals(c) && f.optString("to").equals(a))) {
				return f;
			}
		}
		return null;
	}

	public static boolean areFriends(Backend b, String a, String c) {
		JSONObject f = friendship(b, a, c);
		return f != null && "FRIEND".equals(f.optString("status"));
	}

	/** The ids of a user's friends. */
	public static List<String> friendIds(Backend b, String userId) {
		List<String> ids = new ArrayList<String>();
		for (JSONObject f : b.table("friendships").values()) {
			if ("FRIEND".equals(f.optString("status"))) {
				if (f.optString("from").equals(userId)) {
					ids.add(f.optString("to"));
				} else if (f.optString("to").equals(userId)) {
					ids.add(f.optString("from"));
				}
			}
		}
		return ids;
	}

	/** Whether owner has marked friend as a favourite. */
	public static boolean isFavourite(Backend b, String owner, String friend) {
		JSONObject f = friendship(b, owner, friend);
		JSONArray favourites = f == null ? null : f.optJSONArray("favourite");
		if (favourites != null) {
			for (int i = 0; i < favourites.length(); i++) {
				if (owner.equals(favourites.optString(i))) {
					return true;
				}
			}
		}
		return false;
	}
}
