/*
 * Robolectric tests that create chats and messages on the test base's backend through as(...),
 * then open the real chat screens the way the app reaches them, starting from the feed's side
 * menu. Rows and message texts are read from the adapters and the conversation's backing list, so
 * each check sees current data whether or not the ListView has laid it out. Each test signs in one
 * user and has other users act on the backend, then waits for the list, the conversation, the
 * device's stores or the notification manager to reflect it.
 */
package com.bridenia.mitmi.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.FENBETRA.ChatBBDD;
import com.FENBETRA.EventsData;
import com.FENBETRA.Mensaje;
import com.bridenia.mitmi.AppTestBase;
import com.bridenia.mitmi.R;
import com.bridenia.mitmi.auxClases.Comments;
import com.bridenia.mitmi.feed.FeedActivity;
import com.bridenia.mitmi.feed.FeedComments;
import com.bridenia.mitmi.friends.ChoosePicture;
import com.bridenia.mitmi.friends.NewFriendsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Chat: the chat list from the side menu, a conversation, and the push messages. */
@Config(qualifiers = "w400dp-h2000dp")
public class ChatTest extends AppTestBase {

	/**
	 * The Robolectric application, used both to open the app's local stores and to find the cache
	 * directory the test photo is written to.
	 */
	private static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** The chat between two users, started by the first as a profile does; its id. */
	private static String chat(JSONObject from, JSONObject to) throws Exception {
		// The backend answers with a JSON object whose id is the chat id; the other helpers and
		// the backend's message rows key on that id.
		return new JSONObject(as(from, "chat/start?receiver_id=" + to.getString("id") + "&sender_id=" + from.getString("id"), "GET"))
				.getString("id");
	}

	private static void say(JSONObject from, String chat, String text) throws Exception {
		// The message is posted with the given user as sender_id, so for the signed-in user it
		// counts as received whenever from is someone else.
		as(from, "chat/" + chat + "/message", "POST", "sender_id", from.getString("id"), "message", text);
	}

	private static ChatListActivity openChatList() throws Exception {
		// The list is reached as a user reaches it, from the feed's side menu, so it is created
		// with exactly the intent the feed sends.
		FeedActivity news = Robolectric.buildActivity(FeedActivity.class).setup().get();
		news.findViewById(R.id.lateralChats).performClick();
		// Idling the main looper lets work posted by the click run before the started activity is
		// looked up.
		shadowOf(Looper.getMainLooper()).idle();
		IntentForResult next = shadowOf(news).getNextStartedActivityForResult();
		// The menu starts the list for a result; the assertion fails if the click started any
		// other screen.
		assertEquals(ChatListActivity.class.getName(), next.intent.getComponent().getClassName());
		return Robolectric.buildActivity(ChatListActivity.class, next.intent).setup().get();
	}

