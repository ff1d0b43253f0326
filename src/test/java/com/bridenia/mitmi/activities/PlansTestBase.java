package com.bridenia.mitmi.activities;

import android.app.Activity;
import android.app.Application;
import android.app.ComponentCaller;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bridenia.mitmi.AppTestBase;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.stream.Stream;


/**
 * Plans that users make on their phones, and a signed-in user; a tall screen,
 * where every row of a list shows.
 */
@Config(qualifiers = "w400dp-h2000dp")
public abstract class PlansTestBase extends AppTestBase {

	protected static Application context() {
		return RuntimeEnvironment.getApplication();
	}

	/** A plan the host creates on their phone, as CreateActivity sends it; its id. */
	protected static String createPlan(JSONObject host, String description, String... keysAndValues) throws Exception {
		return as(host, "activity/" + host.getString("id"), "POST",
				Stream.concat(Stream.of("description", description, "category", "OTROS"), Stream.of(keysAndValues)).toArray(String[]::new));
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
