/*
 * Calls Connection.postMethod directly with a login URL on a host other than the backend's: the
 * right password returns the user's id, so the request reached the backend, and a wrong one
 * returns an empty string.
 */
package com.bridenia.mitmi;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

public class ConnectionTest extends AppTestBase {

	@Test
	public void loginOnAPlaceholderHostReachesTheBackend() throws Exception {
		JSONObject user = newUser("Ana Lopez");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("email", user.getString("email"));
		data.put("password", "secret");
		assertEquals(user.getString("id"), Connection.postMethod("https://api.example/AppServer/api/user/login", data, "PUT", prefs));
		// Same request and map, only the password changed.
		data.put("password", "wrong");
		assertEquals("", Connection.postMethod("https://api.example/AppServer/api/user/login", data, "PUT", prefs));
	}
}
