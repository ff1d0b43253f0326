package com.bridenia.mitmi;

import static org.junit.Assert.assertEquals;

import com.bridenia.mitmi.c2dm.Prefs;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Push registration: the start registers with the push service and the device token reaches the backend. */
public class PushRegistrationTest extends AppTestBase {

	@Test
	public void theDeviceTokenReachesTheBackend() throws Exception {
		JSONObject user = newUser("Iris Push");
		signIn(user);
		String signedIn = user.getString("deviceToken");
		Robolectric.buildActivity(Mitmi.class).setup();
		registered(user, signedIn);

		assertEquals("ANDROID", user.getString("platform"));
		assertEquals(Prefs.get(RuntimeEnvironment.getApplication()).getString("deviceRegistrationID", null), user.getString("deviceToken"));
	}
}
