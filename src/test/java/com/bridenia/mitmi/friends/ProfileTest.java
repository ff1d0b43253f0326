/*
 * Exercises the user's own profile screen, opened with the "me" and "fromLateral" extras. It
 * covers changing the state, editing the photo, city, birthday and other fields, an invalid email,
 * and choosing interests. Robolectric only records started activities, so each sub-screen is built
 * from the intent the previous click started. Its result is then handed back with receiveResult,
 * in the same order the framework would deliver it. Each test checks both the backend record and
 * the text the screens show afterwards.
 */
package com.bridenia.mitmi.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bridenia.mitmi.AppTestBase;
import com.bridenia.mitmi.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** The own profile: its state; editing it (photo, city, birthday, fields, interests), saved and shown again; an invalid field. */
public class ProfileTest extends AppTestBase {

	/**
	 * Consumes a recorded intent, so it must be called right after the click that started the
	 * activity in question.
	 */
	private static Intent nextIntent() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static NewFriendsActivity ownProfile(JSONObject me) throws Exception {
		signIn(me);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewFriendsActivity.class).putExtra("me", true).putExtra("fromLateral", true);
		return Robolectric.buildActivity(NewFriendsActivity.class, intent).setup().get();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void theChangedStateIsSavedAndShown() throws Exception {
		JSONObject me = newUser("Carla State");
		NewFriendsActivity profile = ownProfile(me);
		// The state row shows on the own profile; clicking it starts ChangeState.
		assertTrue(profile.findViewById(R.id.linearFriendBio).isShown());
		profile.findViewById(R.id.linearFriendBio).performClick();
		Intent stateIntent = nextIntent();
		ChangeState state = Robolectric.buildActivity(ChangeState.class, stateIntent).setup().get();
		type(state, R.id.editTextChangeState, "At the beach");
		state.findViewById(R.id.buttonChangeState).performClick();
		await(() -> state.isFinishing());
		// The state is saved under the user's "status" object before the result reaches the
		// profile.
		assertEquals("At the beach", backend.user(me.getString("id")).getJSONObject("status").getString("content"));
		// Delivers ChangeState's result code and intent to the profile, which then shows the new
		// state.
		shadowOf(profile).receiveResult(stateIntent, shadowOf(state).getResultCode(), shadowOf(state).getResultIntent());
		assertEquals("At the beach", ((TextView) profile.findViewById(R.id.textFriendBio)).getText().toString());
		// A fresh profile built from the same intent shows the state too, so the text does not
		// depend only on the result just delivered.
		NewFriendsActivity again = Robolectric.buildActivity(NewFriendsActivity.class, profile.getIntent()).setup().get();
		assertEquals("At the beach", ((TextView) again.findViewById(R.id.textFriendBio)).getText().toString());
	}

	@Test
	public void theBirthdayPickedAfterTurningThePhoneIsShown() throws Exception {
		NewFriendsActivity profile = ownProfile(newUser("Yago Turn"));
		profile.findViewById(R.id.buttonEditProfile).performClick();
		ActivityController<EditProfile> edit = Robolectric.buildActivity(EditProfile.class, nextIntent()).setup();
		edit.get().findViewById(R.id.linearEditBirthday).performClick();
		// Runs the work posted by the click so the date dialog exists before the activity is
		// recreated, as when the phone turns.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		edit.recreate();
		// After recreation the looper runs again, and the latest dialog is expected to be the date
		// picker of the new activity.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so 5 is June, giving "15/Jun/1990".
		date.updateDate(1990, 5, 15);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("15/Jun/1990", ((TextView) edit.get().findViewById(R.id.textEditProfileBirthday)).getText().toString());
	}

