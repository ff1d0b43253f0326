/*
 * Shows one photo in a title-less window with the soft keyboard hidden. The image comes from the
 * "photoID" extra and is loaded by ImageLoader into the layout's single image view.
 */
package com.bridenia.mitmi.friends;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bridenia.lazylist.ImageLoader;
import com.bridenia.mitmi.R;

public class SeePhoto extends Activity {

	private ImageView seePhoto;
	private ImageLoader imageLoader;
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		this.getWindow();
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// requestWindowFeature must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.see_photo);
		
		// Without extras, the layout stays empty and no loader is created.
		if (getIntent() != null && getIntent().getExtras() != null){
			seePhoto = (ImageView) findViewById(R.id.imageViewSeePhoto);
			
			imageLoader = new ImageLoader(getApplicationContext());
			String uri = (String) getIntent().getExtras().getString("photoID");
			imageLoader.DisplayImage(uri, this, seePhoto, true, false, 0);
		}
		
	}
	
}
