/*
 * Checks the interest screen as a profile opens it. It lists who likes the interest, and its
 * button toggles the signed-in user's like, updating the interest's likedBy array, the cached
 * user's interest count and the backend user's count. Leaving with back returns update=true.
 */
package com.bridenia.mitmi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bridenia.mitmi.Login;
import com.bridenia.mitmi.R;
import com.bridenia.mitmi.interests.ChannelTestBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 9: who likes an interest; "I like it" and "I don't like it". */
public class InterestsActivityTest extends ChannelTestBase {

	@Test
	public void whoLikesAnInterestAndILikeItOrNot() throws Exception {
		JSONObject fan = newUser("Ana Fan");
		JSONObject me = newUser("Ivan Interest");
		signIn(me);
		// Inserted straight into the backend with one existing liker, so the list should show
		// exactly that user.
		JSONObject photography = backend.insert("interests",
				new JSONObject().put("name", "Photography").put("likedBy", new JSONArray().put(fan.getString("id"))));
		// The starting count is read from the cached signed-in user so the later checks can be
		// relative to it.
		int interests = Login.mUserMe.getInterestsCount();
		// Opened as a profile's interests open it.
		InterestsActivity screen = Robolectric.buildActivity(InterestsActivity.class, new Intent().putExtra("name", "Photography")
				.putExtra("id", photography.getString("id")).putExtra("selected", false)).setup().get();
		assertEquals("People who like Photography", ((TextView) screen.findViewById(R.id.textPeopleLike)).getText().toString());
		ListView list = screen.findViewById(R.id.listViewInterestsList);
		await(() -> list.getAdapter() != null);
		assertEquals(java.util.Arrays.asList("Ana Fan"), rows(list));

		Button like = screen.findViewById(R.id.buttonILikeIt);
		assertEquals("I like it", like.getText().toString());
		// Liking adds the user to likedBy, so its length goes from 1 to 2, and the cached count
		// rises by one. The label flips once the backend answers.
		like.performClick();
		await(() -> "I don't like it".contentEquals(like.getText()));
		assertEquals(2, photography.getJSONArray("likedBy").length());
		assertEquals(interests + 1, Login.mUserMe.getInterestsCount());
		assertEquals(1, backend.user(me.getString("id")).getInt("interestsCount"));

		// A second click undoes the like: likedBy is back to one entry and the cached count back
		// to where it started.
		like.performClick();
		await(() -> "I like it".contentEquals(like.getText()));
		assertEquals(1, photography.getJSONArray("likedBy").length());
		assertEquals(interests, Login.mUserMe.getInterestsCount());

		screen.onBackPressed();
		assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("update", false));
	}
}
