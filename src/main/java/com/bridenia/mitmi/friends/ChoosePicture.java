/*
 * Shows a dialog offering the gallery or the camera and starts the matching activity for a result.
 * onActivityResult turns the answer into this screen's result and finishes. The awaitingResult
 * flag and cameraUri are saved with the instance state. If the screen is recreated while the other
 * activity is open, it therefore skips the dialog and still knows where the camera wrote the
 * photo.
 */
package com.bridenia.mitmi.friends;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.bridenia.mitmi.R;

import java.io.File;

/**
 * Picks a photo from the gallery or takes one with the camera, and hands it back to the caller
 * as the result's data, as the Uri "image", as the String "imageString" and, for a camera shot,
 * as the String "uriCamera".
 */
public class ChoosePicture extends Activity {

	private static final int FROM_GALLERY = 20;
	private static final int FROM_CAMERA = 25;

	private Uri cameraUri;
	private boolean awaitingResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			cameraUri = savedInstanceState.getParcelable("cameraUri");
			awaitingResult = savedInstanceState.getBoolean("awaitingResult");
			if (awaitingResult) {
				// The dialog is not shown again, because the answer from the activity already
				// started will arrive in onActivityResult.
				return;
			}
		}
		CharSequence[] options = { getString(R.string.choosePictureGallery), getString(R.string.choosePictureCamera) };
		new AlertDialog.Builder(this).setTitle(R.string.choosePictureTitle)
				.setItems(options, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						awaitingResult = true;
						if (which == 0) {
							Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							intent.setType("image/*");
							startActivityForResult(intent, FROM_GALLERY);
						} else {
							// The camera writes to this Uri, so it must exist before the camera
							// starts. If the media store returns no row, a file in the app's
							// pictures folder, named after the current time, is used instead.
							cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
							if (cameraUri == null) {
								cameraUri = Uri.fromFile(new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),
										"photo" + System.currentTimeMillis() + ".jpg"));
							}
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
							startActivityForResult(intent, FROM_CAMERA);
						}
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						setResult(RESULT_CANCELED);
						finish();
					}
				}).show();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("cameraUri", cameraUri);
		outState.putBoolean("awaitingResult", awaitingResult);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Uri picture = null;
		if (resultCode == RESULT_OK) {
			// For the camera, the photo is read from cameraUri, not from data. For the gallery, it
			// is the data's Uri. A result other than RESULT_OK, or a gallery pick without data,
			// leaves picture null and cancels.
			picture = requestCode == FROM_CAMERA ? cameraUri : data != null ? data.getData() : null;
		}
		if (picture == null) {
			setResult(RESULT_CANCELED);
		} else {
			Intent result = new Intent();
			result.setData(picture);
			result.putExtra("image", picture);
			result.putExtra("imageString", picture.toString());
			if (requestCode == FROM_CAMERA) {
				result.putExtra("uriCamera", picture.toString());
			}
			setResult(RESULT_OK, result);
		}
		finish();
	}
}
