package com.bridenia.mitmi.activities;

import android.app.Activity;
import android.app.Application;
import android.app.ComponentCaller;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bridenia.mitmi.AppTestBase;
import com.bridenia.mitmi.Connection;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashMap;

/**
 * Plans made on the backend through the app's own client, and a signed-in user; a tall screen,
 * where every row of a list shows.
 */
@Config(qualifiers = "w400dp-h2000dp")
public abstract class PlansTestBase extends AppTestBase {

	protected static Application context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Makes the two users friends on the backend (AccountApi's friendships). */
	protected static void befriend(JSONObject a, JSONObject b) throws Exception {
		backend.insert("friendships", new JSONObject().put("from", a.getString("id")).put("to", b.getString("id")).put("status", "FRIEND"));
	}

	/** A plan the signed-in user creates, as CreateActivity sends it; its id. */
	protected static String createPlan(String description, String... keysAndValues) throws Exception {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("description", description);
		data.put("category", "OTROS");
		for (int i = 0; i < keysAndValues.length; i += 2) {
			data.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context());
		return Connection.postMultiPart(Connection.URL_MITMI_CREATE_ACTIVITY + prefs.getString("userID", ""), data, "POST", context());
	}

	/**
	 * Hands a result to an activity shown in a tab as the framework does, through its
	 * TabActivity by the tab's id (Robolectric keeps no target for a tab's requests).
	 */
	protected static void deliver(Activity tab, int requestCode, int resultCode, Intent data) {
		ReflectionHelpers.callInstanceMethod(Activity.class, tab.getParent(), "dispatchActivityResult",
				ClassParameter.from(String.class, ReflectionHelpers.getField(tab, "mEmbeddedID")), ClassParameter.from(int.class, requestCode),
				ClassParameter.from(int.class, resultCode), ClassParameter.from(Intent.class, data), ClassParameter.from(ComponentCaller.class, null),
				ClassParameter.from(String.class, "ACTIVITY_RESULT"));
	}

	/** The shown row of a list that holds a text view with that text (after the rows are laid out). */
	protected static View row(ListView list, int textId, String text) throws Exception {
		View[] found = new View[1];
		await(() -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				TextView view = (TextView) list.getChildAt(i).findViewById(textId);
				if (view != null && text.equals(view.getText().toString())) {
					found[0] = list.getChildAt(i);
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	protected static String seconds(long fromNow) {
		return String.valueOf(System.currentTimeMillis() / 1000 + fromNow);
	}
}
