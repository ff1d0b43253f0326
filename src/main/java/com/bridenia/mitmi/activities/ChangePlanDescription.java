/*
 * Edits a plan's description. The screen opens with the text from the "description" extra, styled
 * with the helvetica fonts. Save returns the edited text under the same "description" key with
 * RESULT_OK, then closes.
 */
package com.bridenia.mitmi.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bridenia.mitmi.R;
import com.bridenia.mitmi.auxClases.Typefaces;

public class ChangePlanDescription extends Activity{
	
	private Button buttonSave;
	private EditText editDescription;
	private TextView textTitle;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_plan_description);
		
		buttonSave=(Button) findViewById(R.id.buttonSave);
		buttonSave.setTypeface(Typefaces.get(this, "helvetica"));
		editDescription=(EditText) findViewById(R.id.editTextChangeDescription);
		editDescription.setTypeface(Typefaces.get(this, "helvetica"));
		textTitle=(TextView) findViewById(R.id.textViewTitlePhone);
		textTitle.setTypeface(Typefaces.get(this, "helvetica_bold"));
		
		// Without extras, or with no "description" entry, the field keeps its layout default.
		String description=null;
		if (getIntent() != null && getIntent().getExtras() != null) {
			description=getIntent().getStringExtra("description");
		}
		
		if(description!=null) {
			editDescription.setText(description);
		}
		
		buttonSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// The text is returned even when it is empty or unchanged.
				intent.putExtra("description", editDescription.getText().toString());
				setResult(RESULT_OK,intent);
				finish();
			}
		});
	}
}
