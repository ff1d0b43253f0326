/*
 * Shows a channel's description from intent extras and, on a second tab, a list of activities
 * loaded from the server with the stored Facebook access token. The two buttons work as tabs:
 * their selected state decides whether the description panel or the list is visible.
 * FacebookActivities loads the activities the first time the list tab is opened and keeps them in
 * arrayActivities for later switches. Tapping a row starts GetInfoActivity, which fetches that
 * activity's info, passes it to TabActivities.getActivityInfo and then opens ActivityInfo. Without
 * extras the activity finishes at once.
 */
package com.bridenia.mitmi.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridenia.mitmi.Connection;
import com.bridenia.mitmi.R;
import com.bridenia.mitmi.auxClases.Activities;
import com.bridenia.mitmi.auxClases.RelativeTime;
import com.bridenia.mitmi.c2dm.Prefs;
import com.bridenia.sectionlist.SectionListView;

import java.util.ArrayList;

public class ChannelViewFacebook extends Activity 
{
	private Button buttonDescription;
	
	private Button buttonActivities;
	
	/**
	 * Stays null until a load yields a non-empty response. While it is null, each switch to the
	 * list tab starts a new fetch.
	 */
	private ArrayList<Activities> arrayActivities;
	
	private FacebookActivities facebookActivities;
	
	private GetInfoActivity getInfoActivity;
	
	private TextView textDescription;
	
	private TextView textChannelName;
	
	private LinearLayout linearLayoutDescription;
	
	private ListView listView;
	
	private ProgressBar progressBar;
	
	private ProgressBar bigProgressBar;
	
