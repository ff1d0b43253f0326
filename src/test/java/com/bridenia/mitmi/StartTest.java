/*
 * Drives the entry screens as a user would against the test backend: the welcome screen,
 * registration and its field checks, email login and its failure, the third-party login with its
 * terms dialog, password reset, the terms text, notification settings, logout and the launch
 * counter. Screens the app starts are created with startNext from the started-activity queue, and
 * a screen's result reaches the one below only when a test hands it over with receiveResult, using
 * the request intent peeked before that start was taken.
 */
package com.bridenia.mitmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.FENBETRA.ChatBBDD;
import com.FENBETRA.EventsData;
import com.bridenia.mitmi.c2dm.Prefs;
import com.bridenia.mitmi.friends.AddFriends;
import com.bridenia.mitmi.friends.NewFriendsActivity;
import com.bridenia.mitmi.friends.TabFriends;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The start and the account jobs, from the launcher activity. */
public class StartTest extends AppTestBase {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * setText runs the field's text watchers as typing does, and the Login button's enabled state
	 * follows them.
	 */
	private static void type(android.app.Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void startShowsTheWelcomeScreen() {
		// No session is stored, so the welcome screen stays with its register and login buttons.
		Mitmi mitmi = Robolectric.buildActivity(Mitmi.class).setup().get();
		assertEquals(View.VISIBLE, mitmi.findViewById(R.id.buttonRegister).getVisibility());
		assertEquals("Log in", ((TextView) mitmi.findViewById(R.id.buttonLogin)).getText().toString());
		assertEquals("Log in with Facebook", ((TextView) mitmi.findViewById(R.id.buttonFacebook)).getText().toString());
		assertFalse(mitmi.isFinishing());
	}

	@Test
	public void storedCredentialsGoStraightToTabs() throws Exception {
		JSONObject user = newUser("Ana Stored");
		signIn(user);
		// With the session signIn stored, the welcome screen finishes at once and starts Tabs with
		// the user's id.
		Mitmi mitmi = Robolectric.buildActivity(Mitmi.class).setup().get();
		assertTrue(mitmi.isFinishing());
		Tabs tabs = startNext(Tabs.class);
		assertEquals(user.getString("id"), tabs.getIntent().getStringExtra("userID"));
		// Five tabs; the fifth carries the red ball view.
		assertEquals(5, Tabs.mTabHost.getTabWidget().getTabCount());
		assertNotNull(Tabs.mTabHost.getTabWidget().getChildTabViewAt(4).findViewById(R.id.imageViewRedBall));
	}

	@Test
	public void registrationCreatesTheAccountAndAsksForThePhone() throws Exception {
		ActivityController<Mitmi> mitmi = Robolectric.buildActivity(Mitmi.class).setup();
		mitmi.get().findViewById(R.id.buttonRegister).performClick();
		// Peeked so the request stays for receiveResult below; startNext then takes it off the
		// queue.
		Intent request = shadowOf(app).peekNextStartedActivity();
		Register register = startNext(Register.class);
		type(register, R.id.editTextRegisterName, "Bea Nueva");
		type(register, R.id.editTextRegisterEmail, "bea.nueva@example.com");
		type(register, R.id.editTextRegisterPassword, "pass1");
		register.findViewById(R.id.buttonRegisterEnter).performClick();
		await(() -> register.isFinishing());

		// Registration goes on to PhoneNumber in its first-time mode.
		Intent phone = shadowOf(app).getNextStartedActivity();
		assertEquals("com.bridenia.mitmi.PhoneNumber", phone.getComponent().getClassName());
		assertTrue(phone.getBooleanExtra("firstTime", false));
		JSONObject user = backend.userByEmail("bea.nueva@example.com");
		assertEquals("Bea Nueva", user.getString("name"));
		// The new account's id is both saved in the prefs and loaded as Login.mUserMe.
		assertEquals(user.getString("id"), Prefs.get(app).getString("userID", null));
		assertEquals(user.getString("id"), Login.mUserMe.getUserID());

		// Handing Register's result back makes the welcome screen finish too.
		shadowOf(mitmi.get()).receiveResult(request, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
		assertTrue(mitmi.get().isFinishing());
	}

	@Test
	public void registrationShowsWhatIsMissing() throws Exception {
		Register register = Robolectric.buildActivity(Register.class).setup().get();
		View button = register.findViewById(R.id.buttonRegisterEnter);
		type(register, R.id.editTextRegisterEmail, "carla@example.com");
		type(register, R.id.editTextRegisterPassword, "pass1");
		button.performClick();
		// Checks run one at a time: with no name only the name toast shows, though the other
		// fields are valid.
		assertEquals(app.getString(R.string.registerCorrectName), ShadowToast.getTextOfLatestToast());
		type(register, R.id.editTextRegisterName, "Carla");
		// The name is now set, so this address is the field refused.
		type(register, R.id.editTextRegisterEmail, "carla@example");
		button.performClick();
		assertEquals(app.getString(R.string.registerCorrectEmail), ShadowToast.getTextOfLatestToast());
		type(register, R.id.editTextRegisterEmail, "carla@example.com");
		// Last, an empty password with the other fields valid.
		type(register, R.id.editTextRegisterPassword, "");
		button.performClick();
		assertEquals(app.getString(R.string.registerCorrectPassword), ShadowToast.getTextOfLatestToast());
		// None of the three tries created an account.
		assertNull(backend.userByEmail("carla@example.com"));
	}

	@Test
	public void emailLoginReachesTabsWithTheUserLoaded() throws Exception {
		JSONObject user = newUser("Dani Login");
		JSONObject friend = newUser("Eva Friend");
		// The friendship that the loaded user must show afterwards.
		backend.insert("friendships", new JSONObject().put("from", user.getString("id")).put("to", friend.getString("id")).put("status", "FRIEND"));

		Login login = openLogin();
		// The enter button stays disabled until both fields hold text, and emptying the password
		// disables it again.
		assertFalse(login.findViewById(R.id.buttonLoginEnter).isEnabled());
		type(login, R.id.editTextLoginEmail, user.getString("email"));
		type(login, R.id.editTextLoginPassword, "secret");
		type(login, R.id.editTextLoginPassword, "");
		assertFalse(login.findViewById(R.id.buttonLoginEnter).isEnabled());
		type(login, R.id.editTextLoginPassword, "secret");
		login.findViewById(R.id.buttonLoginEnter).performClick();
		await(() -> login.isFinishing());

		startNext(Tabs.class);
		assertEquals(user.getString("id"), Prefs.get(app).getString("userID", null));
		assertEquals("Dani Login", Login.mUserMe.getName());
		assertEquals("Eva Friend", Login.mUserMe.getFriendOfFriends().get(0).getName());
	}

	@Test
	public void wrongPasswordShowsLoginProblem() throws Exception {
		JSONObject user = newUser("Fede Wrong");
		Login login = openLogin();
		type(login, R.id.editTextLoginEmail, user.getString("email"));
		type(login, R.id.editTextLoginPassword, "not-secret");
		login.findViewById(R.id.buttonLoginEnter).performClick();
		// The failed login shows the loginProblem alert, and no user id is saved.
		await(() -> app.getString(R.string.loginProblem).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

		assertFalse(login.isFinishing());
		assertNull(Prefs.get(app).getString("userID", null));
	}

	private Login openLogin() {
		Mitmi mitmi = Robolectric.buildActivity(Mitmi.class).setup().get();
		mitmi.findViewById(R.id.buttonLogin).performClick();
		return startNext(Login.class);
	}

	/** Taps Log in with Facebook, signs in there and is back on the welcome screen: the terms it shows. */
	private AlertDialog facebookTerms(ActivityController<Mitmi> mitmi) throws Exception {
		// Runs what the welcome screen queued on the main looper before the tap.
		shadowOf(Looper.getMainLooper()).idle();
		mitmi.get().findViewById(R.id.buttonFacebook).performClick();
		// The tap starts the next screen through the looper, so await runs it until a start is
		// queued.
		await(() -> shadowOf(app).peekNextStartedActivity() != null);
		startNext(DummyLogin.class);
		// Leaving DummyLogin is played as the welcome screen pausing and resuming, after which it
		// shows the terms.
		mitmi.pause().resume();
		AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(terms.isShowing());
		assertEquals(app.getString(R.string.textDialogTermsOfService), shadowOf(terms).getMessage().toString());
		return terms;
	}

	@Test
	public void facebookLoginAcceptsTheTermsAndReachesTabs() throws Exception {
		ActivityController<Mitmi> mitmi = Robolectric.buildActivity(Mitmi.class).setup();
		// Back and the negative button each leave the terms unaccepted, and each next tap shows
		// them again; only the positive button signs in and finishes the welcome screen.
		facebookTerms(mitmi).onBackPressed();
		// Closed with Back, or declined: the next tap asks again.
		facebookTerms(mitmi).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		facebookTerms(mitmi).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> mitmi.get().isFinishing());

		startNext(Tabs.class);
		// The access token the device saved is the one the backend stored for the account.
		String token = Prefs.get(app).getString("facebookAccessToken", null);
		JSONObject user = backend.user(Prefs.get(app).getString("userID", null));
		assertEquals(token, user.getString("facebookToken"));
		assertEquals(user.getString("id"), Login.mUserMe.getUserID());
	}

	@Test
	public void forgotPasswordSaysSentOnlyForAnAccountsAddress() throws Exception {
		JSONObject user = newUser("Gema Forgot");
		Login login = openLogin();
		login.findViewById(R.id.textViewForgotPassword).performClick();
		ForgotPassword forgot = startNext(ForgotPassword.class);
		// An address with no account gives the textErrorOcurrido toast and keeps the screen open;
		// the account's own address then closes it with forgotPasswordSent.
		type(forgot, R.id.editTextForgotPasswordEmail, "no.account." + user.getString("email"));
		forgot.findViewById(R.id.buttonForgotPasswordSend).performClick();
		await(() -> app.getString(R.string.textErrorOcurrido).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(forgot.isFinishing());
		type(forgot, R.id.editTextForgotPasswordEmail, user.getString("email"));
		forgot.findViewById(R.id.buttonForgotPasswordSend).performClick();
		await(() -> forgot.isFinishing());

		assertTrue(user.has("passwordResetRequested"));
		assertEquals(app.getString(R.string.forgotPasswordSent), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void termsOfServiceShow() {
		Mitmi mitmi = Robolectric.buildActivity(Mitmi.class).setup().get();
		mitmi.findViewById(R.id.textViewTermsOfService).performClick();
		Privacy privacy = startNext(Privacy.class);
		assertTrue(shows(privacy.getWindow().getDecorView(), app.getString(R.string.privacyText)));
	}

	/**
	 * True only for a shown TextView whose text matches exactly; a matching hidden view gives
	 * false, and the search goes on among its parent's later children.
	 */
	private static boolean shows(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return view.isShown();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void notificationSettingsSwitchPushNotificationsOffAndOn() {
		// Opened from the settings, which stay below it for Back.
		ActivityController<Preferences> below = Robolectric.buildActivity(Preferences.class).setup();
		// Row 0 of the settings starts PreferencesNotifications, which is then built separately.
		below.get().getListView().performItemClick(null, 0, 0);
		assertEquals(PreferencesNotifications.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// Paused and stopped as the system does to a covered screen, yet not finishing.
		below.pause().stop();
		assertFalse(below.get().isFinishing());
		PreferencesNotifications settings = Robolectric.buildActivity(PreferencesNotifications.class).setup().get();
		ListView list = settings.getListView();
		// Row 0 switches silenceNotificationAll: off disables the chat setting, and on again
		// enables the channel promotion setting.
		list.performItemClick(null, 0, 0);
		assertFalse(Prefs.get(app).getBoolean("silenceNotificationAll", true));
		assertFalse(settings.findPreference("silenceNotificationChat").isEnabled());
		list.performItemClick(null, 0, 0);
		assertTrue(Prefs.get(app).getBoolean("silenceNotificationAll", false));
		assertTrue(settings.findPreference("silenceNotificationChannelPromotion").isEnabled());
	}

	@Test
	public void logoutFromTheProfileWipesTheAccountAndReturnsToTheWelcomeScreen() throws Exception {
		JSONObject user = newUser("Hugo Logout");
		signIn(user);
		// The token from sign-in, so registered can wait for the new one that the launch
		// registers.
		String signedIn = user.getString("deviceToken");
		Tabs tabs = launch();
		registered(user, signedIn);
		// Rows in the events table, the chat store and the search suggestions, so the logout wipe
		// can be checked in each.
		EventsData events = new EventsData(app);
		events.insertarDatos("plan-1", EventsData.nombreTabla_Eventos);
		ChatBBDD chats = new ChatBBDD(app);
		chats.insertarMensaje("chat-1", "hello", "user-1", "", "1", "Ana", "", 1);
		Uri searches = Uri.parse("content://com.bridenia.suggestion.authority/suggestions");
		ContentValues search = new ContentValues();
		search.put("query", "pizza");
		search.put("date", 1L);
		app.getContentResolver().insert(searches, search);

		((TabFriends) tabs.getLocalActivityManager().getCurrentActivity()).onClickLateralProfile(null);
		// The lateral profile tap starts the profile screen through the looper.
		await(() -> shadowOf(app).peekNextStartedActivity() != null);
		NewFriendsActivity profile = startNext(NewFriendsActivity.class);
		assertNotNull(((android.widget.ImageButton) profile.findViewById(R.id.imageButtonFriendTabBar)).getDrawable());
		profile.findViewById(R.id.imageButtonFriendTabBar).performClick();
		Intent request = shadowOf(app).peekNextStartedActivity();
		Preferences settings = startNext(Preferences.class);
		// Row 4 of the settings finishes them with a result; handed back to the profile, it ends
		// the profile and starts the welcome screen with FLAG_ACTIVITY_CLEAR_TOP.
		settings.getListView().performItemClick(null, 4, 0);
		assertTrue(settings.isFinishing());
		shadowOf(profile).receiveResult(request, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());

		assertTrue(profile.isFinishing());
		Intent main = shadowOf(app).peekNextStartedActivity();
		assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		Mitmi mitmi = startNext(Mitmi.class);
		assertFalse(mitmi.isFinishing());
		assertEquals(View.VISIBLE, mitmi.findViewById(R.id.buttonRegister).getVisibility());
		// The device token is cleared on the backend's record too.
		assertEquals("", user.getString("deviceToken"));
		// The stored id, password and serialized user are gone.
		SharedPreferences prefs = Prefs.get(app);
		assertNull(prefs.getString("userID", null));
		assertNull(prefs.getString("userPASSWORD", null));
		assertNull(prefs.getString("Login.mUserMe", null));
		assertEquals(0, events.getTotalTabla(EventsData.nombreTabla_Eventos));
		assertEquals(0, chats.countMensajes());
		Cursor left = app.getContentResolver().query(searches, null, null, null, null);
		// The suggestions provider holds no rows either.
		assertEquals(0, left.getCount());
		left.close();
	}

	@Test
	public void theThirdLaunchADayOnOffersToAddFriends() throws Exception {
		signIn(newUser("Jose Launches"));
		launch();
		SharedPreferences rater = app.getSharedPreferences("apprater", 0);
		// the first launch was a day ago
		rater.edit().putLong("date_firstlaunch", rater.getLong("date_firstlaunch", 0) - 24 * 60 * 60 * 1000).commit();
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog(); // Login's progress dialog
		launch();
		// The second launch shows no dialog: the latest is still the one from before.
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

		// The third launch, a day after the first, offers to add friends; accepting starts
		// AddFriends once the looper runs.
		launch();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.perodicallyAddFriends), shadowOf(offer).getMessage().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		startNext(AddFriends.class);
	}

	/** A launch of the app when signed in: the launcher goes on to Tabs. */
	private Tabs launch() {
		// With a stored session the welcome screen goes straight on to Tabs, which is created and
		// returned.
		Robolectric.buildActivity(Mitmi.class).setup();
		return startNext(Tabs.class);
	}
}
