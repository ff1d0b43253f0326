package com.bridenia.mitmi.places;

import android.app.Activity;

import com.bridenia.mitmi.auxClases.Notes;

/**
 * The screen for writing a note at a place. Nothing in the app opens it yet; the note being
 * written is shared with the screen that picks its receivers (ActivityWhoOtherFriendsNotAgenda).
 */
public class CreateNote extends Activity {

	public static Notes newNote = new Notes();
}
