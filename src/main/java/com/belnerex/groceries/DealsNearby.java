/*
 * Shows how many deals one merchant has, using values from the launching intent's extras, then
 * closes with a result code the caller can check. Either of the two close areas returns 0. The
 * show-deals button sets the application's show-closest-store flag and returns 1.
 */
package com.belnerex.groceries;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DealsNearby extends Activity {
	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deals_nearby);

		setButtons();
		setViewInformation();
	}

	public void setButtons() {
		LinearLayout closeButton = (LinearLayout) findViewById(R.id.close_button_holder);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Result 0 tells the caller the screen was dismissed without asking for deals.
				setResult(0);
				finish();
			}
		});

		LinearLayout notClose = (LinearLayout) findViewById(R.id.not_close);
		notClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(0);
				finish();
			}
		});

		Button showDeals = (Button) findViewById(R.id.show_deals);
		showDeals.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppFiles appFiles = (AppFiles) getApplicationContext();
				// The flag is set on the shared application object before finishing, so it is
				// already in place when the caller receives result 1.
				appFiles.setShowClosestStore(true);

				setResult(1);
				finish();
			}
		});
	}

	public void setViewInformation() {
		String merchantName = "";
		String merchantAddress = "";
		int dealCount = 0;

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.getString("merchantName") != null) {
				merchantName = extras.getString("merchantName");
			}

			if (extras.getString("merchantAddress") != null) {
				merchantAddress = extras.getString("merchantAddress");
			}

			// A missing dealCount reads as 0, so a missing count and an explicit 0 both leave the
			// default of 0.
			if (extras.getInt("dealCount") != 0) {
				dealCount = extras.getInt("dealCount");
			}
		}

		String displayString = "";

		// Only counts above 1 use the plural wording, so 0 and 1 both give "There is ... deal at".
		// For example, a count of 3 gives "There are 3 deals at Name, Address".
		if (dealCount > 1) {
			displayString += "There are ";
		} else {
			displayString += "There is ";
		}

		displayString += "<font color='red'><b>" + dealCount + "</b></font> ";

		if (dealCount > 1) {
			displayString += "deals at ";
		} else {
			displayString += "deal at ";
		}

		displayString += "<b>" + merchantName + "</b>, " + merchantAddress;
		TextView merchantInformation = (TextView) findViewById(R.id.merchant_information);
		// The string is parsed as HTML so the font and bold tags render, and the merchant name and
		// address are inserted into it as they are.
		merchantInformation.setText(Html.fromHtml(displayString));
	}
}
