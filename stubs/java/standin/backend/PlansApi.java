/*
 * Stand-in backend (see Backend): the calls for plans: a user's plans and the plans
 * of the channels they follow, a plan's info, create (also the feed's plan, activity/feed/{user}),
 * edit, cancel, answer, arrive, invite, remove from one's list, the plans feed and its "I go"
 * (feed/{id}/like), and the Facebook friends to invite.
 *
 * Table "plans", one record a plan, which the feed, channels and messages areas read too:
 *   id, host (user id), description (absent when none), category, visibility, picture (URL),
 *   dateStart, dateEnd (seconds, 0 when not set), dateInterval (AHORA, UNA_HORA, ESTA_MANANA, ...;
 *   absent for a set time), timezone, lat, lon, place {id, name, address, source} (absent when the
 *   plan has none), cancelled (bool), guests [user ids], fbGuests [{id, name, picture}],
 *   otherGuests [{name, contact}], rsvps {user id: "YES" | "NO"}, arrived [user ids],
 *   removedBy [user ids who took it off their list], channels [channel ids],
 *   comments [COMMENT records as the app reads them], created (seconds).
 * A user sees the plans they host or are a guest of, until they remove them.
 * Invited users, and guests of a plan that changes or is cancelled, get a NOTIFICATION in table
 * "notifications" (ACTIVITY_INVITATION, ACTIVITY_CHANGE_DATE, ACTIVITY_CHANGE_PLACE,
 * ACTIVITY_CHANGE_CANCEL; "id" is the plan's; "name" its description, or the new start in
 * seconds for a date change and the new place's name for a place change) plus "to", the user it
 * is for, and a push (ACTIVITY_INVITATION or ACTIVITY_CHANGE, with the plan's id) to their device.
 * "I go" on a plan is its "YES" answer. A like on any other id is kept in the "likes" [user ids]
 * of the record of that id in table "feed".
 * The plans held from the start (the one a new user is shown) and their hosts come from the data
 * file standin/backend/plans.json (stubs/resources).
 */
