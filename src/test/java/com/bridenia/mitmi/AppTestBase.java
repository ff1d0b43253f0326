package com.bridenia.mitmi;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.bridenia.mitmi.auxClases.Person;
import com.bridenia.mitmi.auxClases.SerializeObjects;
import com.bridenia.mitmi.c2dm.Prefs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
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

	/**
	 * Signs the user in as the app does after a login: its credentials and id in the prefs,
	 * Login.mUserMe and its friends filled by Login.fillUser from user/info, both kept in the
	 * prefs as Login keeps them.
	 */
	protected static void signIn(JSONObject user) throws Exception {
		SharedPreferences prefs = Prefs.get(RuntimeEnvironment.getApplication());
		prefs.edit().putString("userID", user.getString("id")).putString("userEMAIL", user.getString("email"))
				.putString("userPASSWORD", user.getString("password")).commit();
		String info = Connection.getURLContent(Connection.URL_MITMI_SERVER + "/info?user_id=" + user.getString("id"), prefs);
		ArrayList<Person> friends = new ArrayList<Person>();
		Login.fillUser(info, friends, RuntimeEnvironment.getApplication());
		prefs.edit().putString("Login.mUserMe", SerializeObjects.objectToString(Login.mUserMe))
				.putString("Login.mFriend", SerializeObjects.objectToString(friends)).commit();
	}

	/** Creates the activity that the app started last, as the system would, and returns it. */
	protected static <T extends Activity> T startNext(Class<T> type) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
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
