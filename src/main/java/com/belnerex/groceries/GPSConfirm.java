/*
 * Asks whether to use GPS for location, and opening it records gpsDialogShown so Main skips it on
 * later launches. Yes stores useGPS as true and starts a GPS-based lookup. No starts a lookup
 * without GPS and stores nothing. Both answers then close the screen.
 */
package com.belnerex.groceries;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.belnerex.groceries.business.LocationFunctions;

public class GPSConfirm extends Activity {
	Button positiveButton;
	Button negativeButton;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gps_confirm);

		positiveButton = (Button) findViewById(R.id.positiveButton);
		negativeButton = (Button) findViewById(R.id.negativeButton);

		setPositiveResponse();
		setNegativeResponse();

		// Mode 0 is private. The flag is committed as soon as the screen opens, so leaving without
		// answering still counts as shown.
		SharedPreferences settings = getSharedPreferences(getApplicationContext().getResources().getString(R.string.save_file_name), 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("gpsDialogShown", true);
		editor.commit();
	}

	public void setPositiveResponse() {

		positiveButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				SharedPreferences settings = getSharedPreferences(getApplicationContext().getResources().getString(R.string.save_file_name), 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("useGPS", true);
				editor.commit();

				LocationFunctions currentLocation = new LocationFunctions(getApplicationContext());
				// The value just committed is read back here, so this lookup always asks for GPS.
				currentLocation.findLocation(settings.getBoolean("useGPS", false));

				finish();
			}
		});
	}

	public void setNegativeResponse() {
		negativeButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// look up the location without GPS, then close the window
				new LocationFunctions(getApplicationContext()).findLocation(false);
				finish();
			}
		});
	}
}
