/*
 * Lets the user create a new channel or edit an existing one, then sends it to a channel server.
 * onCreate wires the form (title, description, picture, category spinner, company checkbox and
 * recommendation options). With the "edit" intent extra it prefills the form from a serialized
 * channel and adds a delete button; without it, it starts a background lookup of the current town
 * name. The submit button validates the form and runs an AsyncTask that sends the create or
 * update, and the delete button runs another. Both tasks show the shared progress dialog, and on a
 * non-null response they return RESULT_OK with an "update" or "delete" flag and finish; onDestroy
 * cancels any task still referenced.
 */
package com.bridenia.mitmi.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bridenia.mitmi.Connection;
import com.bridenia.mitmi.R;
import com.bridenia.mitmi.auxClases.Channels;
import com.bridenia.mitmi.c2dm.Prefs;
import com.bridenia.mitmi.friends.ChoosePicture;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateChannel extends Activity
{
	/**
	 * Server category code such as "CINE", set by the spinner listener; empty means the prompt
	 * entry is selected, which blocks submission.
	 */
	private String	categorySelected	= "";
	/**
	 * Server id of the channel being edited; it stays empty when creating and is appended to the
	 * URL of the update and delete requests.
	 */
	private String	channelID			= "";
	
	/**
	 * URI of the picture picked in onActivityResult; while null, no picture field is sent.
	 */
	private Uri selectedImage;
	
	private Channels channel;
	/**
	 * True only when the intent carried edit=true; it chooses PUT or POST, skips the location
	 * fields, and selects the result path after saving.
	 */
	private boolean edit;
	/**
	 * Stays true until the first onResume, so the company checkbox set in code while prefilling in
	 * onCreate does not open the confirmation dialog.
	 */
	private boolean firstTime;
	
	/**
	 * Static, so the values outlive an instance; onCreate resets all three to false, and the
	 * recommend screen's result sets them. They decide which extra fields CrearCanal sends.
	 */
	public static boolean recommendMitmi;
	public static boolean recommendFacebook;
	public static boolean recommendTwitter;
	
	private ImageButton imageChannel;
	private EditText editTitle;
	private EditText editDescription;
	private TextView textZone;
	private TextView textTitleChannel;
	private Button createChannel;
	private Button buttonDelete;
	private LinearLayout linearLayoutChannelSelectCompany;
	private LinearLayout linearZone;
	private LinearLayout linearLayoutRecommendMitpoint;
	private LinearLayout linearSelectCategory;
	private Spinner spinnerCategory;
	private CheckBox checkCompany;
	
	/**
	 * Request code for the recommend screen, distinct from 30 (the picture chooser's code), so
	 * onActivityResult can tell the two results apart.
	 */
	private final int RECOMMEND_MITPOINT = 900;
	
	private Handler mHandler;
	
	/**
	 * Shared by the create and delete tasks; each task replaces it in onPreExecute and cancels it
	 * in onPostExecute, and onDestroy dismisses it if it is still showing.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * Each task reference is cancelled and replaced before a new run, so at most one instance of
	 * each kind is tracked at a time.
	 */
	private CrearCanal crearCanal;
	private DeleteChannel deleteChannel;
	private GetZone getZone;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_channel);
		
		// The edit flag and the static recommend flags are reset on every creation, because the
		// statics would otherwise keep values from an earlier screen.
		edit = false;
		
		firstTime = true;
		
		recommendMitmi = false;
		recommendFacebook = false;
		recommendTwitter = false;
		
		imageChannel = (ImageButton)findViewById( R.id.buttonCreateChannelPhoto );
		imageChannel.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View v )
			{
				Intent intent = new Intent( getApplicationContext(), ChoosePicture.class );			

				// 30 is the request code for the picture chooser
				startActivityForResult( intent, 30 );
			}
		} );
		
		mHandler = new Handler();
		
		editTitle = (EditText)findViewById( R.id.editTextCreateChannelTitle );
		editDescription = (EditText)findViewById( R.id.editTextCreateChannelDescription );
		textZone = (TextView)findViewById( R.id.textCreateChannelZone );
		spinnerCategory = (Spinner)findViewById( R.id.spinnerChannelCategory );
		createChannel = (Button)findViewById( R.id.buttonCreateChannelDone );
		linearLayoutChannelSelectCompany = (LinearLayout)findViewById( R.id.linearLayoutChannelSelectCompany );
		linearZone = (LinearLayout)findViewById( R.id.linearLayoutChannelZone );
		linearSelectCategory = (LinearLayout)findViewById( R.id.linearLayoutChannelSelectCategory );
		
		// Tapping anywhere on the category row opens the spinner's dropdown.
		linearSelectCategory.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				spinnerCategory.performClick();
			}
		} );
		
		// Index 0 is the "select" prompt; the rest are the localized category labels.
		final String[] categories = new String[] { getResources().getString( R.string.channelCategorySelect ), getResources().getString( R.string.channelCategoryGeneral ), getResources().getString( R.string.channelCategoryDeportes ), getResources().getString( R.string.channelCategoryAficiones ), getResources().getString( R.string.channelCategoryArte ), getResources().getString( R.string.channelCategoryCine ), getResources().getString( R.string.channelCategoryConciertos ), getResources().getString( R.string.channelCategoryEducacion ), getResources().getString( R.string.channelCategoryFerias ), getResources().getString( R.string.channelCategoryFiestas ), getResources().getString( R.string.channelCategoryMujer ), getResources().getString( R.string.channelCategoryRestaurantes ), getResources().getString( R.string.channelCategoryTeatro ) };
		
		// Sorting starts at index 1, so the prompt stays first while the labels appear
		// alphabetically in the current language. Because of this, positions cannot be mapped to
		// categories by index, and the label text is converted with getCategory instead.
		Arrays.sort( categories, 1, categories.length );
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>( this, R.layout.spinner_category, categories );
		adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
		spinnerCategory.setAdapter( adapter );
		spinnerCategory.setSelection( 0 );
		
		spinnerCategory.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected( AdapterView<?> parentView, View selectedItemView, int position, long id )
			{
				// Position 0 clears the selection so the submit check rejects it. Any other
				// position converts the displayed label to its server code; for example, the label
				// for channelCategoryCine becomes "CINE".
				if ( position == 0 )
					categorySelected = "";
				else if ( ( position > 0 ) && ( position < categories.length ) )
				{
					categorySelected = getCategory( categories[position] );
				}
		   }

			public void onNothingSelected( AdapterView<?> parentView )
			{
		   }
		 } );
		
		linearLayoutRecommendMitpoint = (LinearLayout)findViewById( R.id.linearLayoutRecommendMitpoint );
		linearLayoutRecommendMitpoint.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				Intent intent = new Intent( getApplicationContext(), ChannelRecommend.class );			
				
				startActivityForResult( intent, RECOMMEND_MITPOINT );
			}
		} );
		
		checkCompany = (CheckBox)findViewById( R.id.checkBoxCreateChannelCategory );
		checkCompany.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
			{
				// Confirms only a check made by the user, not an uncheck and not the prefill in
				// onCreate, because firstTime is still true then. Yes re-asserts the checked
				// state, and setChecked with an unchanged value fires no change event. No unchecks
				// the box, which calls this listener with false, so no second dialog appears.
				if ( isChecked && !firstTime )
				{
					AlertDialog.Builder alertDialog = new AlertDialog.Builder( CreateChannel.this );
					alertDialog.setTitle( R.string.channelMitpointMessageTitle );
				    alertDialog.setMessage( R.string.channelMitpointMessage );
				    
				    alertDialog.setPositiveButton( R.string.textYes, new DialogInterface.OnClickListener()
				    {
	  					@Override
	  					public void onClick( DialogInterface dialog, int which )
	  					{
	  						try
	  						{
	  							checkCompany.setChecked( true );
	  							dialog.cancel();
	  						}
	  						catch( Exception e ){ e.printStackTrace(); }
	  					}
	  				});
	
				    alertDialog.setNegativeButton( R.string.textNo, new DialogInterface.OnClickListener()
				    {
	  					@Override
	  					public void onClick( DialogInterface dialog, int which )
	  					{
	  						try
	  						{
	  							checkCompany.setChecked( false );
	  							dialog.cancel();
	  						}
	  						catch( Exception e ){ e.printStackTrace(); }
	  					}
	  				});
				    
				    // Not cancelable, so the user must answer and the checkbox ends in a decided
				    // state.
				    alertDialog.setCancelable( false );
	
				    AlertDialog alert = alertDialog.create();
					
					try
					{
						alert.show();
					}
					catch( Exception e ){ e.printStackTrace(); }
				}
		   }
		 } );
		
		// Edit mode requires an intent with extras and edit=true; otherwise the screen creates a
		// new channel.
		if ( ( getIntent() != null ) && ( getIntent().getExtras() != null ) && ( getIntent().getBooleanExtra( "edit", false ) ) )
		{
			edit = true;
			
			// Expects the "interest" extra to be a Channels object; its type, name, description,
			// category and id prefill the form.
			channel = (Channels)getIntent().getSerializableExtra( "interest" );
			
			if ( channel.getType() != null )
				checkCompany.setChecked( channel.getType().equals( "COMPANY" ) );
			
			// The zone row is hidden because an edit sends no location, and the town lookup is not
			// started in this branch.
			linearZone.setVisibility( View.GONE );
			
			createChannel.setText( R.string.channelEdit );
			linearLayoutChannelSelectCompany.setBackgroundResource( R.drawable.tabla_inferior );
			
			editTitle.setText( channel.getName() );
			editDescription.setText( channel.getDescription() );
			
			String categoryEdit = channel.getCategory();
			
			channelID = channel.getId();
			
			if ( categoryEdit != null )
			{
				// The stored server code is turned into its label and searched for in the sorted
				// array. Selecting it also makes the spinner listener set categorySelected back to
				// the code.
				int pos = getCategoryPosition( categories, categoryEdit );
				
				spinnerCategory.setSelection( pos );
			}
			
			textTitleChannel = (TextView)findViewById( R.id.textViewEditChannel );
			textTitleChannel.setText( getResources().getString( R.string.channelEditTitle ) + channel.getName() );
			
			buttonDelete = (Button)findViewById( R.id.buttonCreateChannelDelete );
			buttonDelete.setVisibility( View.VISIBLE );
			buttonDelete.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick( View v )
				{
					AlertDialog.Builder alertDialog = new AlertDialog.Builder( CreateChannel.this );
				    alertDialog.setMessage( R.string.confirmDeleteChannel );
					alertDialog.setPositiveButton( R.string.textYes, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick( DialogInterface dialog, int which )
						{
							// Cancels any earlier delete task before starting a new one.
							if ( deleteChannel != null )
							{
								deleteChannel.cancel( true );
								deleteChannel = null;
							}
							
							deleteChannel = new DeleteChannel();
							deleteChannel.execute();
						}
					});

					alertDialog.setNegativeButton( R.string.buttonCancelTerms, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick( DialogInterface dialog, int which )
						{
							try
							{
								dialog.cancel();
							}
							catch( Exception e ){ e.printStackTrace(); }
						}
					});
					
					try
					{
						alertDialog.create().show();
					}
					catch( Exception e ){ e.printStackTrace(); }
				}
			});
		}
		else
		{
			// In create mode, the town name for the stored position is fetched in the background
			// to fill textZone.
			if ( getZone != null )
			{
				getZone.cancel( true );
				getZone = null;
			}
			
			getZone = new GetZone();
			getZone.execute();
		}
		
		createChannel.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View v )
			{
				// All three checks always run, so each missing field gets its own toast before the
				// request is blocked.
				boolean desc = true;
				boolean titl = true;
				boolean categ = true;
				
				if ( ( editDescription.getText() != null ) && ( editDescription.getText().toString().equals( "" ) ) )
				{
					desc = false;
					mHandler.post( new Runnable() {
            			@Override
            			public void run(){
            				Toast.makeText( getApplicationContext(), R.string.channelChannelErrorDescription, Toast.LENGTH_SHORT ).show();
            			}
					});
				}
				
				if ( ( editTitle.getText() != null ) && ( editTitle.getText().toString().equals( "" ) ) )
				{
					titl = false;
					mHandler.post( new Runnable() {
            			@Override
            			public void run(){
            				Toast.makeText( getApplicationContext(), R.string.channelChannelErrorName, Toast.LENGTH_SHORT ).show();
            			}
					});
				}
				
				// categorySelected is empty when the prompt entry is chosen or when the spinner
				// has never reported a selection.
				if ( ( categorySelected != null ) && ( categorySelected.equals( "" ) ) )
				{
					categ = false;
					mHandler.post( new Runnable() {
            			@Override
            			public void run(){
            				Toast.makeText( getApplicationContext(), R.string.channelChannelErrorCategory, Toast.LENGTH_SHORT ).show();
            			}
					});
				}
				
				if ( desc && titl && categ )
				{
					if ( crearCanal != null )
					{
						crearCanal.cancel( true );
						crearCanal = null;
					}
					
					crearCanal = new CrearCanal();
					crearCanal.execute();
				}
			}
		});
	}
	
	/**
	 * Maps a server category code back to its spinner position. It converts the code to the
	 * current localized label and scans from index 1, skipping the prompt. An unknown code leaves
	 * categoryAUX empty; a null argument or no match gives -1.
	 */
	private int getCategoryPosition( String[] arrayCategories, String category )
	{
		if ( ( category != null ) && ( arrayCategories != null ) )
		{
			String categoryAUX = "";
			
			if ( category.equals( "GENERAL" ) )
				categoryAUX = getResources().getString( R.string.channelCategoryGeneral );
			else if ( category.equals( "DEPORTES" ) )
				categoryAUX = getResources().getString( R.string.channelCategoryDeportes );
			else if ( category.equals( "AFICIONES" ) )
				categoryAUX = getResources().getString( R.string.channelCategoryAficiones );
			else if ( category.equals( "ARTE" ) )
				categoryAUX = getResources().getString( R.string.channelCategoryArte );
			else if ( category.equals( "CINE" ) )
				categoryAUX = getResources().getString( R.string.channelCategoryCine );
			else if ( category.equals( "CONCIERTOS" ) )
				categoryAUX = getResources().getString( R.string.channelCategoryConciertos );
			else if ( category.equals( "EDUCACION" ) )
				categoryAUX = getResources().getString( R.string.channelCategoryEducacion );
			else if ( category.equals( "FERIAS" ) )
				categoryAUX = getResources().getString( R.string.channelCategoryFerias );
			else if ( category.equals( "FIESTAS" ) )
				categoryAUX = getResources().getString( R.string.channelCategoryFiestas );
			else if ( category.equals( "MUJER" ) )
				categoryAUX = getResources().getString( R.string.channelCategoryMujer );
			else if ( category.equals( "RESTAURANTES" ) )
				categoryAUX = getResources().getString( R.string.channelCategoryRestaurantes );
			else if ( category.equals( "TEATRO" ) )
				categoryAUX = getResources().getString( R.string.channelCategoryTeatro );
	
			for ( int i = 1; i < arrayCategories.length; i++ )
			{
				if ( arrayCategories[i].equals( categoryAUX ) )
					return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Does the reverse of getCategoryPosition: it compares a displayed label against each
	 * localized category string and returns its server code. It returns an empty string for null,
	 * for the prompt, or for an unknown label.
	 */
	private String getCategory( String category )
	{
		String finalCategory = "";
		
		if ( category != null )
		{
			if ( category.equals( getResources().getString( R.string.channelCategoryGeneral ) ) )
				finalCategory = "GENERAL";
			else if ( category.equals( getResources().getString( R.string.channelCategoryDeportes ) ) )
				finalCategory = "DEPORTES";
			else if ( category.equals( getResources().getString( R.string.channelCategoryAficiones ) ) )
				finalCategory = "AFICIONES";
			else if ( category.equals( getResources().getString( R.string.channelCategoryArte ) ) )
				finalCategory = "ARTE";
			else if ( category.equals( getResources().getString( R.string.channelCategoryCine ) ) )
				finalCategory = "CINE";
			else if ( category.equals( getResources().getString( R.string.channelCategoryConciertos ) ) )
				finalCategory = "CONCIERTOS";
			else if ( category.equals( getResources().getString( R.string.channelCategoryEducacion ) ) )
				finalCategory = "EDUCACION";
			else if ( category.equals( getResources().getString( R.string.channelCategoryFerias ) ) )
				finalCategory = "FERIAS";
			else if ( category.equals( getResources().getString( R.string.channelCategoryFiestas ) ) )
				finalCategory = "FIESTAS";
			else if ( category.equals( getResources().getString( R.string.channelCategoryMujer ) ) )
				finalCategory = "MUJER";
			else if ( category.equals( getResources().getString( R.string.channelCategoryRestaurantes ) ) )
				finalCategory = "RESTAURANTES";
			else if ( category.equals( getResources().getString( R.string.channelCategoryTeatro ) ) )
				finalCategory = "TEATRO";
		}
		
		return finalCategory;
	}
	
	/**
	 * Clears firstTime after onCreate has finished prefilling, so from then on checking the
	 * company box asks for confirmation.
	 */
	protected void onResume()
	{
		firstTime = false;
		
		super.onResume();
	}
	
	/**
	 * Cancels all three tasks so none delivers a result to a destroyed activity, and dismisses the
	 * progress dialog so no window stays attached to it.
	 */
	@Override
	protected void onDestroy()
	{
		if ( crearCanal != null )
		{
			crearCanal.cancel( true );
			crearCanal = null;
		}
		
		if ( deleteChannel != null )
		{
			deleteChannel.cancel( true );
			deleteChannel = null;
		}
		
		if ( getZone != null )
		{
			getZone.cancel( true );
			getZone = null;
		}
		
		if ( ( progressDialog != null ) && progressDialog.isShowing() )
		{
			try
			{
				progressDialog.dismiss();
			}
			catch( Exception e ){ e.printStackTrace(); }
		}
		
		super.onDestroy();
	}
	
	/**
	 * Handles the picture chooser (code 30) and the recommend screen (RECOMMEND_MITPOINT); any
	 * other code only reaches super.
	 */
	protected void onActivityResult( int requestCode, int resultCode, Intent imageReturnedIntent )
	{
		if ( requestCode == 30 )
		{
			if ( resultCode == Activity.RESULT_OK )
			{
				// The chooser returns either a gallery URI under "imageString" or a camera URI
				// under "uriCamera". With neither, the last captured image path from
				// CreateActivity.getLastImage is used. In each case selectedImage is set before
				// decoding, so it stays set even when decoding fails and the preview is not
				// updated.
				if ( ( imageReturnedIntent != null ) && ( imageReturnedIntent.getExtras() != null ) && ( imageReturnedIntent.getExtras().getString( "imageString" ) != null ) )
				{
					selectedImage = Uri.parse( imageReturnedIntent.getExtras().getString( "imageString" ) );
					
					try
					{
						Bitmap yourSelectedImage = CreateActivity.decodeUri( selectedImage, getApplicationContext() );
						
						if ( yourSelectedImage != null )
						{
							// FIT_XY stretches the decoded bitmap to fill the button.
							imageChannel.setScaleType( ImageView.ScaleType.FIT_XY );
							
							imageChannel.setImageBitmap( yourSelectedImage );
						}
					}
					catch( Exception e )
					{
						e.printStackTrace();
					}
				}
				else if ( ( imageReturnedIntent != null ) && ( imageReturnedIntent.getExtras() != null ) && ( imageReturnedIntent.getExtras().getString( "uriCamera" ) != null ) )
				{
					selectedImage = Uri.parse( imageReturnedIntent.getExtras().getString( "uriCamera" ) );
					
					try
					{
						Bitmap yourSelectedImage = CreateActivity.decodeUri( selectedImage, getApplicationContext() );
						
						if ( yourSelectedImage != null )
						{
							imageChannel.setScaleType( ImageView.ScaleType.FIT_XY );
							
							imageChannel.setImageBitmap( yourSelectedImage );
						}
					}
					catch( Exception e )
					{
						e.printStackTrace();
					}
				}
				else
				{
					try
					{
						File photo = new File( CreateActivity.getLastImage( getApplicationContext() ) );
						
						selectedImage = Uri.fromFile( photo );
						
						Bitmap yourSelectedImage = CreateActivity.decodeUri( selectedImage, getApplicationContext() );
						
						if ( yourSelectedImage != null )
						{
							imageChannel.setScaleType( ImageView.ScaleType.FIT_XY );
							
							imageChannel.setImageBitmap( yourSelectedImage );
						}
					}
					catch( Exception e )
					{
						e.printStackTrace();
					}
				}
			}
		}
		else if ( requestCode == RECOMMEND_MITPOINT )
		{
			if ( resultCode == Activity.RESULT_OK )
			{
				// Missing extras leave the flags as they were; if the extras are present but a key
				// is missing, that flag is reset to false.
				if ( ( imageReturnedIntent != null ) && ( imageReturnedIntent.getExtras() != null ) )
				{
					recommendMitmi = imageReturnedIntent.getBooleanExtra( "recommendMitmi", false );
					recommendFacebook = imageReturnedIntent.getBooleanExtra( "recommendFacebook", false );
					recommendTwitter = imageReturnedIntent.getBooleanExtra( "recommendTwitter", false );
				}
			}
		}
		
		super.onActivityResult( requestCode, resultCode, imageReturnedIntent );
	}
	

	/**
	 * Sends a DELETE for channelID with an empty data map and the value from Prefs.get; any
	 * non-null response counts as success.
	 */
	private class DeleteChannel extends AsyncTask<String, Void, String>
	{
		@Override
		protected void onPreExecute()
		{
			progressDialog = new ProgressDialog( CreateChannel.this );
			progressDialog.setMessage( getResources().getString( R.string.deletingChannel ) );
			
			try
			{
				progressDialog.show();
			}
			catch( Exception e ){ e.printStackTrace(); }
			
			super.onPreExecute();
		}
		
		protected String doInBackground( String... params )
		{
			String response = null;

			HashMap<String, String> data = new HashMap<String, String>();
			
			try
			{
				String url = "https://api.channel-server.example/AppServer/api/channel/" + channelID;
				String method = "DELETE";

				response = Connection.postMethod( url, data, method, Prefs.get( getApplicationContext() ) );
			}
			catch( Exception e ){ response = null; e.printStackTrace(); }
			
			return response;
		}
		
		protected void onPostExecute( String result )
		{
			try
			{
				progressDialog.cancel();
			}
			catch( Exception e ){ e.printStackTrace(); }
			
			// On success the caller gets RESULT_OK with delete=true. When this activity runs
			// inside a parent activity, the result is set on the parent instead.
			if ( result != null )
			{
				new Handler().post( new Runnable() 
				{
					@Override
					public void run()
					{
						Toast.makeText( getApplicationContext(), R.string.channelDeleted, Toast.LENGTH_SHORT ).show();
					}
				});
					
				Intent delete = new Intent();
				Bundle bundle = new Bundle();
				bundle.putBoolean( "delete", true );				
				delete.putExtras( bundle );
				
				if ( getParent() == null ) 
					setResult( Activity.RESULT_OK, delete );
				else 
					getParent().setResult( Activity.RESULT_OK, delete );
		
				finish();
			}
			else
			{
				new Handler().post( new Runnable() 
				{
					@Override
					public void run()
					{
						Toast.makeText( getApplicationContext(), R.string.connectionProblem, Toast.LENGTH_SHORT ).show();
					}
				});
			}
			
			super.onPostExecute( result );
		}
	}
	
	/**
	 * Collects the form fields and sends them with postMultiPart: a POST to the collection URL
	 * when creating, or a PUT to channelID when editing. A null response, including one caused by
	 * an exception, is reported as a connection problem.
	 */
	private class CrearCanal extends AsyncTask<String, Void, String>
	{
		@Override
		protected void onPreExecute()
		{
			progressDialog = new ProgressDialog( CreateChannel.this );
			progressDialog.setMessage( getResources().getString( R.string.creatingChannel ) );
			
			try
			{
				progressDialog.show();
			}
			catch( Exception e ){ e.printStackTrace(); }
			
			super.onPreExecute();
		}
		
		protected String doInBackground( String... params )
		{
			String response = null;

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
			
			HashMap<String, String> data = new HashMap<String, String>();
			// Reads the stored user id, and later the stored position; a missing position is sent
			// as 0.0 for both lat and lon.
			data.put( "user_id", prefs.getString( "userID", "" ) );
			data.put( "description", editDescription.getText().toString() );
			data.put( "name", editTitle.getText().toString() );
			
			if ( !edit )
			{
				data.put( "lat", "" + prefs.getFloat( "lat", 0.0f ) );
				data.put( "lon", "" + prefs.getFloat( "lon", 0.0f ) );
			}
			
			// The type field is sent only when the box is checked, so unchecking it while editing
			// sends no type at all.
			if ( checkCompany.isChecked() )
				data.put( "type", "COMPANY" );
			
			data.put( "category", categorySelected );
			
			// The picture is sent as its URI string, and only when a picture was chosen on this
			// screen.
			if ( selectedImage != null )
				data.put( "picture", selectedImage.toString() );
			
			// Each recommendation flag adds its own fields: "promote_mitmi"=Y, the stored Facebook
			// access token, or the Twitter token and secret. A missing preference is sent as an
			// empty string.
			if ( recommendMitmi )
				data.put( "promote_mitmi", "Y" );
			
			if ( recommendFacebook )
				data.put( "facebook_token", prefs.getString( "facebookAccessToken", "" ) );
			
			if ( recommendTwitter )
			{
				data.put( "twitter_token", prefs.getString( "twitterToken", "" ) );
				data.put( "twitter_token_secret", prefs.getString( "twitterTokenSecret", "" ) );
			}
			
			try
			{
				String url;
				String method;
				
				if ( edit )
				{
					url = "https://api.channel-server.example/AppServer/api/channel/" + channelID;
					method = "PUT";
				}
				else
				{
					url = "https://api.channel-server.example/AppServer/api/channel";
					method = "POST";
				}
				
				response = Connection.postMultiPart( url, data, method, getApplicationContext() );
			}
			catch( Exception e ){ response = null; e.printStackTrace(); }
			
			return response;
		}
		
		protected void onPostExecute( String result )
		{
			try
			{
				progressDialog.cancel();
			}
			catch( Exception e ){ e.printStackTrace(); }
			
			if ( result != null )
			{
				// In edit mode, the passed-in channel is updated with the submitted values and
				// returned under "interest" with update=true, so the caller can refresh it without
				// reloading. In create mode only update=true is returned.
				if ( edit )
				{
					channel.setDescription( editDescription.getText().toString() );
					channel.setName( editTitle.getText().toString() );
					channel.setCategory( categorySelected );
					
					if ( selectedImage != null )
						channel.setPicture( selectedImage.toString() );
					
					new Handler().post( new Runnable() 
					{
						@Override
						public void run()
						{
							Toast.makeText( getApplicationContext(), R.string.channelUpdated, Toast.LENGTH_SHORT ).show();
						}
					});
					
					Intent update = new Intent();
					Bundle bundle = new Bundle();
					bundle.putBoolean( "update", true );
					bundle.putSerializable( "interest", channel );				
					update.putExtras( bundle );
					
					if ( getParent() == null ) 
						setResult( Activity.RESULT_OK, update );
					else 
						getParent().setResult( Activity.RESULT_OK, update );
			
					finish();
				}
				else
				{
					new Handler().post( new Runnable() 
					{
						@Override
						public void run()
						{
							Toast.makeText( getApplicationContext(), R.string.channelCreated, Toast.LENGTH_SHORT ).show();
						}
					});
					
					Intent update = new Intent();
					Bundle bundle = new Bundle();
					bundle.putBoolean( "update", true );				
					update.putExtras( bundle );
					
					if ( getParent() == null ) 
						setResult( Activity.RESULT_OK, update );
					else 
						getParent().setResult( Activity.RESULT_OK, update );
			
					finish();
				}
			}
			else
			{
				new Handler().post( new Runnable() 
				{
					@Override
					public void run()
					{
						Toast.makeText( getApplicationContext(), R.string.connectionProblem, Toast.LENGTH_SHORT ).show();
					}
				});
			}
			
			super.onPostExecute( result );
		}
	}
	
	/**
	 * Closing a panel also cancels the town lookup, leaving the zone text as it was.
	 */
	@Override
	public void onPanelClosed( int featureId, Menu menu )
	{
		if ( getZone != null )
		{
			getZone.cancel( true );
			getZone = null;
		}
		
		super.onPanelClosed( featureId, menu );
	}
	
	/**
	 * Reverse-geocodes the stored position to a town name for textZone. The result is null on any
	 * failure, which leaves the text unchanged, and empty when no component is a locality.
	 */
	private class GetZone extends AsyncTask<String, Void, String>
	{
		protected String doInBackground( String... params )
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );

			final String url = "https://maps.googleapis.com/maps/api/geocode/json?latlng="+ prefs.getFloat( "lat", 0.0f )+ "," + prefs.getFloat( "lon", 0.0f ) + "&sensor=true";
			
			String city = null;
			
			try 
			{
				String result = Connection.getURLContent( url, prefs );
				
				if ( result != null )
				{
					JSONObject objectResult = new JSONObject( result );
					
					city = "";
					
					if ( objectResult.has( "results" ) )
					{
						// Only the first result is read. An empty "results" array makes
						// getJSONObject(0) throw, and the catch turns that into null.
						JSONArray arrayAddress = objectResult.getJSONArray( "results" ).getJSONObject( 0 ).getJSONArray( "address_components" );
						
						for ( int i = 0; i < arrayAddress.length(); i++ )
						{
							JSONObject object = arrayAddress.getJSONObject( i );
							
							if ( object.has( "types" ) )
							{
								// Only the first type of each component is compared. For example,
								// if the components' first types are route, locality and country,
								// the second component's long_name is returned.
								if ( object.getJSONArray( "types" ).get( 0 ).equals( "locality" ) )
								{
									city = object.getString( "long_name" );
									
									break;
								}
							}
						}
					}
				}
			}
			catch( Exception e ){ city = null; e.printStackTrace(); }
			
			return city;
		}
		
		protected void onPostExecute( String result )
		{
			// An empty string is still written, which clears the zone text.
			if ( result != null )
				textZone.setText( result );
			
			super.onPostExecute( result );
		}
	}
}