package standin.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class PlansApi {

	private static final long HOUR = 3600;

	static void register(final Backend b) {

		// The plans held from the start, with their hosts (standin/backend/plans.json).
		for (String table : new String[] { "users", "plans" }) {
			JSONArray records = Backend.data("plans.json", table);
			for (int i = 0; i < records.length(); i++) {
				b.table(table).put(records.optJSONObject(i).optString("id"), records.optJSONObject(i));
			}
		}

		// The plans the user hosts or is a guest of.
		b.route("GET", "activity/(\\w+)", r -> {
			JSONArray plans = new JSONArray();
			for (JSONObject plan : b.table("plans").values()) {
				if (sees(plan, r.group(1))) {
					plans.put(summary(b, plan));
				}
			}
			return plans;
		});

		// The plans published in the channels the user follows.
		b.route("GET", "user/(\\w+)/channels_activities", r -> {
			List<String> followed = new ArrayList<String>();
			for (JSONObject channel : b.table("channels").values()) {
				if (contains(channel.optJSONArray("subscribers"), r.group(1))) {
					followed.add(channel.getString("id"));
				}
			}
			JSONArray plans = new JSONArray();
			for (JSONObject plan : b.table("plans").values()) {
				JSONArray channels = plan.getJSONArray("channels");
				for (int i = 0; i < channels.length(); i++) {
					if (followed.contains(channels.getString(i)) && !contains(plan.getJSONArray("removedBy"), r.group(1))) {
						plans.put(summary(b, plan));
						break;
					}
				}
			}
			return plans;
		});

		// A plan with its host, place, comments and guests by their answer.
		b.route("GET", "activity/(\\w+)/info", r -> {
			JSONObject plan = b.table("plans").get(r.group(1));
			return plan == null ? null : info(b, plan);
		});

		// A new plan: the plain id.
		Backend.Handler create = r -> {
			if (b.user(r.group(1)) == null) {
				return null;
			}
			JSONObject plan = new JSONObject().put("host", r.group(1)).put("category", r.param("category", "OTROS"))
					.put("visibility", r.param("visibility", "PRIVATE")).put("cancelled", false)
					.put("dateStart", 0).put("dateEnd", 0).put("guests", new JSONArray()).put("fbGuests", new JSONArray())
					.put("otherGuests", new JSONArray()).put("rsvps", new JSONObject()).put("arrived", new JSONArray())
					.put("removedBy", new JSONArray()).put("channels", new JSONArray()).put("comments", new JSONArray())
					.put("created", Backend.now());
			for (String channel : r.param("channel_ids", "").split(",")) {
				if (!channel.trim().isEmpty()) {
					plan.getJSONArray("channels").put(channel.trim());
				}
			}
			b.insert("plans", plan);
			change(b, r, plan);
			invite(b, r, plan);
			return plan.getString("id");
		};
		b.route("POST", "activity/(\\w+)", create);
		b.route("POST", "activity/feed/(\\w+)", create);

		// An edit: time, place, description, picture, and guests added; answers the plan's id.
		b.route("PUT", "activity/(\\w+)", r -> {
			JSONObject plan = b.table("plans").get(r.group(1));
			if (plan == null) {
				return null;
			}
			long start = plan.getLong("dateStart");
			String place = String.valueOf(plan.opt("place"));
			change(b, r, plan);
			invite(b, r, plan);
			if (start != plan.getLong("dateStart")) {
				notifyGuests(b, plan, "ACTIVITY_CHANGE_DATE");
			}
			if (!place.equals(String.valueOf(plan.opt("place")))) {
				notifyGuests(b, plan, "ACTIVITY_CHANGE_PLACE");
			}
			return plan.getString("id");
		});

		// More guests.
		b.route("PUT", "activity/(\\w+)/invite", r -> {
			JSONObject plan = b.table("plans").get(r.group(1));
			if (plan == null) {
				return null;
			}
			invite(b, r, plan);
			return plan.getString("id");
		});

		// The host cancels the plan.
		b.route("DELETE", "activity/(\\w+)", r -> {
			JSONObject plan = b.table("plans").get(r.group(1));
			if (plan == null || !plan.getString("host").equals(r.user.getString("id"))) {
				return null;
			}
			plan.put("cancelled", true);
			notifyGuests(b, plan, "ACTIVITY_CHANGE_CANCEL");
			return "";
		});

		// A guest's answer, YES or NO.
		b.route("PUT", "activity/(\\w+)/rsvp", r -> {
			JSONObject plan = b.table("plans").get(r.group(1));
			String response = r.param("response", "");
			if (plan == null || !(response.equals("YES") || response.equals("NO"))) {
				return null;
			}
			plan.getJSONObject("rsvps").put(r.param("guest", ""), response);
			return "";
		});

		// A guest is there.
		b.route("PUT", "activity/(\\w+)/arrived", r -> {
			JSONObject plan = b.table("plans").get(r.group(1));
			String guest = r.param("guest", "");
			if (plan == null) {
				return null;
			}
			if (!contains(plan.getJSONArray("arrived"), guest)) {
				plan.getJSONArray("arrived").put(guest);
			}
			plan.getJSONObject("rsvps").put(guest, "YES");
			return "";
		});

		// The user takes a plan off their list.
		b.route("POST", "user/(\\w+)/activity", r -> {
			JSONObject plan = b.table("plans").get(r.param("activity_id", ""));
			if (plan == null) {
				return null;
			}
			if (!contains(plan.getJSONArray("removedBy"), r.group(1))) {
				plan.getJSONArray("removedBy").put(r.group(1));
			}
			return "";
		});

		// The plans feed (NewPlansFeedActivity's root; the feed screen's items are under another).
		b.routeRaw("GET", "/AppServer/api/feed", false, r -> {
			String me = r.param("user_id", "");
			JSONArray plans = new JSONArray();
			for (JSONObject plan : b.table("plans").values()) {
				if (sees(plan, me)) {
					JSONObject item = summary(b, plan);
					item.remove("number_guests");
					JSONObject host = b.user(plan.getString("host"));
					item.put("host", person(host).put("pictureBig", host.optString("pictureBig")).put("hometown", host.optString("hometown")));
					if (plan.has("place")) {
						item.getJSONObject("place").put("lat", plan.getDouble("lat")).put("lon", plan.getDouble("lon"));
					}
					if (plan.has("dateInterval")) {
						item.put("dateInterval", plan.getString("dateInterval"));
					}
					List<String> going = answered(plan, "YES");
					item.put("goingCount", going.size()).put("going", going.contains(me));
					plans.put(item);
				}
			}
			return plans;
		});

		// "I go" and back: on a plan, the user's YES answer; on another item, its like.
		b.route("POST", "feed/(\\w+)/like", r -> {
			String user = r.param("user_id", "");
			JSONObject plan = b.table("plans").get(r.group(1));
			if (plan != null) {
				JSONObject rsvps = plan.getJSONObject("rsvps");
				if ("YES".equals(rsvps.optString(user))) {
					rsvps.remove(user);
				} else {
					rsvps.put(user, "YES");
				}
				return "";
			}
			JSONObject item = b.table("feed").get(r.group(1));
			if (item == null) {
				return null;
			}
			JSONArray likes = item.optJSONArray("likes");
			JSONArray toggled = new JSONArray();
			for (int i = 0; likes != null && i < likes.length(); i++) {
				if (!likes.getString(i).equals(user)) {
					toggled.put(likes.getString(i));
				}
			}
			if (likes == null || toggled.length() == likes.length()) {
				toggled.put(user);
			}
			item.put("likes", toggled);
			return "";
		});

		// The friends of the Facebook account the token opens (FriendsApi's "facebook_accounts").
		b.route("GET", "user/(\\w+)/all_fb_friends", r -> {
			JSONArray found = new JSONArray();
			for (JSONObject account : b.table("facebook_accounts").values()) {
				if (account.optString("token").equals(r.param("access_token", "")) && !account.optString("token").isEmpty()) {
					JSONArray friends = account.optJSONArray("friends");
					for (int i = 0; friends != null && i < friends.length(); i++) {
						JSONObject friend = b.table("facebook_accounts").get(friends.getString(i));
						if (friend != null) {
							found.put(new JSONObject().put("id", friend.getString("id")).put("name", friend.optString("name"))
									.put("picture", friend.optString("picture")));
						}
					}
				}
			}
			return found;
		});
	}

	/** The host and the guests see a plan until they remove it. */
	private static boolean sees(JSONObject plan, String user) throws Exception {
		return (plan.getString("host").equals(user) || contains(plan.getJSONArray("guests"), user))
				&& !contains(plan.getJSONArray("removedBy"), user);
	}

	/** Sets what the request sends of the plan's description, picture, time and place. */
	private static void change(Backend b, Backend.Request r, JSONObject plan) throws Exception {
		if (r.param("description") != null) {
			plan.put("description", r.param("description"));
		}
		if (r.files.containsKey("picture")) {
			plan.put("picture", b.savePicture(r.files.get("picture")));
		}
		if (r.param("timezone") != null) {
			plan.put("timezone", r.param("timezone"));
		}
		TimeZone zone = TimeZone.getTimeZone(plan.optString("timezone", TimeZone.getDefault().getID()));
		if (r.param("date_interval") != null) {
			long[] span = span(r.param("date_interval"), Backend.now(), zone);
			plan.put("dateInterval", r.param("date_interval")).put("dateStart", span[0]).put("dateEnd", span[1]);
		} else if (r.param("date_ini") != null) {
			long start = Long.parseLong(r.param("date_ini"));
			plan.remove("dateInterval");
			plan.put("dateStart", start).put("dateEnd", r.param("date_end") != null ? Long.parseLong(r.param("date_end")) : start + 2 * HOUR);
		}
		if (r.param("lat") != null && r.param("lon") != null) {
			plan.put("lat", Double.parseDouble(r.param("lat"))).put("lon", Double.parseDouble(r.param("lon")));
			JSONObject place = new JSONObject();
			String name = r.param("place_name", r.param("name"));
			if (r.param("place_id") != null) {
				place.put("id", r.param("place_id")).put("source", r.param("place_source", ""));
				place.put("name", name != null ? name : placeName(r.param("place_id")));
			} else {
				// A point chosen by its address, not a known place; with none sent, the nearest known.
				place.put("address", name != null ? name : address(plan.getDouble("lat"), plan.getDouble("lon")));
			}
			if (place.length() > 0) {
				plan.put("place", place);
			} else {
				plan.remove("place");
			}
		}
	}

	/** Adds the guests the request names and tells the new ones of their invitation. */
	private static void invite(Backend b, Backend.Request r, JSONObject plan) throws Exception {
		JSONArray guests = plan.getJSONArray("guests");
		for (String id : r.param("user_ids", "").split(",")) {
			id = id.trim();
			if (b.user(id) != null && !id.equals(plan.getString("host")) && !contains(guests, id)) {
				guests.put(id);
				notify(b, plan, id, "ACTIVITY_INVITATION");
			}
		}
		if (r.param("fb_guests") != null && !r.param("fb_guests").isEmpty()) {
			JSONArray fbGuests = new JSONArray(r.param("fb_guests"));
			for (int i = 0; i < fbGuests.length(); i++) {
				plan.getJSONArray("fbGuests").put(fbGuests.getJSONObject(i));
			}
		}
		for (String other : r.param("others_email", "").split(",")) {
			String[] nameAndContact = other.split(";");
			if (nameAndContact.length == 2) {
				plan.getJSONArray("otherGuests").put(new JSONObject().put("name", nameAndContact[0]).put("contact", nameAndContact[1]));
			}
		}
	}

	/** Start and end of a time span named by date_interval, in the plan's time zone. */
	static long[] span(String interval, long now, TimeZone zone) {
		Calendar day = Calendar.getInstance(zone);
		day.setTimeInMillis(now * 1000);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		long today = day.getTimeInMillis() / 1000;
		long tomorrow = today + 24 * HOUR;
		switch (interval) {
		case "UNA_HORA":
			return new long[] { now + HOUR, now + 3 * HOUR };
		case "ESTA_MANANA":
			return new long[] { today + 9 * HOUR, today + 13 * HOUR };
		case "ESTA_TARDE":
			return new long[] { today + 16 * HOUR, today + 20 * HOUR };
		case "ESTA_NOCHE":
			return new long[] { today + 21 * HOUR, tomorrow };
		case "MANANA_MANANA":
			return new long[] { tomorrow + 9 * HOUR, tomorrow + 13 * HOUR };
		case "MANANA_TARDE":
			return new long[] { tomorrow + 16 * HOUR, tomorrow + 20 * HOUR };
		case "MANANA_NOCHE":
			return new long[] { tomorrow + 21 * HOUR, tomorrow + 24 * HOUR };
		case "FIN_DE_SEMANA":
			// From Saturday 10:00 to Sunday 23:00 of this week (a Sunday is in its weekend).
			int toSaturday = (Calendar.SATURDAY - day.get(Calendar.DAY_OF_WEEK) + 7) % 7;
			long saturday = today + (toSaturday == 6 ? -1 : toSaturday) * 24 * HOUR;
			return new long[] { saturday + 10 * HOUR, saturday + 47 * HOUR };
		default:
			// AHORA, and any span not known: from now, for two hours.
			return new long[] { now, now + 2 * HOUR };
		}
	}

	/** A plan as the lists show it (TabActivities.setUserActivities). */
	static JSONObject summary(Backend b, JSONObject plan) throws Exception {
		JSONObject item = new JSONObject().put("id", plan.getString("id")).put("category", plan.getString("category"))
				.put("dateStart", plan.getLong("dateStart")).put("dateEnd", plan.getLong("dateEnd"))
				.put("cancelled", plan.getBoolean("cancelled"))
				.put("number_guests", plan.getJSONArray("guests").length() + plan.getJSONArray("fbGuests").length()
						+ plan.getJSONArray("otherGuests").length())
				.put("number_comments", plan.getJSONArray("comments").length())
				.put("host", new JSONObject().put("name", b.user(plan.getString("host")).optString("name")));
		copy(plan, item, "description", "picture", "lat", "lon");
		if (plan.has("place")) {
			item.put("place", new JSONObject(plan.getJSONObject("place").toString()));
		}
		return item;
	}

	/** A plan as its screen shows it (TabActivities.getActivityInfo). */
	private static JSONObject info(Backend b, JSONObject plan) throws Exception {
		JSONObject info = new JSONObject().put("id", plan.getString("id")).put("category", plan.getString("category"))
				.put("visibility", plan.getString("visibility")).put("dateStart", plan.getLong("dateStart"))
				.put("dateEnd", plan.getLong("dateEnd")).put("cancelled", plan.getBoolean("cancelled"))
				.put("hostUser", person(b.user(plan.getString("host"))))
				.put("comments", plan.getJSONArray("comments")).put("fbGuests", plan.getJSONArray("fbGuests"));
		copy(plan, info, "description", "picture", "lat", "lon", "place");
		JSONArray guests = new JSONArray(), yes = new JSONArray(), no = new JSONArray(), arrived = new JSONArray();
		List<String> everyone = new ArrayList<String>();
		everyone.add(plan.getString("host"));
		for (int i = 0; i < plan.getJSONArray("guests").length(); i++) {
			everyone.add(plan.getJSONArray("guests").getString(i));
		}
		for (String id : everyone) {
			JSONObject user = b.user(id);
			String answer = plan.getJSONObject("rsvps").optString(id);
			if (contains(plan.getJSONArray("arrived"), id)) {
				arrived.put(person(user));
			} else if (answer.equals("YES")) {
				yes.put(person(user));
			} else if (answer.equals("NO")) {
				no.put(person(user));
			} else if (!id.equals(plan.getString("host"))) {
				guests.put(person(user));
			}
		}
		JSONArray others = new JSONArray();
		for (int i = 0; i < plan.getJSONArray("otherGuests").length(); i++) {
			others.put(new JSONObject().put("name", plan.getJSONArray("otherGuests").getJSONObject(i).getString("name")));
		}
		return info.put("guests", guests).put("rsvps_yes", yes).put("rsvps_no", no).put("arrived", arrived).put("other_guests", others);
	}

	private static JSONObject person(JSONObject user) throws Exception {
		return new JSONObject().put("id", user.getString("id")).put("name", user.optString("name")).put("picture", user.optString("picture"));
	}

	private static List<String> answered(JSONObject plan, String answer) throws Exception {
		List<String> users = new ArrayList<String>();
		JSONObject rsvps = plan.getJSONObject("rsvps");
		for (java.util.Iterator<String> it = rsvps.keys(); it.hasNext();) {
			String user = it.next();
			if (answer.equals(rsvps.getString(user))) {
				users.add(user);
			}
		}
		return users;
	}

	private static void notifyGuests(Backend b, JSONObject plan, String type) throws Exception {
		for (int i = 0; i < plan.getJSONArray("guests").length(); i++) {
			notify(b, plan, plan.getJSONArray("guests").getString(i), type);
		}
	}

	private static void notify(Backend b, JSONObject plan, String to, String type) throws Exception {
		JSONObject host = b.user(plan.getString("host"));
		String name = plan.optString("description");
		if (type.equals("ACTIVITY_CHANGE_DATE")) {
			name = String.valueOf(plan.getLong("dateStart"));
		} else if (type.equals("ACTIVITY_CHANGE_PLACE")) {
			JSONObject place = plan.getJSONObject("place");
			name = place.optString("name", place.optString("address"));
		}
		JSONObject notification = new JSONObject().put("type", type).put("id", plan.getString("id"))
				.put("name", name).put("timestamp", Backend.now()).put("sender", host.optString("name"))
				.put("category", plan.getString("category")).put("picture", host.optString("picture"))
				.put("pictureBig", host.optString("pictureBig")).put("count", 1).put("to", to);
		b.table("notifications").put(b.newId(), notification);
		AccountApi.push(b, to, type.startsWith("ACTIVITY_CHANGE") ? "ACTIVITY_CHANGE" : type, plan.getString("id"),
				host.optString("name") + ": " + plan.optString("description"));
	}

	private static void copy(JSONObject from, JSONObject to, String... fields) throws Exception {
		for (String field : fields) {
			if (from.has(field)) {
				to.put(field, from.get(field));
			}
		}
	}

	private static boolean contains(JSONArray array, String value) {
		for (int i = 0; array != null && i < array.length(); i++) {
			if (value.equals(array.optString(i))) {
				return true;
			}
		}
		return false;
	}

	/** The places data that PlacesApi serves (standin/backend/places.json); empty without it. */
	private static JSONArray places() {
		try {
			return Backend.data("places.json", "places");
		} catch (Exception e) {
			return new JSONArray();
		}
	}

	/** The name of a known place, or null. */
	private static String placeName(String id) throws Exception {
		JSONArray places = places();
		for (int i = 0; i < places.length(); i++) {
			if (places.getJSONObject(i).getString("id").equals(id)) {
				return places.getJSONObject(i).getString("name");
			}
		}
		return null;
	}

	/** The address of the known place nearest to a point, or null when none is known. */
	private static String address(double lat, double lon) throws Exception {
		JSONArray places = places();
		JSONObject nearest = null;
		for (int i = 0; i < places.length(); i++) {
			JSONObject place = places.getJSONObject(i);
			if (nearest == null || Math.hypot(place.getDouble("lat") - lat, place.getDouble("lon") - lon)
					< Math.hypot(nearest.getDouble("lat") - lat, nearest.getDouble("lon") - lon)) {
				nearest = place;
			}
		}
		return nearest == null ? null : nearest.getString("address");
	}
}
