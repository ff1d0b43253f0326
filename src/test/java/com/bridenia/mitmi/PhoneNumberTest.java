/*
 * Each test signs a new user in and opens PhoneNumber with firstTime set; one saves a number and
 * walks the screens after it while checking the backend's record of the user, the other saves
 * without a country and stays.
 */
package com.bridenia.mitmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bridenia.mitmi.feed.FeedComments;
import com.bridenia.mitmi.friends.AddFriends;
import com.bridenia.mitmi.friends.SelectInterests;
import com.bridenia.mitmi.interests.NewInterestsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Registration's second step: PhoneNumber (firstTime) saves the phone and goes on to the Tutorial, and on to the channels. */
public class PhoneNumberTest extends AppTestBase {

	/**
	 * Signs in first: the saved phone is later read back from the backend under Login.mUserMe's
	 * id.
	 */
	private PhoneNumber open() throws Exception {
		JSONObject user = newUser("Pau Phone");
		signIn(user);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhoneNumber.class).putExtra("firstTime", true);
		return Robolectric.buildActivity(PhoneNumber.class, intent).setup().get();
	}

	@Test
	public void firstTimeSavesThePhoneAndTheTutorialEndsOnTheChannels() throws Exception {
		PhoneNumber phone = open();
		AutoCompleteTextView country = (AutoCompleteTextView) phone.findViewById(R.id.editTextCountry);
		country.setText("Spain");
		// Calls the focus listener as losing focus would; with Spain typed it fills the prefix
		// with +34.
		country.getOnFocusChangeListener().onFocusChange(country, false);
		assertEquals("+34", ((EditText) phone.findViewById(R.id.editTextPhonePrefix)).getText().toString());
		((EditText) phone.findViewById(R.id.editTextPhoneNumber)).setText("600 111 222");
		phone.findViewById(R.id.buttonSave).performClick();
		// Saving waits on the backend, so the looper runs until the screen finishes.
		await(() -> phone.isFinishing());

		Tutorial tutorial = startNext(Tutorial.class);
		JSONObject user = backend.user(Login.mUserMe.getUserID());
		assertEquals("600 111 222", user.getString("phone"));
		// The backend keeps the code without the plus sign that the prefix field shows.
		assertEquals("34", user.getString("countryCode"));
		assertEquals("Spain", user.getString("country"));

		// The tutorial goes on through adding friends and interests to the plan new users are shown
		tutorial.findViewById(R.id.buttonTutorialStart).performClick();
		AddFriends add = startNext(AddFriends.class);
		add.findViewById(R.id.buttonStart).performClick();
		// Peeked, not taken: startNext consumes the start, and this request intent is needed later
		// to hand SelectInterests' result back to AddFriends.
		Intent selectIntent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		SelectInterests select = startNext(SelectInterests.class);
		ListView interests = select.findViewById(R.id.listViewAddInterests);
		// The interests list gets its adapter only once it has loaded.
		await(() -> interests.getAdapter() != null);
		select.findViewById(R.id.buttonNext).performClick();
		Intent planIntent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		FeedComments plan = startNext(FeedComments.class);
		ListView comments = plan.findViewById(android.R.id.list);
		// Waits until SelectInterests has set RESULT_OK and the plan's first comment row names the
		// expected place.
		await(() -> shadowOf(select).getResultCode() == Activity.RESULT_OK && comments.getAdapter().getCount() > 0
				&& "Café del Arenal".contentEquals(((TextView) comments.getAdapter().getView(0, null, comments).findViewById(R.id.textViewFeedCheckinPlace)).getText()));
		// Back from the plan reaches the channels screen
		assertFalse(select.isFinishing());
		// Results between screens built apart are passed by hand: Back ends the plan, and its
		// result makes SelectInterests finish.
		plan.onBackPressed();
		shadowOf(select).receiveResult(planIntent, shadowOf(plan).getResultCode(), shadowOf(plan).getResultIntent());
		assertTrue(select.isFinishing());
		// Finishing SelectInterests has started the channels screen.
		startNext(NewInterestsActivity.class);
		shadowOf(add).receiveResult(selectIntent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		assertTrue(add.isFinishing());
	}

	@Test
	public void aMissingCountryShowsRegisterPhone() throws Exception {
		PhoneNumber phone = open();
		((EditText) phone.findViewById(R.id.editTextPhoneNumber)).setText("600111222");
		phone.findViewById(R.id.buttonSave).performClick();
		// With no country the save stops at a toast asking for the phone, and the screen stays
		// open.
		assertEquals(phone.getString(R.string.registerPhone), ShadowToast.getTextOfLatestToast());
		assertFalse(phone.isFinishing());
	}
}
