/*
 * Stand-in backend (see Backend): the calls for chats, messages and notifications.
 * Tables: "chats" {id, members: [user ids], timestamp}; "messages" {id, chat_id, sender_id, message,
 * picture, timestamp}; "notifications", which every area fills: a NOTIFICATION as the app reads it
 * ({type, id, name, timestamp, sender, category, picture, pictureBig, count, pingpong}, "id" being
 * the item it is about) plus "to", the user it is for; a plan's news among them is kept as one
 * notification a plan and type, counting what came since the last fetch, as the messages tab reads it.
 */
package standin.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChatApi {

	/** A notification as the app reads it: without "to". */
	private static JSONObject out(JSONObject n) throws Exception {
		JSONObject out = new JSONObject(n.toString());
		out.remove("to");
		return out;
	}

	static void register(final Backend b) {

		// A user's notifications, as kept (without "to"). A plan's news (a comment, a new time or
		// place, a cancellation) stays as one notification a plan and type, the latest, whose "count"
		// is how many came since the last fetch (0 once handed over), as the messages tab adds them up.
		b.route("GET", "user/(\\w+)/notifications", r -> {
			JSONArray notifications = new JSONArray();
			Map<String, JSONObject> news = new LinkedHashMap<String, JSONObject>();
			List<JSONObject> merged = new ArrayList<JSONObject>();
			for (JSONObject n : b.table("notifications").values()) {
				if (r.group(1).equals(n.optString("to"))) {
					String type = n.optString("type");
					if (type.equals("ACTIVITY_COMMENT") || type.startsWith("ACTIVITY_CHANGE")) {
						JSONObject earlier = news.put(type + " " + n.optString("id"), n);
						if (earlier != null) {
							merged.add(earlier);
							n.put("count", n.optInt("count") + earlier.optInt("count"));
						}
					} else {
						notifications.put(out(n));
					}
				}
			}
			b.table("notifications").values().removeAll(merged);
			for (JSONObject n : news.values()) {
				notifications.put(out(n));
				n.put("count", 0);
			}
			return notifications;
		});

		// Deletes the user's notifications about notification_id.
		b.route("POST", "user/(\\w+)/notification", r -> {
			Iterator<JSONObject> it = b.table("notifications").values().iterator();
			while (it.hasNext()) {
				JSONObject n = it.next();
				if (r.group(1).equals(n.optString("to")) && n.optString("id").equals(r.param("notification_id"))) {
					it.remove();
				}
			}
			return "";
		});

		// The user's chats, latest first, each with the other user and its messages.
		b.route("GET", "chat", r -> {
			String me = r.param("user_id", "");
			List<JSONObject> chats = new ArrayList<JSONObject>();
			for (JSONObject chat : b.table("chats").values()) {
				if (members(chat).contains(me)) {
					chats.add(chat);
				}
			}
			chats.sort((c1, c2) -> Long.compare(c2.optLong("timestamp"), c1.optLong("timestamp")));
			JSONArray array = new JSONArray();
			for (JSONObject chat : chats) {
				array.put(chat(b, chat, me, 0));
			}
			return array;
		});

		// The chat between sender and receiver, started if there is none.
		b.route("GET", "chat/start", r -> {
			String me = r.param("sender_id", ""), other = r.param("receiver_id", "");
			if (b.user(me) == null || b.user(other) == null || me.equals(other)) {
				return null;
			}
			for (JSONObject chat : b.table("chats").values()) {
				List<String> members = members(chat);
				if (members.contains(me) && members.contains(other)) {
					return chat(b, chat, me, 0);
				}
			}
			JSONObject chat = b.insert("chats", new JSONObject().put("members", new JSONArray().put(me).put(other))
					.put("timestamp", Backend.now()));
			return chat(b, chat, me, 0);
		});

		// A chat's messages, oldest first; with ts, those sent at ts or later.
		b.route("GET", "chat/(\\w+)/messages", r -> {
			JSONObject chat = b.table("chats").get(r.group(1));
			if (chat == null || !members(chat).contains(r.param("viewer_id", ""))) {
				return null;
			}
			return messages(b, chat.getString("id"), Long.parseLong(r.param("ts", "0")));
		});

		// Sends a message, text or photo (file part "picture"): a photo's reply is its URL.
		// The other member gets a push (CHAT, the chat's id).
		b.route("POST", "chat/(\\w+)/message", r -> {
			JSONObject chat = b.table("chats").get(r.group(1));
			String sender = r.param("sender_id", "");
			if (chat == null || !members(chat).contains(sender)) {
				return null;
			}
			String picture = r.files.containsKey("picture") ? b.savePicture(r.files.get("picture")) : "";
			long now = Backend.now();
			b.insert("messages", new JSONObject().put("chat_id", chat.getString("id")).put("sender_id", sender)
					.put("message", r.param("message", "")).put("picture", picture).put("timestamp", now));
			chat.put("timestamp", now);
			String name = b.user(sender).optString("name");
			for (String member : members(chat)) {
				if (!member.equals(sender)) {
					AccountApi.push(b, member, "CHAT", chat.getString("id"),
							name + ": " + (picture.isEmpty() ? r.param("message", "") : "(photo)"));
				}
			}
			return picture.isEmpty() ? "" : picture;
		});
	}

	private static List<String> members(JSONObject chat) {
		List<String> members = new ArrayList<String>();
		JSONArray array = chat.optJSONArray("members");
		for (int i = 0; array != null && i < array.length(); i++) {
			members.add(array.optString(i));
		}
		return members;
	}

	/** A chat as the app reads it, seen by the user "me". */
	private static JSONObject chat(Backend b, JSONObject chat, String me, long since) throws Exception {
		JSONObject out = new JSONObject().put("id", chat.getString("id")).put("timestamp", chat.optLong("timestamp"));
		for (String member : members(chat)) {
			if (!member.equals(me)) {
				out.put("recipient", person(b, member).put("picture_big", b.user(member).optString("pictureBig")));
			}
		}
		return out.put("messages", messages(b, chat.getString("id"), since));
	}

	private static JSONArray messages(Backend b, String chatId, long since) throws Exception {
		JSONArray array = new JSONArray();
		for (JSONObject m : b.table("messages").values()) {
			if (m.getString("chat_id").equals(chatId) && m.getLong("timestamp") >= since) {
				array.put(new JSONObject().put("id", m.getString("id")).put("message", m.getString("message"))
						.put("picture", m.getString("picture")).put("timestamp", m.getLong("timestamp"))
						.put("commenter_id", m.getString("sender_id")).put("sender", person(b, m.getString("sender_id"))));
			}
		}
		return array;
	}

	private static JSONObject person(Backend b, String id) throws Exception {
		JSONObject user = b.user(id);
		return new JSONObject().put("id", id).put("name", user.optString("name"))
				.put("picture", user.optString("picture")).put("pictureBig", user.optString("pictureBig"));
	}
}
