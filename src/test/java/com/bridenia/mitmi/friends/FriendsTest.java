/*
 * Exercises the friends features against the in-memory backend. It covers the friends tab of Tabs
 * with its sections and search filter, and AddFriends searches leading to FoundFriends: by name,
 * from the address book, from Facebook and from Twitter accounts. It also covers requests accepted
 * from two profile screens, a friend's profile details, a chat, a plan and deleting a friend.
 * Where AddFriends starts FoundFriends, the test waits for the start, pauses AddFriends as the
 * system would, then takes FoundFriends with next(). Lists are read by drawing them and building
 * every row through the adapter. AddressBook answers contact queries from a static list that each
 * test fills.
 */
package com.bridenia.mitmi.friends;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.bridenia.mitmi.AppTestBase;
import com.bridenia.mitmi.R;
import com.bridenia.mitmi.Tabs;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

/** The friends list, finding and adding friends, requests, profiles. */
public class FriendsTest extends AppTestBase {

	static void request(JSONObject from, JSONObject to) throws Exception {
		// Writes a pending friendship row straight into the backend, unlike sendRequest, which
		// goes through the app's endpoint.
		backend.insert("friendships", new JSONObject().put("from", from.getString("id")).put("to", to.getString("id")).put("status", "REQUESTED"));
	}

	/** Draws the list as the screen does after a change. */
	static void draw(ListView list) {
		// Drawing onto an offscreen bitmap of the list's size makes the ListView take a pending
		// data change as a screen frame would. Bitmap.createBitmap throws if the width or height
		// is zero, so the list must already be laid out.
		list.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(list.getWidth(), list.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
	}

	private static String rows(ListView list) {
		draw(list);
		ListAdapter adapter = list.getAdapter();
		StringBuilder s = new StringBuilder();
		// A null adapter yields an empty string, so callers can poll this before the list is set.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			android.view.View row = adapter.getView(i, null, list);
			android.widget.TextView name = row.findViewById(R.id.textViewNameChannel);
			// Rows with a name view are people; the rest are section headers in brackets, and each
			// entry ends with ";".
			s.append(name != null ? name.getText() : "[" + ((android.widget.TextView) row.findViewById(R.id.listTextView)).getText() + "]").append(";");
		}
		return s.toString();
	}