	/** Name and last message of each row of the chat list. */
	private static List<String> rows(ChatListActivity chats) {
		// Each row comes with the name first, then the last message, for example "Ana Amiga: See
		// you at 8".
		ListView list = (ListView) chats.findViewById(R.id.listViewChatListActivity);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Asking the adapter for a new view, with no convertView, reflects its data even if
			// the ListView has not drawn the row.
			android.view.View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.textViewNameChannel)).getText() + ": "
					+ ((TextView) row.findViewById(R.id.textViewSubscribers)).getText());
		}
		return rows;
	}

	private static List<String> texts(ChatConversationActivity conversation) {
		List<String> texts = new ArrayList<String>();
		// A photo message has empty content, which is why the conversation test expects an empty
		// string in its place.
		for (Comments comment : conversation.arrayComments) {
			texts.add(comment.getContent());
		}
		return texts;
	}

	@Test
	public void theChatListShowsEachChatWithItsLastMessage() throws Exception {
		JSONObject me = newUser("Marta Chat"), ana = newUser("Ana Amiga"), bob = newUser("Bob Bueno");
		String withAna = chat(me, ana);
		say(me, withAna, "Hola Ana");
		// Ana's reply is the newer message, so the row for this chat must show it rather than
		// "Hola Ana".
		say(ana, withAna, "See you at 8");
		// Bob starts his own chat with me, giving a second row; the list holds one row per chat,
		// not per message.
		say(bob, chat(bob, me), "Bye");
		signIn(me);
		ChatListActivity chats = openChatList();
		ListView list = (ListView) chats.findViewById(R.id.listViewChatListActivity);
		await(() -> list.getAdapter().getCount() == 2);
		assertEquals(2, rows(chats).size());
		// Only membership is checked, not the order of the rows.
		assertTrue(rows(chats).toString(), rows(chats).containsAll(List.of("Bob Bueno: Bye", "Ana Amiga: See you at 8")));

		// A chat that starts while the list is open shows up.
		JSONObject carla = newUser("Carla Nueva");
		// Carla's chat is created after the list is open; the count reaching three shows the open
		// list picks it up without being reopened.
		say(carla, chat(carla, me), "Hi Marta");
		await(() -> list.getAdapter().getCount() == 3);
		assertTrue(rows(chats).contains("Carla Nueva: Hi Marta"));
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void aConversationSendsTextAndPhotoAndShowsTheOthersNewMessages() throws Exception {
		JSONObject me = newUser("Nora Talk"), ana = newUser("Ana Talk");
		// Ana starts the chat, so from my side the other participant is Ana and the header must
		// show her name.
		String chat = chat(ana, me);
		say(ana, chat, "Dinner tonight?");
		signIn(me);
		ChatListActivity chats = openChatList();
		ListView list = (ListView) chats.findViewById(R.id.listViewChatListActivity);
		await(() -> list.getAdapter().getCount() == 1);
		list.getAdapter().getView(0, null, list).findViewById(R.id.linearLayoutChannels).performClick();
		// The row click starts the conversation for a result; its intent is used to build the real
		// activity.
		Intent open = shadowOf(chats).getNextStartedActivityForResult().intent;
		ChatConversationActivity conversation = Robolectric.buildActivity(ChatConversationActivity.class, open).setup().get();
		await(() -> texts(conversation).equals(List.of("Dinner tonight?")));
		assertEquals("Ana Talk", ((TextView) conversation.findViewById(R.id.textViewFeedCommentsName)).getText().toString());

		// A text; one that cannot be sent leaves the list and comes back to the box
		EditText box = (EditText) conversation.findViewById(R.id.buttonTabACtivityCommentsTextSend);
		box.setText("Yes, at 9");
		// While offline the send fails: the text goes back into the box and the shown list stays
		// at the one received message.
		backend.setOnline(false);
		conversation.findViewById(R.id.buttonTabActivityCommentsSend).performClick();
		await(() -> box.getText().toString().equals("Yes, at 9"));
		assertEquals(List.of("Dinner tonight?"), texts(conversation));
		backend.setOnline(true);
		// Back online the same text is sent again; success is checked on the backend's messages
		// table, not on the screen.
		conversation.findViewById(R.id.buttonTabActivityCommentsSend).performClick();
		await(() -> messages(chat).toString().contains("Yes, at 9"));

		// A photo, picked from the gallery
		conversation.findViewById(R.id.buttonTabActivityCommentsPhoto).performClick();
		// The photo flow chains two results: the picker's result goes to ChoosePicture, and
		// ChoosePicture's own result and code are then handed to the conversation.
		Intent chooseIntent = shadowOf(conversation).getNextStartedActivityForResult().intent;
		ChoosePicture choose = Robolectric.buildActivity(ChoosePicture.class, chooseIntent).setup().get();
		// Item 0 of the dialog ChoosePicture shows is the choice that starts the picker read on
		// the next line.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent pick = shadowOf(choose).getNextStartedActivityForResult().intent;
		File photo = new File(context().getCacheDir(), "table.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// A real PNG is written so the app has an image file it can read and upload.
			Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(choose).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		shadowOf(conversation).receiveResult(chooseIntent, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
		// Three rows for this chat: Ana's question, my text and the photo, so index 2 below is the
		// photo.
		await(() -> messages(chat).length() == 3);
		String url = messages(chat).getJSONObject(2).getString("picture");
		assertTrue(url, url.contains("/pictures/"));
		await(() -> url.equals(conversation.arrayComments.get(conversation.arrayComments.size() - 1).getPicture()));

		// Ana answers (a second later) while the conversation is open: it shows below the messages shown, and is kept on the device.
		long sent = messages(chat).getJSONObject(2).getLong("timestamp");
		// Waiting until the wall clock passes the photo's whole-second timestamp gives Ana's reply
		// a later timestamp than the photo.
		await(() -> System.currentTimeMillis() / 1000 > sent);
		say(ana, chat, "Great, see you");
		await(() -> texts(conversation).contains("Great, see you"));
		// Her answer is shown after the photo, whose content is empty.
		assertEquals(List.of("Dinner tonight?", "Yes, at 9", "", "Great, see you"), texts(conversation));
		assertTrue(notifications().isEmpty());
		List<String> kept = new ArrayList<String>();
		// ChatBBDD is the store on the device; containsAll requires only Ana's two messages to be
		// kept there.
		for (Mensaje m : new ChatBBDD(context()).getMensajes(chat)) {
			kept.add(m.getTexto());
		}
		assertTrue(kept.toString(), kept.containsAll(List.of("Dinner tonight?", "Great, see you")));
	}

	/**
	 * Collects this chat's messages in the iteration order of the backend table; index 2 in the
	 * test above is read from this order.
	 */
	private static JSONArray messages(String chat) throws Exception {
		JSONArray messages = new JSONArray();
		for (JSONObject m : backend.table("messages").values()) {
			if (m.getString("chat_id").equals(chat)) {
				messages.put(m);
			}
		}
		return messages;
	}

	@Test
	public void pushMessagesPostTheirNotificationOnlyWhenOn() throws Exception {
		JSONObject me = newUser("Olga Push"), ana = newUser("Ana Push");
		signIn(me);
		String chat = chat(ana, me);
		say(ana, chat, "Are you there?");
		// Each push gives one notification: a chat message, then a friend request, then a plan
		// invitation, taking the count to 1, 2 and 3.
		await(() -> notifications().size() == 1);
		as(ana, "user/" + ana.getString("id"), "POST", "friend_id", me.getString("id"));
		await(() -> notifications().size() == 2);
		// user_ids is a list of ids, each followed by a comma, here only mine.
		as(ana, "activity/" + ana.getString("id"), "POST", "description", "Picnic", "category", "OTROS", "user_ids", me.getString("id") + ",");
		await(() -> notifications().size() == 3);
		List<String> screens = new ArrayList<String>();
		for (Notification notification : notifications()) {
			screens.add(opens(notification));
		}
		assertTrue(screens.toString(), screens.containsAll(List.of(ChatConversationActivity.class.getName(),
				NewFriendsActivity.class.getName(), FeedComments.class.getName())));
		Notification chatNotification = notifications().stream().filter(n -> opens(n).equals(ChatConversationActivity.class.getName())).findFirst().get();
		// The chat notification's PendingIntent carries the chat id under the chatID extra.
		assertEquals(chat, shadowOf(chatNotification.contentIntent).getSavedIntent().getStringExtra("chatID"));

		// Chat notifications off: a chat message posts none; a plan's does.
		manager().cancelAll();
		notificationSetting(1); // chat
		EventsData events = new EventsData(context());
		int chats = events.getTotalTabla(EventsData.nombreTabla_Chat);
		say(ana, chat, "Hello?");
		// The push is still stored in the local Chat table, so its row count rising by one shows
		// it was handled and the empty check below is meaningful.
		await(() -> events.getTotalTabla(EventsData.nombreTabla_Chat) == chats + 1);
		settle();
		assertTrue(notifications().isEmpty());
		as(ana, "activity/" + ana.getString("id"), "POST", "description", "Cinema", "category", "OTROS", "user_ids", me.getString("id") + ",");
		await(() -> notifications().size() == 1);
		// The plan push still notifies while only chat notifications are off.
		assertEquals(FeedComments.class.getName(), opens(notifications().get(0)));

		// All off: none at all.
		manager().cancelAll();
		notificationSetting(0); // all
		String theatre = as(ana, "activity/" + ana.getString("id"), "POST", "description", "Theatre", "category", "OTROS", "user_ids", me.getString("id") + ",");
		// as returns the new plan's id, and finding it in the local events table shows this push
		// arrived even though nothing may be posted.
		await(() -> events.existid(EventsData.nombreTabla_Eventos, theatre));
		settle();
		assertTrue(notifications().isEmpty());
	}
}
