/*
 * Lets the user keep a list of contacts who are not in the address book, each a name plus a phone
 * number or an email, and writes it back to one of three shared targets chosen by intent extras:
 * the selected activity (invite), a note's receivers, or the activity being created. onCreate
 * reads the flags, restores the activity being created if its static field is null, and seeds the
 * list from the stored "name;contact" strings unless it was opened from a note. The add button
 * validates and appends entries, and the adapter draws them with a remove icon on each row. Accept
 * clears the target and refills it from the valid entries, and when TabActivityWho.futureCheckin
 * is set it also returns the phones and emails as joined strings.
 */
package com.bridenia.mitmi.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bridenia.mitmi.R;
import com.bridenia.mitmi.auxClases.Activities;
import com.bridenia.mitmi.auxClases.Person;
import com.bridenia.mitmi.auxClases.SerializeObjects;
import com.bridenia.mitmi.c2dm.LauncherUtils;
import com.bridenia.mitmi.places.CreateNote;

import java.util.ArrayList;

import org.apache.commons.validator.routines.EmailValidator;

public class ActivityWhoOtherFriendsNotAgenda extends Activity {

	private ListView listView;
	private ArrayList<Person> arrayFriends;
	private ActivityWhoOtherFriendsAdapter adapter;
	private Button buttonAdd;
	private Button buttonAccept;
	private EditText editTextName;
	private EditText editTextPhone;
	private boolean fromInvite;
	private boolean fromNote;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        // requestWindowFeature has to be called before setContentView, or Android throws when the
        // feature is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_who_other_friends_not_agenda);

