/*
 * Lets the user edit one name. It shows the name passed in the NAME extra and, when Done is
 * pressed, returns the edited text to the caller as a RESULT_OK result under the same key.
 */
package com.zalvinor.callrecorderpra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

public class EditActivity extends Activity {
	private EditText edtName;
	public static final String NAME = "Name";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.edit);

		final Button btnDone = (Button) findViewById(R.id.btnDone);
		// edtName is assigned further down, but before any click can arrive, because clicks are
		// delivered only after onCreate returns.
		btnDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String name = edtName.getText().toString();

				Intent resultIntent = new Intent();
				resultIntent.putExtra(NAME, name);
				setResult(RESULT_OK, resultIntent);
				finish();

			}
		});

		edtName = (EditText) findViewById(R.id.edtName);
		Intent intent = getIntent();

		String name = intent.getStringExtra(NAME);

		// An empty name leaves the field as the layout defines it.
		if (!name.equals("")) {
			edtName.setText(name);
		}

	}

}
