/*
 * Shows a note screen built from intent extras, with notePlace as the title and either noteContent
 * rendered as HTML or, when an image extra is present, a downloaded picture. The screen finishes
 * at once unless both notePlace and noteContent are present. With an image, DownloadPhoto fetches
 * the bitmap in the background, then hides the text scroll area and shows the picture, which opens
 * in an external image viewer when tapped.
 */
package com.bridenia.mitmi.places;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bridenia.lazylist.FileCache;
import com.bridenia.lazylist.ImageLoader;
import com.bridenia.mitmi.R;

import java.io.File;

public class HtmlView extends Activity {
	
	private TextView textContent;
	private TextView textName;
	private ImageView imageView;
	private ScrollView scrollHtml;
	
	private DownloadPhoto downloadPhoto;
	
	/**
	 * Image address kept so the tap handler can look up the same picture in FileCache.
	 */
	private String photo;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.html_view);
		
		if (getIntent() != null && getIntent().getExtras() != null && getIntent().getStringExtra("notePlace") != null && getIntent().getStringExtra("noteContent") != null) {
			textName = (TextView) findViewById(R.id.textViewHtmlName);
			textName.setText(getIntent().getStringExtra("notePlace"));
			
			textContent = (TextView) findViewById(R.id.textViewHtmlContent);
			
			// The HTML body is set only when there is no image; in the image case the scroll area
			// that holds the text is hidden once the download ends.
			if (getIntent().getStringExtra("image") == null) {
				textContent.setText(Html.fromHtml(getIntent().getStringExtra("noteContent")));
			} else {
				if (downloadPhoto != null) {
					downloadPhoto.cancel(true);
					downloadPhoto = null;
				}
				
				downloadPhoto = new DownloadPhoto();
				
				photo = getIntent().getStringExtra("image");
				
				downloadPhoto.execute(getIntent().getStringExtra("image"));
			}
			

		} else {
			finish();
		}
		
	}
	
	private class DownloadPhoto extends AsyncTask<String, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... params) {
			
			ImageLoader imageLoader = new ImageLoader(getApplicationContext());
			return imageLoader.getBitmap(params[0], false, true);
		}
		@Override
		protected void onPostExecute(Bitmap result) {
			imageView = (ImageView) findViewById(R.id.imageViewHtmlContent);
			scrollHtml  =  (ScrollView) findViewById(R.id.scrollViewHtml);
			
			// Hiding the scroll area leaves the picture as the visible content below the title.
			scrollHtml.setVisibility(View.GONE);
			
			imageView.setImageBitmap(result);
			
			imageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if (photo != null) {
						FileCache file = new FileCache(getApplicationContext());
						File pict = file.getFile(photo);
						
						// Nothing opens when the cache returns no file.
						if (pict != null) {
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							
							String path = pict.getAbsolutePath();
							
							if (path.contains("/mnt/")) {
								path = path.replaceAll("/mnt", "");
							}
							
							intent.setDataAndType(Uri.parse("file://"+ path), "image/*");
							
							startActivity(intent);
						}
						

					}
				}
			});

			super.onPostExecute(result);
		}
	}

}
