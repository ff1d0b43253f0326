/*
 * Lets the user pick channels from a server-provided list and returns the picks to the calling
 * activity. Each onResume cancels any running GetChannels task and starts a new one, first saving
 * the current ticks into channelIDS so they survive the reload. GetChannels fetches the user's
 * channels in the background, and parseChannels marks those whose ID appears in channelIDS.
 * onPostExecute then binds ChannelsAdapter and a footer to the list. The accept button joins the
 * ticked channels' IDs and names into the result intent, and ChannelsAdapter keeps each Channels
 * object's checked flag in step with its checkbox.
 */
package com.bridenia.mitmi.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridenia.lazylist.ImageLoader;
import com.bridenia.mitmi.Connection;
import com.bridenia.mitmi.R;
import com.bridenia.mitmi.auxClases.Channels;
import com.bridenia.mitmi.interests.NewInterestsActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelSelection extends Activity 
{
	private ListView listView;
	
	private Button buttonAccept;
	
	private ProgressBar progressBar;
	
	private ProgressDialog progressDialog;
	
	/**
	 * Comma-separated IDs to pre-tick, first taken from the launching intent and later rebuilt in
	 * onResume.
	 */
	private String channelIDS;
	
	private ArrayList<Channels> arrayChannels;
	
	/**
	 * Written by parseChannels on the background thread and copied into arrayChannels only after a
	 * successful parse.
	 */
	private ArrayList<Channels> parsedChannels;
	
	private GetChannels getChannels;
	
	private View footer;
	
	/**
	 * Becomes true after the first successful bind; after that, reloads show only the small
	 * progress bar, not the blocking dialog.
	 */
	private boolean viewCreated;
	
	private TextView textBottom;
	
	private LinearLayout linearLayoutNewChannel;
	
	private ChannelsAdapter adapter;
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.channel_selection);
		viewCreated = false;
		if(getIntent()!=null)
			if(getIntent().getExtras()!=null)
				channelIDS = getIntent().getExtras().getString("channelIDS");
		
		buttonAccept = (Button)(findViewById(R.id.buttonChannelSelectAccept));
		buttonAccept.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				StringBuilder sb = new StringBuilder();
				StringBuilder channelName = new StringBuilder();
				// Accept may be pressed before any load finishes; an empty list then yields empty
				// results instead of a null dereference.
				if(arrayChannels == null)
					arrayChannels = new ArrayList<Channels>();
				for(Channels channel : arrayChannels)
				{
					if(channel.isChecked())
					{
						sb.append(channel.getId()+",");
						channelName.append(channel.getName()+", ");
					}
				}
								
				// Strips the trailing ", " from the names, e.g. "Sports, Music, " becomes "Sports,
				// Music". With nothing ticked the builder is empty, deleteCharAt throws and the
				// catch leaves the name empty. The ID string keeps its trailing comma, e.g.
				// "3,7,".
				if(channelName != null)
					try 
					{
						channelName.deleteCharAt(channelName.length()-1);
						channelName.deleteCharAt(channelName.length()-1);
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}
				
				Intent listChannels = new Intent();				
				listChannels.putExtra("channelIDS", sb.toString());
				listChannels.putExtra("channelName", channelName.toString());
				
				// Inside a parent activity the result has to be set on the parent, or the caller
				// would not receive it.
				if(getParent() == null)
				{
					setResult(Activity.RESULT_OK, listChannels);
				}
				else
				{
					getParent().setResult(Activity.RESULT_OK, listChannels);
				}
				finish();
			}
				
		});
	}	
	
	/**
	 * Returns true only if the whole JSON array parses. Any exception leaves parsedChannels at its
	 * previous value, so a half-parsed list is never published. Missing keys leave that Channels
	 * field at its default.
	 */
	private boolean parseChannels(String result)
	{
		boolean tempBool = false;
		try
		{
			tempBool = true;
			JSONArray arrayJSONChannels = new JSONArray(result);
			ArrayList<Channels> parsed = new ArrayList<Channels>();
			String[] arrayIDS = null; 
			// split drops trailing empty strings, so "3,7," gives ["3","7"], and a channel with ID
			// "7" is pre-ticked.
			if(channelIDS != null)
				arrayIDS = channelIDS.split(",");
			for(int i=0; i<arrayJSONChannels.length(); i++)
			{
				Channels canal = new Channels();
				JSONObject objectChannel = arrayJSONChannels.getJSONObject(i);
				if(objectChannel.has("id"))
					canal.setId(objectChannel.getString("id"));

				if(objectChannel.has("name"))
					canal.setName(objectChannel.getString("name"));
				
				if(objectChannel.has("description"))
					canal.setDescription(objectChannel.getString("description"));
				
				if(objectChannel.has("picture"))
					canal.setPicture(objectChannel.getString("picture"));
				
				if(objectChannel.has("icon"))
					canal.setIcon(objectChannel.getString("icon"));
				
				if(objectChannel.has("subscribersCount"))
					canal.setSubscribersCount(objectChannel.getInt("subscribersCount"));
				
				if(objectChannel.has("promoted"))
					canal.setPromoted(objectChannel.getBoolean("promoted"));
				
				if(objectChannel.has("type"))
					canal.setType(objectChannel.getString("type"));
				
				if(objectChannel.has("subscribed"))
					canal.setSubscribed(objectChannel.getBoolean("subscribed"));
				
				// Promoted channels get one section label and all others get the second one.
				if(canal.isPromoted())
					canal.setChannelSectionName(getResources().getString(R.string.sectionChannelPromoted));
				else
					canal.setChannelSectionName(getResources().getString(R.string.sectionChannelNonPromoted));
				
				if(objectChannel.has("creatorId"))
					canal.setCreatorID(objectChannel.getString("creatorId"));
				
				if(objectChannel.has("category"))
					canal.setCategory(objectChannel.getString("category"));

				if(arrayIDS != null && arrayIDS.length > 0)
					for(String id : arrayIDS)
						if(id != null)
							if(id.equals(canal.getId()))
								canal.setChecked(true);
				
				parsed.add(canal);
			}
			parsedChannels = parsed;
		}
		catch (Exception e) 
		{
			tempBool = false;
			e.printStackTrace();
		}
		return tempBool;
	}
	
	private class GetChannels extends AsyncTask<String, Void, Boolean>
	{
		@Override
		protected void onPreExecute()
		{
			// The dialog is created once and reused across reloads. It is shown only while
			// viewCreated is false.
			if(progressDialog == null)
				progressDialog = new ProgressDialog(ChannelSelection.this);
			progressDialog.setMessage(getString(R.string.searchingChannels));
			progressDialog.setCancelable(false);
			
			if(progressBar==null)
				progressBar = (ProgressBar)findViewById(R.id.progressBarTab);
			if(progressBar!=null)
				progressBar.setVisibility(View.VISIBLE);
			try 
			{
				if(!viewCreated)
					progressDialog.show();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			
			super.onPreExecute();
		}
		
		@Override
		protected Boolean doInBackground(String... params) 
		{
			boolean tempBool = false;
			// The stored userID goes into the request path, and the same preferences go to
			// Connection.getURLContent.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			try 
			{
				String result = Connection.getURLContent("https://api.example/server/api/user/"+prefs.getString("userID", "")+"/channels", prefs);
				tempBool = parseChannels(result);
			} 
			catch (Exception e) 
			{
				tempBool = false;
				e.printStackTrace();
			}
			return tempBool;
		}
		
		@Override
		protected void onPostExecute(Boolean result) 
		{
			try 
			{
				if(progressBar!=null)
					progressBar.setVisibility(View.GONE);
				progressDialog.cancel();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			
			if(result)
			{
				// A new adapter is built on every successful load, so the rows always reflect the
				// latest fetch with the carried-over ticks.
				arrayChannels = parsedChannels;
				adapter = new ChannelsAdapter(getApplicationContext(),arrayChannels);
				
				listView = (ListView)findViewById(R.id.listViewSelectChannel);
				
				if(footer == null)
					footer = getLayoutInflater().inflate(R.layout.bottom_view_select_channel, listView, false);
				if(footer != null)
				{
					// onResume reloads each time the screen returns, so the one footer instance is
					// removed before it is added again; otherwise it would appear twice.
					listView.removeFooterView(footer);
					textBottom = (TextView)footer.findViewById(R.id.textViewChannelSelectionBottom);
					// With zero channels the footer shows its no-channels wording instead of the
					// usual prompt.
					if(adapter.getCount() == 0)
						textBottom.setText(R.string.textCreateChannelBottomNoChannels);
					else
						textBottom.setText(R.string.textCreateChannelBottom);
					
					linearLayoutNewChannel = (LinearLayout)footer.findViewById(R.id.linearLayoutAddNewChannelFromSelect);
					linearLayoutNewChannel.setOnClickListener(new View.OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
							// Opens channel creation flagged as coming from here. Coming back
							// triggers onResume, which reloads the list and keeps the current
							// ticks.
							Intent intent = new Intent(getApplicationContext(),NewInterestsActivity.class);
							intent.putExtra("fromChannelSelection", true);
							startActivity(intent);
						}
					});
					listView.addFooterView(footer);	
				}
				listView.setAdapter(adapter);
				viewCreated = true;	
				
			}
			super.onPostExecute(result);
		}
		
	}
	
	@Override
	protected void onResume() 
	{
		// Cancels a load still running from an earlier resume, so two tasks never race to bind the
		// list.
		if(getChannels!=null)
		{
			getChannels.cancel(true);
			getChannels = null;
		}
		if(arrayChannels != null)
		{
			// Saves the on-screen ticks, e.g. channels 3 and 7 give "3,7,". The reload then
			// re-applies them, and any ticks not yet saved to arrayChannels would be lost.
			StringBuilder checkedIDS = new StringBuilder();
			for(Channels channel : arrayChannels)
				if(channel.isChecked())
					checkedIDS.append(channel.getId()+",");
			channelIDS = checkedIDS.toString();
		}
		getChannels = new GetChannels();
		getChannels.execute();
		super.onResume();
	}
	
	/**
	 * Binds Channels rows to checkboxes. It shares the list object with the activity, so ticks
	 * made here are the flags that accept and onResume read.
	 */
	private class ChannelsAdapter extends BaseAdapter
	{
		private LayoutInflater mLayoutInflater;
		
		private ArrayList<Channels> arrayChannel;
		
		private ImageLoader imageLoader; 
		
		public ChannelsAdapter(Context context,ArrayList<Channels> arrayChannel)
		{
			mLayoutInflater = LayoutInflater.from(context);
			this.arrayChannel = arrayChannel;
			imageLoader = new ImageLoader(context);
		}
		
		@Override
		public int getCount() 
		{
			if(arrayChannel != null)
				return arrayChannel.size();
			else
				return 0;
		}

		@Override
		public Object getItem(int arg0) 
		{
			// Rows are reached through arrayChannel by position, never through getItem or
			// getItemId.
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
				convertView = mLayoutInflater.inflate(R.layout.list_channels_selection, parent, false);
				convertView.setFocusable(true);
				convertView.setFocusableInTouchMode(true);
	            holder = new ViewHolder();
				
	            holder.textName = (TextView)convertView.findViewById(R.id.textViewNameChannel);
				holder.imageChannel = (ImageView)convertView.findViewById(R.id.imageViewChannelPhoto);
				holder.checkBox = (CheckBox)convertView.findViewById(R.id.checkBoxSelectChannel);
				holder.linearLayoutChannels = (LinearLayout)convertView.findViewById(R.id.linearLayoutChannels);
				holder.linearLayoutChannels.setFocusable(false);
				holder.linearLayoutChannels.setClickable(true);
				
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}
			
			// Listeners are set again on every bind because recycled rows would otherwise still
			// update an earlier position. This one is attached before setChecked below, so the
			// bind's own setChecked also writes the same value back to this position.
			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) 
				{
					if(isChecked)
						arrayChannel.get(position).setChecked(true);	
					else
						arrayChannel.get(position).setChecked(false);
				}
			});
			
			holder.linearLayoutChannels.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// Tapping anywhere on the row toggles both the model flag and the checkbox.
					if(holder.checkBox.isChecked())
					{
						arrayChannel.get(position).setChecked(false);
						holder.checkBox.setChecked(false);
					}
					else
					{
						arrayChannel.get(position).setChecked(true);
						holder.checkBox.setChecked(true);
					}
				}
			});
			if(arrayChannel != null && position < arrayChannel.size() && arrayChannel.get(position) != null && position>=0)
			{
				holder.textName.setText(arrayChannel.get(position).getName());
				if(arrayChannel.get(position).isChecked())
					holder.checkBox.setChecked(true);
				else
					holder.checkBox.setChecked(false);
				if(arrayChannel.get(position).getIcon()!=null && !arrayChannel.get(position).getIcon().equals(""))
					try 
					{
						// Spaces in the icon path are percent-encoded before loading; rows with no
						// icon get the placeholder image.
						imageLoader.DisplayImage(arrayChannel.get(position).getIcon().replaceAll(" ", "%20"), ChannelSelection.this, holder.imageChannel);
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}
				else
					holder.imageChannel.setImageResource(R.drawable.placeholder_channel);
			}
			return convertView;
		}
		
		private class ViewHolder
		{
			private TextView textName;
			private ImageView imageChannel;
			private CheckBox checkBox;
			private LinearLayout linearLayoutChannels;
		}
		
	}

}
