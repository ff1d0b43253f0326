package com.bridenia.mitmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Registration's second step: PhoneNumber (firstTime) saves the phone and goes on to the Tutorial. */
public class PhoneNumberTest extends AppTestBase {

	private PhoneNumber open() throws Exception {
		JSONObject user = newUser("Pau Phone");
		signIn(user);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhoneNumber.class).putExtra("firstTime", true);
		return Robolectric.buildActivity(PhoneNumber.class, intent).setup().get();
	}

	@Test
	public void firstTimeSavesThePhoneAndShowsTheTutorial() throws Exception {
		PhoneNumber phone = open();
		AutoCompleteTextView country = (AutoCompleteTextView) phone.findViewById(R.id.editTextCountry);
		country.setText("Spain");
		country.getOnFocusChangeListener().onFocusChange(country, false);
		assertEquals("+34", ((EditText) phone.findViewById(R.id.editTextPhonePrefix)).getText().toString());
		((EditText) phone.findViewById(R.id.editTextPhoneNumber)).setText("600 111 222");
		phone.findViewById(R.id.buttonSave).performClick();
		await(() -> phone.isFinishing());

		startNext(Tutorial.class);
		JSONObject user = backend.user(Login.mUserMe.getUserID());
		assertEquals("600 111 222", user.getString("phone"));
		assertEquals("34", user.getString("countryCode"));
		assertEquals("Spain", user.getString("country"));
	}

	@Test
	public void aMissingCountryShowsRegisterPhone() throws Exception {
		PhoneNumber phone = open();
		((EditText) phone.findViewById(R.id.editTextPhoneNumber)).setText("600111222");
		phone.findViewById(R.id.buttonSave).performClick();
		assertEquals(phone.getString(R.string.registerPhone), ShadowToast.getTextOfLatestToast());
		assertFalse(phone.isFinishing());
	}
}