		// Both flags default to false, so an intent without extras edits the activity being
		// created.
		fromInvite=false;
		fromNote=false;
		if (getIntent() != null && getIntent().getExtras() != null) {
			if(getIntent().getExtras().getBoolean("inviteExtra")) {
				fromInvite=true;
			}
		}
		if (getIntent() != null && getIntent().getExtras() != null) {
			if(getIntent().getExtras().getBoolean("fromNote")) {
				fromNote=true;
			}
		}

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this.getBaseContext());
		// If the static is null, it is rebuilt from the serialized string stored under
		// "CreateActivity.activityCreated", and an empty Activities is used when nothing is
		// stored. This way the seeding loop and accept never dereference null.
		if (CreateActivity.activityCreated == null) {
			String srlz = prefs.getString(
					"CreateActivity.activityCreated", "");
			if (!srlz.equals("")) {
				CreateActivity.activityCreated = (Activities) SerializeObjects
						.stringToObject(srlz);
			} else {
				CreateActivity.activityCreated = new Activities();
			}
		}
		arrayFriends = new ArrayList<Person>();
		// The friends entered before are listed again, for accept replaces them with this list
		if(!fromNote) {
			for(String entered : fromInvite ? TabActivities.selectedActivity.getOtherInvitedPeopleManualEntered() : CreateActivity.activityCreated.getOtherInvitedPeopleManualEntered()) {
				Person person=new Person();
				int separator=entered.lastIndexOf(';');
				person.setName(entered.substring(0, separator));
				if(entered.contains("@")) {
					person.setEmail(entered.substring(separator+1));
				}
				else {
					person.setPhone(entered.substring(separator+1));
				}
				arrayFriends.add(person);
			}
		}
		
		listView = (ListView) findViewById(R.id.listViewActivityWhoOtherFriendsNotAgenda);
		editTextName=(EditText) findViewById(R.id.editTextActivityWhoOtherFriendsNotAgenda);
		editTextPhone=(EditText) findViewById(R.id.editTextActivityWhoOtherFriendsNotAgendaPhone);
		
		buttonAdd=(Button) findViewById(R.id.buttonActivityWhoOtherFriendsNotAgendaAddFriends);
		buttonAdd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String newFriend=editTextName.getText().toString();
				String newFriendEmailOrPhone=editTextPhone.getText().toString();
				// An entry is added only when both fields are non-empty and the second one parses
				// as a telephone number or passes the email validator. Otherwise a toast asks for
				// a correct number or email.
				if(newFriend!=null && !newFriend.equals("") && newFriendEmailOrPhone!=null && 
						!newFriendEmailOrPhone.equals("") && ( LauncherUtils.parseTelephoneNumber(newFriendEmailOrPhone)!=null || EmailValidator.getInstance().isValid(newFriendEmailOrPhone)) ) {
					Person person=new Person();
					person.setName(newFriend);
					// A value that passes both checks is stored as a phone, because the phone
					// check runs first.
					if(LauncherUtils.parseTelephoneNumber(newFriendEmailOrPhone)!=null) {
						person.setPhone(newFriendEmailOrPhone);
					}
					else if(EmailValidator.getInstance().isValid(newFriendEmailOrPhone)) {
						person.setEmail(newFriendEmailOrPhone);
					}
					arrayFriends.add(person);
					// The ListView only redraws the new row after the adapter is notified.
					adapter.notifyDataSetChanged();
					editTextName.setText("");
					editTextPhone.setText("");
				}
				else {
					Handler mHandler = new Handler();
					mHandler.post(new Runnable() {
						public void run() {
						    Toast.makeText(getApplicationContext(), R.string.toastCorrectNumberOrEmail, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});
		
		buttonAccept=(Button) findViewById(R.id.buttonActivityWhoOthersFriendsNotAgendaAccept);
		buttonAccept.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				StringBuilder sbPhones=new StringBuilder();
				StringBuilder sbEmail=new StringBuilder();
				
				// The target is cleared before it is refilled, so accept replaces the earlier
				// entries instead of appending duplicates. That is safe only because onCreate
				// copied those entries into arrayFriends first.
				if(fromNote) {
					CreateNote.newNote.getReceiversNotMitmiNotAgenda().clear();
				}
				if(fromInvite) {
					TabActivities.selectedActivity.getOtherInvitedPeopleManualEntered().clear();
				}
				else if(!fromNote) {
					CreateActivity.activityCreated.getOtherInvitedPeopleManualEntered().clear();
				}
				// Every friend is validated again, phone first. Entries that fail both checks are
				// dropped, note receivers get only the bare contact, and activity lists get
				// "name;contact", the same format onCreate parses.
				for(Person friend : arrayFriends) {
					if(fromNote) {
						if(friend.getPhone()!=null && !friend.getPhone().equals("") && LauncherUtils.parseTelephoneNumber(friend.getPhone())!=null) {
							CreateNote.newNote.getReceiversNotMitmiNotAgenda().add(friend.getPhone());
						}
						else if(friend.getEmail()!=null && !friend.getEmail().equals("") && EmailValidator.getInstance().isValid(friend.getEmail())) {
							CreateNote.newNote.getReceiversNotMitmiNotAgenda().add(friend.getEmail());
						}
					}
					if(fromInvite) {
						if(friend.getPhone()!=null && !friend.getPhone().equals("") && LauncherUtils.parseTelephoneNumber(friend.getPhone())!=null) {
							TabActivities.selectedActivity.getOtherInvitedPeopleManualEntered().add(friend.getName()+";"+friend.getPhone());
						}
						else if(friend.getEmail()!=null && !friend.getEmail().equals("") && EmailValidator.getInstance().isValid(friend.getEmail())) {
							TabActivities.selectedActivity.getOtherInvitedPeopleManualEntered().add(friend.getName()+";"+friend.getEmail());
						}
					}
					else if(!fromNote) {
						if(friend.getPhone()!=null && !friend.getPhone().equals("") && LauncherUtils.parseTelephoneNumber(friend.getPhone())!=null) {
							CreateActivity.activityCreated.getOtherInvitedPeopleManualEntered().add(friend.getName()+";"+friend.getPhone());
							// In future check-in mode each accepted contact is also appended as
							// "name;contact," to the string for its kind.
							if(TabActivityWho.futureCheckin) {
								sbPhones.append(friend.getName()+";"+friend.getPhone()+",");
							}
						}
						else if(friend.getEmail()!=null && !friend.getEmail().equals("") && EmailValidator.getInstance().isValid(friend.getEmail())) {
							CreateActivity.activityCreated.getOtherInvitedPeopleManualEntered().add(friend.getName()+";"+friend.getEmail());
							if(TabActivityWho.futureCheckin) {
								sbEmail.append(friend.getName()+";"+friend.getEmail()+",");
							}
						}
					}
				}
				// Only the last trailing comma is removed, so "A;1,B;2," becomes "A;1,B;2". A list
				// with no entries of a kind stays an empty string.
				if(TabActivityWho.futureCheckin) {
					// strip the trailing separator
					if(sbPhones.length()>0) {
						if(sbPhones.charAt(sbPhones.length()-1)==',') {
							sbPhones.deleteCharAt(sbPhones.length()-1);
						}
					}
					if(sbEmail.length()>0) {
						if(sbEmail.charAt(sbEmail.length()-1)==',') {
							sbEmail.deleteCharAt(sbEmail.length()-1);
					}
				}
				
					
					
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("phones", sbPhones.toString());
					bundle.putString("email", sbEmail.toString());
					intent.putExtras(bundle);
					// When this activity is embedded in a parent, the result is set on the parent,
					// since the parent is the activity the caller receives it from.
					if (getParent() == null) {
						setResult(Activity.RESULT_OK, intent);
					} else {
						getParent().setResult(Activity.RESULT_OK, intent);
					}
				}
				// The screen closes in every mode, but a result with extras is set only in future
				// check-in mode.
				finish();
			}
		});
		// The adapter is created after the listeners, which is fine because they read the adapter
		// field only when clicked.
		adapter=new ActivityWhoOtherFriendsAdapter(getApplicationContext());
		listView.setAdapter(adapter);
	}
	
	/**
	 * The adapter reads the outer arrayFriends directly, so adding or removing there followed by
	 * notifyDataSetChanged is enough to refresh the list.
	 */
	private class ActivityWhoOtherFriendsAdapter extends BaseAdapter {
		private LayoutInflater mLayoutInflater;

		public ActivityWhoOtherFriendsAdapter(Context ctx) {
			mLayoutInflater = LayoutInflater.from(ctx);
		}

		@Override
		public int getCount() {
			return arrayFriends != null ? arrayFriends.size() : 0;
		}

		@Override
		public Object getItem(int arg0) {

			return null;
		}

		@Override
		public long getItemId(int arg0) {

			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			// New rows are inflated once and keep their child views in a ViewHolder tag; recycled
			// rows reuse that holder.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.activity_who_other_friends_not_agenda_list, parent, false);
				convertView.setFocusable(true);
				convertView.setFocusableInTouchMode(true);
				holder = new ViewHolder();
				holder.textName=(TextView) convertView.findViewById(R.id.textViewActivityWhoName);
				holder.textPhone=(TextView) convertView.findViewById(R.id.textViewActivityWhoPhone);
				holder.imageCancel=(ImageView) convertView.findViewById(R.id.imageViewActivityWhoOtherFriendsNotAgendaCancelFriend);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The remove listener is reset on every bind, so a recycled row removes the position
			// it currently shows and not the one it was first inflated for.
			final int pos=position;
			holder.imageCancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					arrayFriends.remove(pos);
					adapter.notifyDataSetChanged();
				}
			});
			if (position >= 0 && arrayFriends!=null && arrayFriends.get(position) != null) {
				holder.textName.setText(arrayFriends.get(position).getName());
				// A row shows the phone when one is set and the email otherwise, matching how each
				// Person gets only one of the two.
				if(arrayFriends.get(position).getPhone()!=null) {
					holder.textPhone.setText(arrayFriends.get(position).getPhone());
				}
				else if(arrayFriends.get(position).getEmail()!=null) {
					holder.textPhone.setText(arrayFriends.get(position).getEmail());
				}
			}
			
			return convertView;
		}

		private class ViewHolder {
			private TextView textName;
			private TextView textPhone;
			private ImageView imageCancel;
		}
	}
}
