package com.bridenia.mitmi;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import com.bridenia.mitmi.c2dm.Prefs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.backend.AccountApi;
import standin.backend.Backend;
import standin.c2dm.C2dm;

/**
 * Base of the app's tests: the stand-in backend runs on 127.0.0.1 and Connection.SERVER_IP
 * points at it (set before Connection loads in the test's sandbox).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected static Backend backend;

	@BeforeClass
	public static void startBackend() throws Exception {
		backend = Backend.start(0);
		System.setProperty("mitmi.server", backend.url());
	}

	/** A new user on the backend, with a unique email and the password "secret". */
	protected static JSONObject newUser(String name) throws Exception {
		return AccountApi.newUser(backend, name, name.replace(' ', '.').toLowerCase() + "." + backend.newId() + "@example.com", "secret");
	}

	/** Makes the two users friends on the backend (AccountApi's friendships). */
	protected static void befriend(JSONObject a, JSONObject b) throws Exception {
		backend.insert("friendships", new JSONObject().put("from", a.getString("id")).put("to", b.getString("id")).put("status", "FRIEND"));
	}

	/**
	 * Signs the user in from the app's Login screen as the user does (the email and "secret"), and
	 * waits for this device's push registration to reach the backend. Login opens Tabs: that start
	 * is taken off the queues, for the test opens its own screens.
	 */
	protected static void signIn(JSONObject user) throws Exception {
		ActivityController<Login> login = Robolectric.buildActivity(Login.class).setup();
		((EditText) login.get().findViewById(R.id.editTextLoginEmail)).setText(user.getString("email"));
		((EditText) login.get().findViewById(R.id.editTextLoginPassword)).setText("secret");
		String registration = Prefs.get(RuntimeEnvironment.getApplication()).getString("deviceRegistrationID", "");
		login.get().findViewById(R.id.buttonLoginEnter).performClick();
		await(() -> login.get().isFinishing());
		login.pause().stop().destroy(); // as the system ends a finished activity
		assertEquals(Tabs.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		shadowOf(login.get()).getNextStartedActivityForResult(); // the same start, for a result
		registered(user, registration);
	}

	/** Waits for a push registration of this device other than the one given to reach the backend as the user's. */
	protected static void registered(JSONObject user, String other) throws Exception {
		SharedPreferences prefs = Prefs.get(RuntimeEnvironment.getApplication());
		JSONObject account = backend.user(user.getString("id"));
		await(() -> !account.optString("deviceToken").equals(other) && account.optString("deviceToken").equals(prefs.getString("deviceRegistrationID", "")));
	}

	/**
	 * A request that another person makes from their own phone: sent straight to the backend
	 * (path under AppServer/api/) with that user's Basic auth, the parameters as a form; the answer.
	 */
	public static String as(JSONObject user, String path, String method, String... keysAndValues) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(URLEncoder.encode(keysAndValues[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
		}
		boolean get = method.equals("GET");
		HttpURLConnection http = (HttpURLConnection) new URL(backend.url() + "AppServer/api/" + path
				+ (get && form.length() > 0 ? (path.contains("?") ? "&" : "?") + form : "")).openConnection();
		http.setRequestMethod(method);
		String auth = user.getString("email") + ":" + user.getString("password");
		http.setRequestProperty("Authorization", "Basic " + Base64.getUrlEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
		if (!get) {
			http.setDoOutput(true);
			http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			http.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = http.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The device finds itself at a point (a fix from its GPS). */
	protected static void locate(double lat, double lon) {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lon);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
	}

	/** Creates the activity that the app started last, as the system would, and returns it. */
	protected static <T extends Activity> T startNext(Class<T> type) {
		return next(type).get();
	}

	/** Creates the activity that the app started last and returns its controller (to pause it as the system would). */
	protected static <T extends Activity> ActivityController<T> next(Class<T> type) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	/**
	 * Runs the main looper, and the services the app started, until the condition holds
	 * (background threads run meanwhile).
	 */
	protected static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			runStartedServices();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/**
	 * Gives a push that has reached the device (C2DMReceiver counted it in EventsData) the moment
	 * its service needs to decide on its notification and broadcasts.
	 */
	protected static void settle() throws Exception {
		long end = System.currentTimeMillis() + 1000;
		await(() -> System.currentTimeMillis() > end);
	}

	protected static NotificationManager manager() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	protected static List<Notification> notifications() {
		return shadowOf(manager()).getAllNotifications();
	}

	/** The screen that a tap on the notification opens. */
	protected static String opens(Notification notification) {
		return shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
	}

	/** Switches a notification setting (its row) on the app's notification settings screen. */
	protected static void notificationSetting(int row) {
		Robolectric.buildActivity(PreferencesNotifications.class).setup().get().getListView().performItemClick(null, row, 0);
	}

	/** Ten days from now at 21:00 on the device's clock, in seconds: a plan's start that the app shows as a date. */
	protected static long tenDaysOnAt21() {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_YEAR, 10);
		day.set(Calendar.HOUR_OF_DAY, 21);
		day.set(Calendar.MINUTE, 0);
		return day.getTimeInMillis() / 1000;
	}

	/** The started services that run: one instance a class, with the id of the last intent it was handed. */
	private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private static final Map<Class<?>, Integer> lastStartIds = new HashMap<>();

	/** Ends the services still running, as the system does when the app's process ends. */
	@After
	public void destroyServices() {
		for (ServiceController<? extends Service> service : services.values()) {
			service.destroy();
		}
		services.clear();
		lastStartIds.clear();
	}

	@After
	public void backOnline() throws Exception {
		backend.setOnline(true);
	}

	/**
	 * The device's part: hands each intent the app started to its service, as the system does
	 * (one running instance a class that takes its intents in order; once it has stopped itself
	 * after the last one, the next intent creates it anew); requests to the push service go to
	 * its stand-in.
	 */
	private static void runStartedServices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (C2dm.handles(intent)) {
				C2dm.handle(app, intent);
			} else if (intent.getComponent() != null) {
				Class<? extends Service> type;
				try {
					type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				} catch (ClassNotFoundException e) {
					System.err.println("Not in the build, not started: " + intent.getComponent().getClassName());
					continue;
				}
				ServiceController<? extends Service> service = services.get(type);
				int last = lastStartIds.getOrDefault(type, 0);
				if (service != null && shadowOf(service.get()).getStopSelfId() == last) {
					service.destroy();
					service = null;
				}
				if (service == null) {
					service = Robolectric.buildService(type, intent).create();
					services.put(type, service);
				}
				lastStartIds.put(type, last + 1);
				service.withIntent(intent).startCommand(0, last + 1);
			}
		}
	}
}
