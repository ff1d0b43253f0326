package com.bridenia.mitmi.friends;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.bridenia.mitmi.AppTestBase;
import com.bridenia.mitmi.Login;
import com.bridenia.mitmi.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The own profile: the state and the profile's fields. */
public class ProfileTest extends AppTestBase {

	@Test
	public void changeStateSavesTheStateAndHandsItBack() throws Exception {
		JSONObject me = newUser("Carla State");
		signIn(me);
		ChangeState screen = Robolectric.buildActivity(ChangeState.class).setup().get();
		((EditText) screen.findViewById(R.id.editTextChangeState)).setText("At the beach");
		screen.findViewById(R.id.buttonChangeState).performClick();
		await(() -> screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals("At the beach", shadowOf(screen).getResultIntent().getStringExtra("state"));
		assertEquals("At the beach", backend.user(me.getString("id")).getJSONObject("status").getString("content"));
		assertEquals("At the beach", Login.mUserMe.getStatus());
	}
}
