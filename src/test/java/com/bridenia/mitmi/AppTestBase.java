package com.bridenia.mitmi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import standin.backend.AccountApi;
import standin.backend.Backend;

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
		return AccountApi.newUser(backend, name, name.replace(' ', '.').toLowerCase() + "." + backend.newId() + "@mail.example", "secret");
	}

	/** Runs the main looper until the condition holds (background threads run meanwhile). */
	protected static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}
}
