/*
 * Collects a free-text comment, shows fixed app and device details, and sends both to a feedback
 * URL in the background. Pressing submit runs errorCheck first, and only non-blank text reaches
 * generateQueryString. Its result is appended to the url_submit_feedback resource string and
 * handed to SubmitFeedback. Two help toggles slide their panels open or shut and switch the label
 * between "?" and "X".
 */
package com.belnerex.groceries;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URLEncoder;

public class Feedback extends Activity {
	/**
	 * These constants appear both in the on-screen details and in the submitted query string, so
	 * changing one changes both.
	 */
	final String APP_NAME = "BasketBuddyHUKD";
	final String APP_VERSION = "1";

	EditText comments;
	Button submit;
	LinearLayout commentsHelp;
	LinearLayout additionalCommentsHelp;
	Button removeScreenshot;

	String filePath;
	AppFiles appFiles;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);

		appFiles = (AppFiles) getApplicationContext();

		setupFields();
		showAdditionalInformation();

		appFiles.trackPageView("Feedback");
	}

	public void setupFields() {
		comments = (EditText) findViewById(R.id.comments);
		comments.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// Clearing the error on every edit removes the blank-field warning as soon as
				// anything is typed.
				comments.setError(null);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		submit = (Button) findViewById(R.id.submit);
		submit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (errorCheck()) {
					submitFeedback();
				}
			}
		});

		commentsHelp = (LinearLayout) findViewById(R.id.comments_help_toggle);
		commentsHelp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LinearLayout commentHelpHolder = (LinearLayout) findViewById(R.id.comment_help_holder);
				TextView commentHelpLabel = (TextView) findViewById(R.id.comments_help_label);

				// The panel's visibility decides the direction. A visible panel slides up and its
				// label goes back to "?". Otherwise the panel slides down, its label becomes "X"
				// and it is marked VISIBLE.
				if (commentHelpHolder.getVisibility() == View.VISIBLE) {
					commentHelpLabel.setText("?");
					AppFiles.slideUp(commentHelpHolder, 250, 0, null);
				} else {
					commentHelpLabel.setText("X");
					AppFiles.slideDown(commentHelpHolder);
					// Marking the panel VISIBLE here makes the next tap take the closing branch.
					commentHelpHolder.setVisibility(View.VISIBLE);
				}
			}
		});

		additionalCommentsHelp = (LinearLayout) findViewById(R.id.information_help_toggle);
		additionalCommentsHelp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LinearLayout informationHelpHolder = (LinearLayout) findViewById(R.id.information_help_holder);
				TextView informationHelpLabel = (TextView) findViewById(R.id.information_help_label);

				if (informationHelpHolder.getVisibility() == View.VISIBLE) {
					informationHelpLabel.setText("?");
					AppFiles.slideUp(informationHelpHolder, 250, 0, null);
				} else {
					informationHelpLabel.setText("X");
					AppFiles.slideDown(informationHelpHolder);
					informationHelpHolder.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	public void showAdditionalInformation() {
		TextView additionalInformation = (TextView) findViewById(R.id.additionalInformationHolder);
		additionalInformation.setText(Html.fromHtml(
				"<font color='#000000'><b> App Name: </b> </font>" + APP_NAME + "<br />" +
						"<font color='#000000'><b> App Version: </b> </font>" + APP_VERSION + "<br />" +
						"<font color='#000000'><b> Platform: </b> </font>Android <br />" +
						"<font color='#000000'><b> OS Version: </b> </font>" + android.os.Build.VERSION.RELEASE +
						"<br /><font color='#000000'><b> Phone Type: </b> </font>" + android.os.Build.DEVICE
		));
	}

	public boolean errorCheck() {
		boolean isValid = false;

		// Trimming first makes input that is only whitespace count as blank. Blank input shows an
		// error message and also marks the field with an error.
		if (comments.getText().toString().trim().equalsIgnoreCase("")) {
			appFiles.makeErrorMessage("There was an error with your submission");
			comments.setError("Additional Comments cannot be blank.");
		} else {
			isValid = true;
		}

		return isValid;
	}

	public String generateQueryString() {
		String queryString = "";

		queryString += "app_name=" + APP_NAME;
		queryString += "&app_version=" + APP_VERSION;
		queryString += "&platform=android";
		queryString += "&os_version=" + android.os.Build.VERSION.RELEASE;
		queryString += "&device_type=" + android.os.Build.DEVICE;
		// The message goes last, URL-encoded as Submit's fields are.
		queryString += "&feedback_message=" + URLEncoder.encode(comments.getText().toString());

		return queryString;
	}

	public void submitFeedback() {
		String queryString = generateQueryString();
		SubmitFeedback submitFeedback = new SubmitFeedback();
		// The query string is joined directly onto the resource URL. The second argument is an
		// empty string and the third is the application context.
		submitFeedback.execute(getResources().getString(R.string.url_submit_feedback) + queryString, "", getApplicationContext());
	}

	public class SubmitFeedback extends AsyncSubmitDeal {
		public void onPreExecute() {
			// The thank-you message and clearing the field happen in onPreExecute, before the
			// request is sent, so both happen whatever the request's outcome; onPostExecute
			// ignores the response.
			appFiles.makeSuccessMessage("Thank you for your feedback");
			comments.setText("");
		}

		public void onPostExecute(String websiteData) {
		}
	}
}