	@Test
	public void theFriendsTabShowsRequestsSuggestionsAndFriendsAndTheSearchFilters() throws Exception {
		JSONObject me = newUser("Marta List"), ana = newUser("Ana Amiga"), bob = newUser("Bob Suggested"), carl = newUser("Carl Asks");
		befriend(me, ana);
		befriend(ana, bob);
		// The incoming request, the friend's friend as suggestion and the one friend give three
		// sections of one person each, so six rows with headers.
		request(carl, me);
		signIn(me);
		Tabs tabs = Robolectric.buildActivity(Tabs.class).setup().get();
		TabFriends tab = (TabFriends) tabs.getLocalActivityManager().getCurrentActivity();
		ListView list = tab.findViewById(android.R.id.list);
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 6);
		assertEquals("[Friend requests];Carl Asks;[Suggestions];Bob Suggested;[My friends];Ana Amiga;", rows(list));
		((EditText) tab.findViewById(R.id.editTextSearchFriends)).setText("ana");
		// Typing "ana" keeps only the matching friend; sections left empty drop their headers, so
		// the count falls to 2.
		await(() -> list.getAdapter().getCount() == 2);
		assertEquals("[My friends];Ana Amiga;", rows(list));
	}

	/** The row view of the found person with that name. */
	static View foundRow(FoundFriends found, String name) {
		ListView list = found.findViewById(R.id.listViewFoundFriends);
		// Returns null when no row matches, so a caller's findViewById on the result would throw
		// NullPointerException.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			android.widget.TextView text = row.findViewById(R.id.textViewNameFriendsFound);
			if (text != null && name.contentEquals(text.getText())) {
				return row;
			}
		}
		return null;
	}

	/** The names of the people found, or null while the list is being changed. */
	static String foundNames(FoundFriends found) {
		try {
			StringBuilder names = new StringBuilder();
			ListView list = found.findViewById(R.id.listViewFoundFriends);
			draw(list);
			// Rows without a name view are skipped. The adapter's count and its data can disagree
			// while results arrive, which shows up as IndexOutOfBoundsException.
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				android.widget.TextView text = list.getAdapter().getView(i, null, list).findViewById(R.id.textViewNameFriendsFound);
				if (text != null) {
					names.append(text.getText()).append(";");
				}
			}
			return names.toString();
		} catch (IndexOutOfBoundsException e) {
			// A null never equals the expected string, so await polling simply retries.
			return null;
		}
	}

	@Test
	public void searchingByNameFindsThePersonAndAddingSendsTheRequest() throws Exception {
		JSONObject me = newUser("Nora Finder"), zoe = newUser("Zoe Unique");
		signIn(me);
		Tabs tabs = Robolectric.buildActivity(Tabs.class).setup().get();
		TabFriends tab = (TabFriends) tabs.getLocalActivityManager().getCurrentActivity();
		tab.findViewById(R.id.buttonProfileTabFriend).performClick();
		ActivityController<AddFriends> add = next(AddFriends.class);
		((EditText) add.get().findViewById(R.id.editTextAddMitmi)).setText("zoe unique");
		add.get().findViewById(R.id.buttonAddSearchMitmi).performClick();
		// The search answers asynchronously; peeking leaves the started intent in place for next()
		// to take.
		await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		// AddFriends is paused as the system would pause it before FoundFriends comes up.
		add.pause();
		ActivityController<FoundFriends> found = next(FoundFriends.class);
		foundRow(found.get(), "Zoe Unique").findViewById(R.id.buttonAddFriends).performClick();
		await(() -> found.get().isFinishing());
		// The friendship from the signed-in user to the found user is stored as REQUESTED.
		assertEquals("REQUESTED", standin.backend.AccountApi.friendship(backend, me.getString("id"), zoe.getString("id")).getString("status"));
	}

	/** The device's address book: contacts with one email each (and a phone when given). */
	public static class AddressBook extends android.content.ContentProvider {
		/**
		 * Shared by every test, so each one clears it before filling; each entry is name, email
		 * and an optional phone.
		 */
		static final java.util.List<String[]> contacts = new java.util.ArrayList<String[]>();

		@Override
		public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Queries on the phone content URI return only contacts with a phone, with the phone
			// in data1; any other URI returns every contact with its email in data1.
			boolean phones = uri.toString().startsWith(android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString());
			android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[] { "contact_id", "display_name", "data1" });
			for (int i = 0; i < contacts.size(); i++) {
				String[] c = contacts.get(i);
				if (!phones || c.length > 2) {
					// contact_id is the 1-based list position, so a contact has the same id in
					// both kinds of query.
					cursor.addRow(new Object[] { String.valueOf(i + 1), c[0], phones ? c[2] : c[1] });
				}
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			// Returning true reports the provider as loaded.
			return true;
		}

		@Override
		public String getType(android.net.Uri uri) {
			// The remaining operations are not used by these tests and return null or zero.
			return null;
		}

		@Override
		public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
			return null;
		}

		@Override
		public int delete(android.net.Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static ActivityController<AddFriends> openAddFriends(JSONObject me) throws Exception {
		signIn(me);
		Tabs tabs = Robolectric.buildActivity(Tabs.class).setup().get();
		// The current tab activity is the friends tab, whose profile button opens AddFriends.
		tabs.getLocalActivityManager().getCurrentActivity().findViewById(R.id.buttonProfileTabFriend).performClick();
		return next(AddFriends.class);
	}

	/** Waits for AddFriends to open FoundFriends, pauses it as the system does, and opens FoundFriends. */
	private static ActivityController<FoundFriends> found(ActivityController<AddFriends> add) throws Exception {
		await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		add.pause();
		return next(FoundFriends.class);
	}

	@Test
	public void theAddressBookFindsUsersAndInvitesTheOthersByEmail() throws Exception {
		JSONObject me = newUser("Olga Contacts"), yara = newUser("Yara Inapp");
		// The list is static, so entries from an earlier test would otherwise remain.
		AddressBook.contacts.clear();
		AddressBook.contacts.add(new String[] { "Yara", yara.getString("email") });
		// The first contact's email belongs to an app user; this one's does not, and it has a
		// phone.
		AddressBook.contacts.add(new String[] { "Xavi", "xavi.out@example.com", "+34 600 000 001" });
		Robolectric.setupContentProvider(AddressBook.class, android.provider.ContactsContract.AUTHORITY);
		ActivityController<AddFriends> add = openAddFriends(me);
		add.get().findViewById(R.id.buttonAddAgenda).performClick();
		FoundFriends found = found(add).get();
		// Contacts who are users come first, then the invite-all entry, then the others.
		assertEquals("Yara Inapp;Invite all your contacts;Xavi;", foundNames(found));
		foundRow(found, "Xavi").findViewById(R.id.buttonAddFriends).performClick();
		// Adding a contact who is not a user sends an email invitation and removes the row.
		await(() -> "Yara Inapp;Invite all your contacts;".equals(foundNames(found)));
		boolean invited = false;
		for (JSONObject i : backend.table("invitations").values()) {
			// The flag accumulates over every invitation, so any single match by sender and email
			// passes.
			invited |= i.getString("from").equals(me.getString("id")) && i.getString("email").equals("xavi.out@example.com");
		}
		assertTrue(invited);
	}

	@Test
	public void facebookFriendsInTheAppCanBeAdded() throws Exception {
		JSONObject me = newUser("Pia Facebook"), fiona = newUser("Fiona Face");
		// newId makes the token unique for this test, so it cannot match another test's account
		// row.
		String token = "fb-device-" + backend.newId();
		// The same token is put on the signed-in user's account row below, which links the device
		// to that account and its friends list.
		RuntimeEnvironment.getApplication().getSharedPreferences("facebook-standin", 0).edit()
				.putString("account:YOUR_FACEBOOK_APP_ID", token).commit();
		JSONObject inApp = backend.insert("facebook_accounts", new JSONObject().put("name", "Fiona Face").put("user", fiona.getString("id")));
		JSONObject notIn = backend.insert("facebook_accounts", new JSONObject().put("name", "Felix Notyet"));
		// The user's account lists two friend accounts: one tied to an app user and one not.
		backend.insert("facebook_accounts", new JSONObject().put("token", token).put("user", me.getString("id"))
				.put("friends", new org.json.JSONArray().put(inApp.getString("id")).put(notIn.getString("id"))));
		ActivityController<AddFriends> add = openAddFriends(me);
		add.get().findViewById(R.id.buttonAddFacebook).performClick();
		FoundFriends found = found(add).get();
		assertEquals("Fiona Face;Invite your Facebook friends;Felix Notyet;", foundNames(found));
		foundRow(found, "Fiona Face").findViewById(R.id.buttonAddFriends).performClick();
		// The added app user leaves the list and the rest stays.
		await(() -> "Invite your Facebook friends;Felix Notyet;".equals(foundNames(found)));
		assertEquals("REQUESTED", standin.backend.AccountApi.friendship(backend, me.getString("id"), fiona.getString("id")).getString("status"));
	}

	@Test
	public void twitterConnectsListsWhomTheUserFollowsAndSearchesAndInvitesThere() throws Exception {
		JSONObject me = newUser("Quim Twitter");
		ActivityController<AddFriends> add = openAddFriends(me);
		add.get().findViewById(R.id.buttonAddTwitter).performClick();
		ActivityController<com.bridenia.mitmi.feed.ConnectTwitter> connect = next(com.bridenia.mitmi.feed.ConnectTwitter.class);
		// ConnectTwitter finishes by itself and leaves a token in Prefs under "twitterToken". The
		// account rows are inserted only after that, so the user's row can carry that token.
		await(() -> connect.get().isFinishing());
		String token = com.bridenia.mitmi.c2dm.Prefs.get(RuntimeEnvironment.getApplication()).getString("twitterToken", "");
		String tina = "tina" + me.getString("id"), ulla = "ulla" + me.getString("id");
		backend.insert("twitter_accounts", new JSONObject().put("screen_name", tina).put("name", "Tina Tweet"));
		backend.insert("twitter_accounts", new JSONObject().put("screen_name", ulla).put("name", "Ulla Searched"));
		backend.insert("twitter_accounts", new JSONObject().put("token", token).put("user", me.getString("id"))
				.put("follows", new org.json.JSONArray().put(tina)));
		// Pausing and resuming AddFriends, as returning from the connect screen would, makes it go
		// on to start FoundFriends.
		add.pause().resume();
		FoundFriends found = found(add).get();
		// Only the followed account is listed, not every account in the table.
		assertEquals("Tina Tweet;", foundNames(found));
		((EditText) found.findViewById(R.id.editTextSearchFriend)).setText(ulla);
		// The search goes by screen name and replaces the list with the match.
		found.findViewById(R.id.buttonSearchFriend).performClick();
		await(() -> "Ulla Searched;".equals(foundNames(found)));
		foundRow(found, "Ulla Searched").findViewById(R.id.buttonAddFriends).performClick();
		// Adding an account that is not an app user records an invitation there and closes the
		// screen.
		await(() -> found.isFinishing());
		boolean invited = false;
		for (JSONObject i : backend.table("twitter_invitations").values()) {
			invited |= i.getString("from").equals(me.getString("id")) && i.getString("screen_name").equals(ulla);
		}
		assertTrue(invited);
	}

	@Test
	public void aSearchWithoutMatchesSaysSoAndAShortOneAsksNothing() throws Exception {
		ActivityController<AddFriends> add = openAddFriends(newUser("Rosa Short"));
		EditText search = add.get().findViewById(R.id.editTextAddMitmi);
		String noResults = add.get().getString(R.string.noResults);
		search.setText("nobody by this name");
		add.get().findViewById(R.id.buttonAddSearchMitmi).performClick();
		// A search with no match shows the noResults toast once.
		await(() -> noResultsShown(noResults) == 1);
		search.setText("zz");
		add.get().findViewById(R.id.buttonAddSearchMitmi).performClick();
		// The pause and an await that passes at once give a request for the two-letter query time
		// to land; the count staying at one shows none was made.
		Thread.sleep(500);
		await(() -> true);
		assertEquals(1, noResultsShown(noResults));
		// The keyboard's search key
		search.setText("nobody here");
		// The keyboard's search action runs the same search as the button.
		search.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
		await(() -> noResultsShown(noResults) == 2);
		// No search found anyone, so no screen was started at all.
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	private static int noResultsShown(String noResults) {
		int shown = 0;
		for (android.widget.Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
			// The toast's text is read by reflection from its shadow's "text" field, and only
			// exact matches are counted.
			shown += noResults.equals(org.robolectric.util.ReflectionHelpers.getField(org.robolectric.shadow.api.Shadow.extract(toast), "text")) ? 1 : 0;
		}
		return shown;
	}

	/** The user sends a friend request to another from their phone, as AddFriends does. */
	static void sendRequest(JSONObject from, JSONObject to) throws Exception {
		// Posts friend_id to the sender's own user endpoint while acting as the sender, creating
		// the request the same way the app does.
		as(from, "user/" + from.getString("id"), "POST", "friend_id", to.getString("id"));
	}

	@Test
	public void aRequestInTheFriendsListIsAcceptedFromTheProfile() throws Exception {
		JSONObject me = newUser("Sara Accept"), carl = newUser("Carl Request");
		sendRequest(carl, me);
		signIn(me);
		Tabs tabs = Robolectric.buildActivity(Tabs.class).setup().get();
		TabFriends tab = (TabFriends) tabs.getLocalActivityManager().getCurrentActivity();
		ListView list = tab.findViewById(android.R.id.list);
		// Two rows: the requests header and the one request.
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		list.getAdapter().getView(1, null, list).findViewById(R.id.linearLayoutChannels).performClick();
		NewFriendsActivity profile = next(NewFriendsActivity.class).get();
		android.widget.Button accept = profile.findViewById(R.id.buttonFriendTabBar);
		// The button shows once the profile has loaded; after accepting it is hidden again.
		await(() -> accept.getVisibility() == View.VISIBLE);
		assertEquals(profile.getString(R.string.buttonAcceptFriend), accept.getText().toString());
		accept.performClick();
		await(() -> accept.getVisibility() == View.GONE);
		assertTrue(standin.backend.AccountApi.areFriends(backend, me.getString("id"), carl.getString("id")));
	}

	@Test
	public void theRequestChosenInTheMessagesIsTheOneShownAndAccepted() throws Exception {
		JSONObject me = newUser("Tere Messages"), carl = newUser("Carl First"), dana = newUser("Dana Second");
		sendRequest(carl, me);
		sendRequest(dana, me);
		// Making the second requester's notification 100 older puts it at position 1 in the
		// messages list. Clicking there must open that requester, not the first one.
		for (JSONObject n : backend.table("notifications").values()) {
			if (n.getString("id").equals(dana.getString("id"))) {
				n.put("timestamp", n.getLong("timestamp") - 100);
			}
		}
		signIn(me);
		ListView list = PingPongTest.messages().findViewById(android.R.id.list);
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		list.getAdapter().getView(1, null, list).findViewById(R.id.linearLayoutMessageInvitations).performClick();
		FriendsActivity profile = next(FriendsActivity.class).get();
		assertEquals("Dana Second", ((android.widget.TextView) profile.findViewById(R.id.textViewActivityFriendsName)).getText().toString());
		// On a profile opened from a request this button accepts it, and only that request becomes
		// a friendship.
		profile.findViewById(R.id.buttonFriendSendPingPong).performClick();
		await(() -> standin.backend.AccountApi.areFriends(backend, me.getString("id"), dana.getString("id")));
		assertTrue(!standin.backend.AccountApi.areFriends(backend, me.getString("id"), carl.getString("id")));
	}

	@Test
	public void aFriendsProfileShowsTheInfoAndStartsAChat() throws Exception {
		JSONObject me = newUser("Uma Profile"), ana = newUser("Ana Perfil"), bob = newUser("Bob Other");
		befriend(me, ana);
		befriend(ana, bob);
		// The status content is expected as the bio, and the one channel subscription as an
		// interests count of 1.
		backend.user(ana.getString("id")).put("status", new JSONObject().put("content", "Hiking today"));
		backend.insert("channels", new JSONObject().put("name", "Climbing").put("subscribers", new org.json.JSONArray().put(ana.getString("id"))));
		signIn(me);
		Tabs tabs = Robolectric.buildActivity(Tabs.class).setup().get();
		TabFriends tab = (TabFriends) tabs.getLocalActivityManager().getCurrentActivity();
		ListView list = tab.findViewById(android.R.id.list);
		// Four rows: two headers, one suggestion and one friend at position 3.
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
		assertEquals("[Suggestions];Bob Other;[My friends];Ana Perfil;", rows(list));
		list.getAdapter().getView(3, null, list).findViewById(R.id.linearLayoutChannels).performClick();
		NewFriendsActivity profile = next(NewFriendsActivity.class).get();
		android.widget.TextView friends = profile.findViewById(R.id.textFriendNumFriends);
		// The friend count of 2 is the viewer plus the friend's other friend.
		await(() -> "2".contentEquals(friends.getText()));
		assertEquals("1", ((android.widget.TextView) profile.findViewById(R.id.textFriendNumInterests)).getText().toString());
		assertEquals("Hiking today", ((android.widget.TextView) profile.findViewById(R.id.textFriendBio)).getText().toString());
		assertEquals(View.VISIBLE, profile.findViewById(R.id.imageButtonFriendTabBar).getVisibility());
		profile.findViewById(R.id.buttonFriendChat).performClick();
		await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(com.bridenia.mitmi.chat.ChatConversationActivity.class.getName(), chat.getComponent().getClassName());
		// The chat's recipient is the friend whose profile is open.
		assertEquals(ana.getString("id"), ((com.bridenia.mitmi.auxClases.Chats) chat.getSerializableExtra("chat")).getRecipient().getUserID());
	}

	@Test
	public void theOlderProfileListsFriendsAndInterestsCallsAndStartsAPlan() throws Exception {
		JSONObject me = newUser("Vera Old"), ana = newUser("Ana Lists"), bob = newUser("Bob Listed");
		befriend(me, ana);
		befriend(ana, bob);
		backend.insert("channels", new JSONObject().put("name", "Sailing").put("subscribers", new org.json.JSONArray().put(ana.getString("id"))));
		backend.insert("interests", new JSONObject().put("name", "Cooking").put("likedBy", new org.json.JSONArray().put(ana.getString("id"))));
		java.util.Calendar born = java.util.Calendar.getInstance();
		born.add(java.util.Calendar.YEAR, -30);
		born.add(java.util.Calendar.DAY_OF_MONTH, 1);
		// The birthday, stored in seconds, is one day short of thirty years ago; the thirtieth
		// birthday is tomorrow, so the age shown is 29.
		backend.user(ana.getString("id")).put("birthday", born.getTimeInMillis() / 1000).put("phone", "600 111 222");
		signIn(me);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FriendsActivity.class).putExtra("userID", ana.getString("id")).putExtra("me", false);
		FriendsActivity profile = Robolectric.buildActivity(FriendsActivity.class, intent).setup().get();
		assertEquals("29 years old", ((android.widget.TextView) profile.findViewById(R.id.textViewActivityFriendsBirthday)).getText().toString());
		ListView list = profile.findViewById(R.id.listViewArrayFriends);
		// The friends list starts with the friend's two friends.
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		profile.findViewById(R.id.buttonActivityFriendsInterests).performClick();
		// Switching to interests refills the list with the channel and then the liked interest.
		// The wait is on child views, because they change only after layout.
		await(() -> list.getChildCount() == 2 && list.getChildAt(0).findViewById(R.id.textViewNameChannel) != null
				&& "Sailing".contentEquals(((android.widget.TextView) list.getChildAt(0).findViewById(R.id.textViewNameChannel)).getText()));
		View interest = list.getChildAt(1);
		assertTrue(interest.isShown());
		interest.findViewById(R.id.linearLayoutChannels).performClick();
		// The interest row opens InterestsActivity with the interest's name as the "name" extra.
		Intent interestOpened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(com.bridenia.mitmi.activities.InterestsActivity.class.getName(), interestOpened.getComponent().getClassName());
		assertEquals("Cooking", interestOpened.getStringExtra("name"));
		profile.findViewById(R.id.buttonFriendSendPingPong).performClick();
		shadowOf(profile).clickMenuItem(R.id.tab_call);
		Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The stored phone loses its spaces in the dial URI.
		assertEquals("tel:600111222", dial.getDataString());
		profile.findViewById(R.id.buttonStartPlan).performClick();
		await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		assertEquals(com.bridenia.mitmi.activities.ActivityInfo.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		boolean planWithAna = false;
		for (JSONObject plan : backend.table("plans").values()) {
			// A plan matches if its JSON mentions both user ids anywhere.
			planWithAna |= plan.toString().contains(ana.getString("id")) && plan.toString().contains(me.getString("id"));
		}
		assertTrue(planWithAna);
	}

	@Test
	public void aDeletedFriendLeavesTheBackendAndTheList() throws Exception {
		JSONObject me = newUser("Wanda Delete"), ana = newUser("Ana Gone"), eva = newUser("Eva Stays");
		befriend(me, ana);
		befriend(me, eva);
		signIn(me);
		Tabs tabs = Robolectric.buildActivity(Tabs.class).setup().get();
		TabFriends tab = (TabFriends) tabs.getLocalActivityManager().getCurrentActivity();
		ListView list = tab.findViewById(android.R.id.list);
		// Three rows: the friends header and two friends; position 1 is the friend to delete.
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		list.getAdapter().getView(1, null, list).findViewById(R.id.linearLayoutChannels).performClick();
		// Peeking keeps the intent for next() and also holds it so the result can be handed back
		// to the tab later.
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		NewFriendsActivity profile = next(NewFriendsActivity.class).get();
		await(() -> profile.findViewById(R.id.imageButtonFriendTabBar).getVisibility() == View.VISIBLE);
		// The delete item is chosen from the context menu and confirmed with the dialog's positive
		// button.
		profile.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.delete_friend));
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> profile.isFinishing());
		assertTrue(!standin.backend.AccountApi.areFriends(backend, me.getString("id"), ana.getString("id")));
		// Handing the profile's result back to the tab makes it reload, after which only the
		// remaining friend is listed.
		shadowOf(tab).receiveResult(opened, android.app.Activity.RESULT_OK, shadowOf(profile).getResultIntent());
		await(() -> "[My friends];Eva Stays;".equals(rows(list)));
	}
}
