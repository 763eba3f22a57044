/*
 * Starts free-form speech recognition as soon as it is created, and when a result comes back it
 * stores the top match as the application's search value and closes.
 */
package com.belnerex.groceries;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;

import java.util.ArrayList;

public class VoiceLauncher extends Activity {
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		Bundle extras = new Bundle();
		extras.putString(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtras(extras);    
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		ArrayList<String> matches = new ArrayList<String>();
		// matches stays an empty list when recognition was cancelled or the request code differs,
		// so nothing is stored.
		if (requestCode == 0 && resultCode == Activity.RESULT_OK ) {
			matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			
		}
		// The null check covers a reply without EXTRA_RESULTS; index 0 is the recognizer's most
		// confident match.
		if(matches != null && matches.size() > 0 ){
			// set appfiles with searchstring
			AppFiles appFiles = ((AppFiles)getApplicationContext());
			appFiles.setSearchVal(matches.get(0));	
			
		}
		
		// The activity finishes in every case, so it never stays on screen.
		finish();
		super.onActivityResult(requestCode, resultCode, data);
	}
}