	@Test
	public void theEditedProfileIsSavedAndShownAgain() throws Exception {
		JSONObject me = newUser("Xenia Old");
		NewFriendsActivity profile = ownProfile(me);
		profile.findViewById(R.id.buttonEditProfile).performClick();
		Intent editIntent = nextIntent();
		EditProfile edit = Robolectric.buildActivity(EditProfile.class, editIntent).setup().get();
		type(edit, R.id.editTextRegisterName, "Xenia New");
		type(edit, R.id.editTextEditProfileNumber, "600123123");
		type(edit, R.id.editTextEditProfileCountry, "Spain");
		type(edit, R.id.editTextEditProfilePrefix, "+34");

		// The photo, picked from the gallery through ChoosePicture
		edit.findViewById(R.id.buttonEditProfilePhoto).performClick();
		Intent chooseIntent = nextIntent();
		ChoosePicture choose = Robolectric.buildActivity(ChoosePicture.class, chooseIntent).setup().get();
		// The first item of ChoosePicture's dialog must start a pick intent.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent pick = nextIntent();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Writes a 64 by 64 PNG to the cache dir and returns its file Uri as the picked data;
		// ChoosePicture must finish on that OK result.
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(choose).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		assertTrue(choose.isFinishing());
		// ChoosePicture's result then goes back to EditProfile, as the framework would pass it on.
		shadowOf(edit).receiveResult(chooseIntent, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());

		// The city, from the autocomplete
		edit.findViewById(R.id.linearEditHometown).performClick();
		Intent cityIntent = nextIntent();
		AutocompleteCity city = Robolectric.buildActivity(AutocompleteCity.class, cityIntent).setup().get();
		// Typing "sev" must narrow the suggestions to exactly one, which position 0 then picks.
		type(city, R.id.editTextAutocompleteCity, "sev");
		ListView cities = city.findViewById(R.id.listViewAutocompleteCity);
		await(() -> cities.getAdapter().getCount() == 1);
		cities.performItemClick(null, 0, 0);
		shadowOf(edit).receiveResult(cityIntent, shadowOf(city).getResultCode(), shadowOf(city).getResultIntent());
		assertEquals("Seville, Spain", ((TextView) edit.findViewById(R.id.textEditProfileHometown)).getText().toString());

		// The birthday, from the date picker
		edit.findViewById(R.id.linearEditBirthday).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Same date as the test above: June 15, 1990.
		date.updateDate(1990, 5, 15);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("15/Jun/1990", ((TextView) edit.findViewById(R.id.textEditProfileBirthday)).getText().toString());

		// Accepting saves the edits; the backend is read only after the screen finishes.
		edit.findViewById(R.id.buttoneditTextEditProfileAccept).performClick();
		await(() -> edit.isFinishing());
		JSONObject saved = backend.user(me.getString("id"));
		assertEquals("Xenia New", saved.getString("name"));
		assertEquals("Seville, Spain", saved.getString("hometown"));
		assertEquals("600123123", saved.getString("phone"));
		assertTrue(saved.getString("picture").contains("/pictures/"));
		java.util.Calendar born = java.util.Calendar.getInstance();
		// The birthday is kept in seconds, hence the factor of 1000 to get the milliseconds
		// Calendar takes; only the year is checked.
		born.setTimeInMillis((long) saved.getDouble("birthday") * 1000);
		assertEquals(1990, born.get(java.util.Calendar.YEAR));
		// The result intent carries update=true, and passing it to the profile makes the profile
		// show the new name and city.
		assertTrue(shadowOf(edit).getResultIntent().getBooleanExtra("update", false));

		shadowOf(profile).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		assertEquals("Xenia New", ((TextView) profile.findViewById(R.id.textViewActivityFriendsName)).getText().toString());
		assertEquals("Seville, Spain", ((TextView) profile.findViewById(R.id.textViewActivityFriendsHometown)).getText().toString());
		android.widget.ImageView shown = profile.findViewById(R.id.imageViewActivityFriends);
		// The photo appears only after it loads, so this waits for a drawable instead of checking
		// at once.
		await(() -> shown.getDrawable() != null);
	}

	@Test
	public void anInvalidEmailIsToldAndNothingIsSaved() throws Exception {
		JSONObject me = newUser("Yago Invalid");
		ownProfile(me).findViewById(R.id.buttonEditProfile).performClick();
		EditProfile edit = Robolectric.buildActivity(EditProfile.class, nextIntent()).setup().get();
		// The email is the only invalid field; the name is also changed, so the check below shows
		// the whole save was refused.
		type(edit, R.id.editTextEditProfileEmail, "not-an-email");
		type(edit, R.id.editTextEditProfileCountry, "Spain");
		type(edit, R.id.editTextEditProfilePrefix, "+34");
		type(edit, R.id.editTextRegisterName, "Yago Changed");
		edit.findViewById(R.id.buttoneditTextEditProfileAccept).performClick();
		// The refusal shows the registerCorrectEmail text as a toast and keeps the screen open.
		assertEquals(edit.getString(R.string.registerCorrectEmail), ShadowToast.getTextOfLatestToast());
		assertTrue(!edit.isFinishing());
		assertEquals("Yago Invalid", backend.user(me.getString("id")).getString("name"));
	}

	@Test
	public void theChosenInterestsAreSubscribedAndCounted() throws Exception {
		JSONObject me = newUser("Zara Interests");
		// The channel name carries the user's id so that the lookup by name below matches just
		// this channel; it starts with no subscribers.
		JSONObject climbing = backend.insert("channels", new JSONObject().put("name", "Climbing " + me.getString("id")).put("subscribers", new org.json.JSONArray()));
		ownProfile(me).findViewById(R.id.buttonEditProfile).performClick();
		EditProfile edit = Robolectric.buildActivity(EditProfile.class, nextIntent()).setup().get();
		edit.findViewById(R.id.linearEditInterests).performClick();
		Intent selectIntent = nextIntent();
		SelectInterests select = Robolectric.buildActivity(SelectInterests.class, selectIntent).setup().get();
		ListView list = select.findViewById(R.id.listViewAddInterests);
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		// Builds each row fresh and clicks the one whose name matches the channel.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			if (climbing.getString("name").contentEquals(((TextView) row.findViewById(R.id.textAddInterestName)).getText())) {
				row.findViewById(R.id.linearAddInterestsItem).performClick();
			}
		}
		select.findViewById(R.id.buttonAddInterestAccept).performClick();
		await(() -> select.isFinishing());
		// After accepting, the user is the first and only subscriber of the channel.
		assertEquals(me.getString("id"), backend.table("channels").get(climbing.getString("id")).getJSONArray("subscribers").getString(0));
		shadowOf(edit).receiveResult(selectIntent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		// The interests line shows the count of chosen interests, here 1.
		assertEquals("1", ((TextView) edit.findViewById(R.id.textEditProfileInterests)).getText().toString());
	}
}