	private CustomAdapter adapterActivities;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The layout is set only when extras exist, so no view lookups happen on the finish path.
		if(getIntent()!=null)		
			if(getIntent().getExtras()!=null)
			{
				setContentView(R.layout.channel_view_facebook);

				buttonDescription = (Button)findViewById(R.id.buttonChannelDescription);
				buttonActivities = (Button)findViewById(R.id.buttonChannelActivities);
				textDescription = (TextView)findViewById(R.id.textViewChannelDescription);
				textChannelName = (TextView)findViewById(R.id.textChannelName);
				listView = (ListView)findViewById(R.id.listViewChannelDescription);
				linearLayoutDescription = (LinearLayout)findViewById(R.id.linearLayoutChannelDescription);
				progressBar = (ProgressBar)findViewById(R.id.progressBarTab);
				bigProgressBar = (ProgressBar)findViewById(R.id.channelViewBigProgressBar);
				
				textDescription.setText(getIntent().getStringExtra("description"));
				textChannelName.setText(getIntent().getStringExtra("channelName"));
				
				buttonDescription.setSelected(true);
				
				buttonDescription.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						// Repeated taps on the already-selected tab do nothing, so no extra
						// fetches or adapter rebuilds happen.
						if(!buttonDescription.isSelected())
						{
							listView.setVisibility(View.GONE);
							linearLayoutDescription.setVisibility(View.VISIBLE);
							buttonDescription.setSelected(true);
							buttonActivities.setSelected(false);
						}
					}
				});
				
				buttonActivities.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						if(!buttonActivities.isSelected())
						{
							listView.setVisibility(View.VISIBLE);
							linearLayoutDescription.setVisibility(View.GONE);
							buttonDescription.setSelected(false);
							buttonActivities.setSelected(true);
							if(arrayActivities != null)
							{
								adapterActivities = new CustomAdapter(getApplicationContext());
								listView.setAdapter(adapterActivities);
							}
							else
							{
								// Cancels an unfinished fetch before starting another, so only the
								// latest one binds the list.
								if(facebookActivities!=null)
								{
									facebookActivities.cancel(true);
									facebookActivities = null;
								}
								facebookActivities = new FacebookActivities();
								facebookActivities.execute();
							}
						}
					}
				});
				
			}
			else
				finish();
		else
			finish();
	}
	
	private class FacebookActivities extends AsyncTask<Integer, Void, Integer>
	{
		@Override
		protected void onPreExecute() 
		{
			if(progressBar != null)
				progressBar.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(Integer... params) 
		{
			try 
			{
				SharedPreferences prefs = Prefs.get(getApplicationContext());
				String dataActivities = Connection.getURLContent("https://api.example/server/api/activity/"+prefs.getString("userID", "")+"?fb_token="+Prefs.get(getApplicationContext()).getString("facebookAccessToken", ""), prefs);
				// An empty response or any exception leaves arrayActivities null, so the list
				// shows zero rows and the next tab switch retries.
				if(!dataActivities.equals(""))
				{
					ArrayList<Activities> loadedActivities = new ArrayList<Activities>();
					TabActivities.setUserActivities(dataActivities, loadedActivities,getApplicationContext());
					Activities.sortArrayListCategory(loadedActivities);
					// Loaded into a local list and sorted by category before being published, so
					// the adapter never sees a half-built list.
					arrayActivities = loadedActivities;
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Integer result) 
		{
			if(progressBar != null)
				progressBar.setVisibility(View.INVISIBLE);
			// Binds even after a failed load. CustomAdapter then reports zero rows because it
			// reads arrayActivities directly.
			adapterActivities = new CustomAdapter(getApplicationContext());
			if(listView == null)
				listView = (SectionListView)findViewById(android.R.id.list);
			listView.setAdapter(adapterActivities);
			super.onPostExecute(result);
		}
	}
	
	private class GetInfoActivity extends AsyncTask<String, Void, String>
	{
		@Override
		protected void onPreExecute()
		{
			if(progressBar != null)
				progressBar.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... params) 
		{
			String result = null;
			try
			{
				SharedPreferences prefs = Prefs.get(getApplicationContext());
				// The activity ID is used both in the path and as the fb_event_id parameter,
				// together with the stored Facebook token.
				result = Connection.getURLContent("https://api.example/server/api/activity/"+params[0]+"/info?fb_token="+prefs.getString("facebookAccessToken", "")+"&fb_event_id="+params[0], prefs);
				TabActivities.getActivityInfo(result, getApplicationContext(), params[0]);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				result = null;
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) 
		{
			if(progressBar!=null)
				progressBar.setVisibility(View.GONE);
			if(bigProgressBar!=null)
				bigProgressBar.setVisibility(View.GONE);
			// A null result, from an exception, skips navigation. The intent to ActivityInfo
			// carries no extras.
			if(result!=null)
			{
				Intent intent = new Intent(getApplicationContext(),ActivityInfo.class);
				startActivity(intent);
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Has no list of its own: every count and row lookup reads the outer arrayActivities at call
	 * time.
	 */
	private class CustomAdapter extends BaseAdapter
	{
		private LayoutInflater mLayoutInflater;

		public CustomAdapter(Context context)
		{
			mLayoutInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() 
		{
			if(arrayActivities != null)
				return arrayActivities.size();
			else
				return 0;
		}

		@Override
		public Object getItem(int arg0) 
		{
			return null;
		}

		@Override
		public long getItemId(int arg0) 
		{
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			final ViewHolder holder;
			
			if(convertView ==null)
			{
				convertView = mLayoutInflater.inflate(R.layout.list_channel_activities, parent, false);
				convertView.setFocusable(true);
				convertView.setFocusableInTouchMode(true);
	            holder = new ViewHolder();
				
	            holder.textName = (TextView)convertView.findViewById(R.id.textViewNameActivityChannel);
				holder.textAddress = (TextView)convertView.findViewById(R.id.textViewAddressActivityChannel);
				holder.textDate = (TextView)convertView.findViewById(R.id.textViewTimeActivityChannel);
				holder.linearLayout = (LinearLayout)convertView.findViewById(R.id.linearLayoutListActivityChannel);
				holder.linearLayout.setFocusable(false);
				holder.linearLayout.setClickable(true);
				
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}
			
			// Set on every bind so a recycled row opens the activity at its current position. A
			// new tap cancels any info request still running.
			holder.linearLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(getInfoActivity != null)
					{
						getInfoActivity.cancel(true);
						getInfoActivity = null;
					}
					getInfoActivity = new GetInfoActivity();
					getInfoActivity.execute(arrayActivities.get(position).getActivityID());
				}
			});
			
			if(arrayActivities.get(position) != null && position>=0)
			{
				String name = arrayActivities.get(position).getDescription();
				String address = arrayActivities.get(position).getPlaceAddress();
				// Falls back to the place name when the address is null or empty.
				if((address != null && address.equals("")) || address == null)
					address = arrayActivities.get(position).getPlaceName();
				// The start time is shown relative to now through RelativeTime.
				String date = RelativeTime.getRelativeTime(arrayActivities.get(position).getStart(), false, true);
				
				holder.textAddress.setText(address);
				holder.textDate.setText(date);
				holder.textName.setText(name);
			}
			return convertView;
		}
		
		private class ViewHolder
		{
			private TextView textName;
			private TextView textAddress;
			private TextView textDate;
			private LinearLayout linearLayout;
		}
		
	}

}
