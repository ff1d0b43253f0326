package com.bridenia.mitmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.FENBETRA.ChatBBDD;
import com.FENBETRA.EventsData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Settings: logging out wipes the local tables and tells the caller to close the session. */
public class PreferencesTest extends AppTestBase {

	@Test
	public void logOutWipesTheLocalTables() throws Exception {
		EventsData events = new EventsData(RuntimeEnvironment.getApplication());
		events.insertarDatos("plan-1", EventsData.nombreTabla_Eventos);
		ChatBBDD chats = new ChatBBDD(RuntimeEnvironment.getApplication());
		chats.insertarMensaje("chat-1", "hello", "user-1", "", "1", "Ana", "", 1);

		Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
		settings.getListView().performItemClick(null, 4, 0);

		assertTrue(settings.isFinishing());
		assertEquals(0, events.getTotalTabla(EventsData.nombreTabla_Eventos));
		assertEquals(0, chats.countMensajes());
		Intent result = shadowOf(settings).getResultIntent();
		assertTrue(result.getBooleanExtra("closeMain", false));
		assertTrue(result.getBooleanExtra("stayInMainActivity", false));
	}
}
