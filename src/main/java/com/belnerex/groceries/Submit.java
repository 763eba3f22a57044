/*
 * Runs the screen where a user enters a grocery deal and posts it as a GET query, with an optional
 * image file. onCreate wires every widget once, and onResume re-reads the stored login values so
 * the form switches between the anonymous fields (email and password) and the signed-in view.
 * Merchant search, barcode scan and the camera or gallery pick return through onActivityResult by
 * request code and fill the shared fields (currentMerchant*, filePath). On submit, errorCheckForm
 * gates SubmitDeal or SubmitAnonDeal, which call buildQueryString on the main thread. On success
 * they open ShowDeal with the parsed deal and then call reset.
 */
package com.belnerex.groceries;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;
import com.belnerex.groceries.business.DealObject;
import com.belnerex.groceries.business.OauthFunctions;
import com.belnerex.groceries.business.StoreObject;

import java.io.File;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.NodeList;

/**
 * This screen allows you to submit a new deal. This class is much more in depth
 * than the others only due to the actual submit functions that exist in here.
 */
public class Submit extends Activity {

	// used for camera
	private Context mContext = this;
	Camera mCamera;
	boolean mPreviewRunning = false;
	static final int FOTO_MODE = 0;
	/**
	 * Request codes for the two photo sources; onActivityResult also handles 0 for the barcode
	 * scanner and 100 for the merchant search.
	 */
	private static final int TAKE_PHOTO_CODE = 5;
	private static final int CHOOSE_PHOTO_CODE = 6;

	// application object, shared with the nested classes
	static AppFiles appFiles;

	// manager used to hide the keyboard
	static InputMethodManager imm;

	// path of the file to be uploaded
	String filePath = "";

	// edit text with the corresponding field
	EditText merchant;
	/**
	 * CustomEditText instances hide the keyboard whenever their focus changes; merchant stays a
	 * plain EditText because touching it opens the merchant search instead of taking input.
	 */
	CustomEditText productName, price, comments, email, password;

	// true if this is an anonymous user, false otherwise
	boolean isAnon = false;

	String selectedMerchant = "";

	/**
	 * Merchant chosen via the search screen or the location button. buildQueryString sends the
	 * base name and location id from here, not the text shown in the merchant field.
	 */
	String currentMerchantName = "";
	String currentMerchantAddress = "";
	String currentMerchantLocationId = "";
	String currentMerchantNameBase = "";

	// views repeatedly used
	LinearLayout passwordInfoHolder;
	LinearLayout locationInfoHolder;
	TextView anonHelperText;
	TextView message_text;
	/**
	 * Last email-existence lookup, kept so each new keystroke can cancel it before it finishes.
	 */
	CheckEmailExists emailChecker;
	Button submitButton;
	Button switchToLocal, switchToNational;
	ImageView dealImage;

	// close merchant button
	ImageButton closeMerchants;

	// barcode button
	ImageButton scanBarcode;

	// onCreate
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The setup calls run in this order: setUpAnonUserFields must assign email and password
		// before onResume calls removeErrorMessages and checkIfAnon uses passwordInfoHolder.
		super.onCreate(savedInstanceState);

		// set the contentview to submit.xml
		setContentView(R.layout.submit);

		// grab the application object
		appFiles = (AppFiles) getApplicationContext();

		// inputmethodmanager, manager used to hide the keyboard
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		// set each edit text and handle focus/click/etc actions for edit texts;
		setEditTexts();

		// sets up the barcode scan and closest merchant buttons
		setButtons();

		// handles processing of submit button clicks
		setSubmitButton();

		// sets up local/national ui
		setAvailabilityChooser();

		// sets up picture ui, including the select and remove picture buttons
		setPicture();

		// sets up ui components to handle submissions from anonymous users
		setUpAnonUserFields();

		// sets up ui components for displaying the email address of the
		// currently logged in user along with a disconnect button
		setUpLoggedInAs();
	}

	@Override
	public void onResume() {
		// Runs after every return from another screen, for example after the submit task stores a
		// token or after the disconnect button clears it, so the login state is checked again here
		// rather than only in onCreate.
		super.onResume();

		// check to see if the user is anonymous since navigating away could
		// have logged us in.
		checkIfAnon();

		// track this page
		appFiles.trackPageView("Submit");

		// remove all error messages
		removeErrorMessages();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Each request code matches a startActivityForResult call elsewhere in this class: 0 from
		// the scan button, 5 and 6 from the photo dialog, 100 from the merchant field touch
		// listener.
		switch (requestCode) {
		// Barcode scan. The scanned text is appended to the lookup URL, and
		// FetchBarcodeInformation fills the product name when the JSON reply holds a product.
		case 0:

			// if the result code is Okay, get our contents
			if (resultCode == RESULT_OK) {
				String contents = intent.getStringExtra("SCAN_RESULT");

				// query the upc database
				new FetchBarcodeInformation()
						.execute(
								"http://www.searchupc.com/handlers/upcsearch.ashx?request_type=3&access_token=YOUR_SEARCHUPC_ACCESS_TOKEN&upc="
										+ contents, "false", "false");
			}
			break;

		case TAKE_PHOTO_CODE:

			// The camera wrote straight into the file passed as EXTRA_OUTPUT, so the returned
			// intent is not read; getTempFile rebuilds the same path.
			if (resultCode != RESULT_CANCELED) {
				File dst = getTempFile(this);
				showImage(dst);
			}
			break;

		case CHOOSE_PHOTO_CODE:

			// The intent is null when the user leaves the gallery without picking an image, so
			// nothing changes.
			if (null != intent) {

				// Get the Image from data
				Uri selectedImage = intent.getData();
				// Resolves the picked content URI to a file path through the MediaStore DATA
				// column, because showImage and the upload both work from a path.
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(selectedImage,
						filePathColumn, null, null, null);
				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String imgDecodableString = cursor.getString(columnIndex);
				cursor.close();

				// A picked item with no file path is not shown.
				if (imgDecodableString != null) {
					File imageFile = new File(imgDecodableString);
					showImage(imageFile);
				}
			}
			break;

		// Result from MerchantSearch. All three of name, address and location id must be present
		// before the current merchant is replaced, so a partial result leaves the previous choice
		// intact.
		case 100:

			if (intent != null) {
				String merchantName = intent.getExtras().getString(
						"merchantName");
				String merchantAddress = intent.getExtras().getString(
						"merchantAddress");
				String merchantLocationId = intent.getExtras().getString(
						"merchantLocationId");
				String merchantNameBase = intent.getExtras().getString(
						"merchantNameBase");

				if (merchantName != null && merchantAddress != null
						&& merchantLocationId != null) {

					currentMerchantName = merchantName;
					currentMerchantAddress = merchantAddress;
					currentMerchantLocationId = merchantLocationId;
					currentMerchantNameBase = merchantNameBase;

					// A disabled local button means local is selected, so the address is appended:
					// name N and address A display as "N - A", while national shows only N.
					String displayString = currentMerchantName;
					if (switchToLocal.isEnabled() == false)
						displayString += " - " + currentMerchantAddress;

					merchant.setText(displayString);
					merchant.setSelection(displayString.length());
				}
			}
			break;
		}
	}

	/**
	 * Looks out for any clicks/focuses on the edit texts
	 */
	public void setEditTexts() {

		// merchant name edit text setup
		merchant = (EditText) findViewById(R.id.merchant_name);

		// product name edit text setup
		productName = (CustomEditText) findViewById(R.id.product_name);

		// price edit text setup
		price = (CustomEditText) findViewById(R.id.price);

		// comments edit text setup
		comments = (CustomEditText) findViewById(R.id.comments);

		// open the search merchant screen if they touch it
		merchant.setOnTouchListener(new View.OnTouchListener() {

			// Touching the merchant field opens MerchantSearch with the field's current text, and
			// the result comes back as request code 100.
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A tap is several touch events; the search opens once, on the first.
				if (event.getAction() != MotionEvent.ACTION_DOWN)
					return false;
				Bundle bundle = new Bundle();
				bundle.putString("merchantName", "" + merchant.getText().toString());

				Intent intent = new Intent(Submit.this, MerchantSearch.class);

				intent.putExtras(bundle); // put it with the intent
				startActivityForResult(intent, 100);

				// Returning false leaves the touch unconsumed, so the EditText still handles it
				// normally.
				return false;
			}
		});

		// remove the error from the product title
		productName.addTextChangedListener(new TextWatcher() {
			// Each watcher clears its field's error as soon as the text changes, so a message set
			// by errorCheckForm disappears once the user edits that field.
			public void afterTextChanged(Editable s) {
				productName.setError(null);
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		// remove the error from the merchant
		merchant.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				merchant.setError(null);
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		// remove the error from the price
		price.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				price.setError(null);
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		// remove the error from the comments
		comments.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				comments.setError(null);
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

	}

	/**
	 * Sets up On click listeners for the buttons used to determine if the deal
	 * is local or national.
	 */
	public void setAvailabilityChooser() {

		// The two buttons act as a toggle: the selected option is the disabled button.
		// buildQueryString, the location button and the merchant-search result all read
		// switchToLocal.isEnabled() to decide between local and national.
		switchToLocal = (Button) findViewById(R.id.switchToLocal);
		switchToNational = (Button) findViewById(R.id.switchToNational);

		switchToLocal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The address is only added when a merchant has already been chosen. Otherwise the
				// field would show just " - ".
				if (!currentMerchantName.equalsIgnoreCase("")) {
					merchant.setText(currentMerchantName + " - "
							+ currentMerchantAddress);
				}

				switchToLocal.setTextColor(getResources().getColor(
						R.color.button_text_selected));
				switchToNational.setTextColor(getResources().getColor(
						R.color.button_text));

				// Disabling the chosen button stops it from being pressed again and records local
				// as the current availability.
				switchToLocal.setEnabled(false);
				switchToNational.setEnabled(true);
			}
		});

		switchToNational.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// National shows only the merchant name, which is empty when no merchant has been
				// chosen yet.
				merchant.setText(currentMerchantName);

				switchToNational.setTextColor(getResources().getColor(
						R.color.button_text_selected));
				switchToLocal.setTextColor(getResources().getColor(
						R.color.button_text));

				switchToLocal.setEnabled(true);
				switchToNational.setEnabled(false);
			}
		});
	}

	/**
	 * Sets up all of the ui elements needed to allow anonymous users to make
	 * submissions.
	 */
	public void setUpAnonUserFields() {

		// grab the email address and password
		email = (CustomEditText) findViewById(R.id.email_address);
		// The email and password fields are only checked and sent when checkIfAnon has set isAnon.
		password = (CustomEditText) findViewById(R.id.password);

		// remove any errors in the email box when someone starts typing into
		// it and check whether the address already has an account
		email.addTextChangedListener(new TextWatcher() {
			// Every change restarts the account lookup. The previous task is cancelled with
			// interruption so an older reply cannot switch the password field after newer text was
			// typed.
			public void afterTextChanged(Editable s) {
				// automatically remove any errors when we start typing again
				email.setError(null);

				// if there is already an async task, we need to cancel it from
				// running again
				if ((emailChecker != null)
						&& (emailChecker.getStatus() != AsyncTask.Status.FINISHED)) {
					// A cancelled AsyncTask does not run onPostExecute, so only the newest lookup
					// can change passwordInfoHolder or anonHelperText.
					emailChecker.cancel(true);
				}

				// start a new check, keeping the task so it can be cancelled
				// mid task
				emailChecker = (CheckEmailExists) new CheckEmailExists()
						.execute(getResources().getString(
								R.string.url_email_checker)
								+ URLEncoder.encode(email.getText().toString()),
								"true", "false");
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		// remove any errors in the password box when someone starts typing into
		// it
		password.addTextChangedListener(new TextWatcher() {

			// Only clears the error here; the password is not validated until submit.
			public void afterTextChanged(Editable s) {

				// remove any errors when you type into it
				password.setError(null);
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		// These two views are changed by CheckEmailExists, and errorCheckForm and buildQueryString
		// read passwordInfoHolder's visibility.
		anonHelperText = (TextView) findViewById(R.id.anon_message);
		passwordInfoHolder = (LinearLayout) findViewById(R.id.password_info_holder);

		// set up forgot password link
		TextView forgotPasswordLink = (TextView) findViewById(R.id.forgot_password_link);
		forgotPasswordLink.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the URL from string resources in whatever app handles ACTION_VIEW.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse(getResources().getString(
								R.string.url_forgot_password)));
				startActivity(browserIntent);
			}
		});
	}

	/**
	 * Sets up the barcode scan button and the button which fills in the
	 * closest merchant.
	 */
	public void setButtons() {

		// barcode button click listener
		scanBarcode = (ImageButton) findViewById(R.id.button_scan_barcode);

		scanBarcode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Starts the bundled zxing capture screen with its SCAN action; the result returns
				// under request code 0 with the text in the SCAN_RESULT extra.
				Intent intent = new Intent(Submit.this, CaptureActivity.class);
				intent.setAction("com.google.zxing.client.android.SCAN");
				startActivityForResult(intent, 0);
			}
		});

		// gps click listener, fills in the closest merchant
		closeMerchants = (ImageButton) findViewById(R.id.gps_button);

		closeMerchants.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Always takes the first entry of Pow.storesList and copies its fields into the
				// current merchant state, as a search result would.
				StoreObject store = Pow.storesList.get(0);

				currentMerchantName = store.getName();
				currentMerchantAddress = store.getAddress();
				currentMerchantLocationId = store.getMerchantLocationId();
				currentMerchantNameBase = store.getBaseName();

				// Builds the display text the same way as the merchant-search result: the address
				// is added only while local is selected.
				String displayString = currentMerchantName;
				if (switchToLocal.isEnabled() == false)
					displayString += " - " + currentMerchantAddress;

				merchant.setText(displayString);
			}
		});

	}

	/**
	 * When a user clicks on the disconnect button we do our best to log them
	 * out.
	 */
	public void setUpLoggedInAs() {

		TextView disconnect = (TextView) findViewById(R.id.disconnect);
		disconnect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Uses the same preferences file and keys that checkIfAnon reads and
				// SubmitAnonDeal writes.
				SharedPreferences settings = getApplicationContext()
						.getSharedPreferences("HUKD_GROC_PREFS", 0);
				SharedPreferences.Editor editor = settings.edit();

				// Blanking both ot and os is what makes checkIfAnon treat the user as anonymous
				// again.
				editor.putString("ot", "");
				editor.putString("os", "");
				editor.putString("sia", "");

				editor.commit();

				appFiles.makeSuccessMessage("You have been logged out.");

				// Refreshes the screen right away so the anonymous email fields appear without
				// leaving the page.
				checkIfAnon();
			}
		});
	}

	/**
	 * Handles the processing of the submit button when clicked Validates the
	 * form and if everything is fine, fires off the submit request.
	 */
	public void setSubmitButton() {
		submitButton = (Button) findViewById(R.id.submit_button);

		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// errorCheckForm returns true when any field failed, and marks every failing field
				// itself.
				boolean errors = errorCheckForm();

				// if no errors to log, then log the deal
				if (errors == false) {
					// The anonymous endpoint also receives email and, when shown, password. Both
					// tasks get the same three parameters: base URL, image path (blank when there
					// is no image) and the application context.
					if (isAnon) {
						new SubmitAnonDeal()
								.execute(
										getResources().getString(
												R.string.url_submit_deal_anon),
										filePath, getApplicationContext());
					} else {
						new SubmitDeal()
								.execute(
										getResources().getString(
												R.string.url_submit_deal),
										filePath, getApplicationContext());
					}
				}
				// show an error box telling the user to fill in all of the
				// required fields.
				else {
					// Field-level errors are already set by errorCheckForm; this adds one general
					// message on top.
					appFiles.makeErrorMessage("Please fill all required fields.");
				}
			}
		});
	}

	/**
	 * Sets up the picture holder to allow for removing of pictures and the
	 * select picture to allow loading of pictures from the gallery and from the
	 * camera.
	 */
	public void setPicture() {

		// deal image view
		dealImage = (ImageView) findViewById(R.id.deal_image);

		// select image button, opens dialog with options to select from gallery
		// or take a picture
		LinearLayout take_picture = (LinearLayout) findViewById(R.id.select_image);
		take_picture.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Item 0 opens the gallery and comes back as CHOOSE_PHOTO_CODE. Item 1 uses
				// takePhoto and comes back as TAKE_PHOTO_CODE.
				final CharSequence[] items = { "Choose From Album",
						"Take a Picture" };

				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle("Select a Photo");
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {

						if (item == 0) {
							startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), CHOOSE_PHOTO_CODE);
						} else {
							takePhoto();
						}
					}
				});
				AlertDialog alert = builder.create();
				alert.show();

			}
		});

		// remove image button, closes our picture and sets filepath to ""
		LinearLayout removeImage = (LinearLayout) findViewById(R.id.remove_image);
		removeImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Clearing filePath means the next submit sends no image and parseSubmittedDeal
				// does not mark an image as loaded.
				filePath = "";

				// show this view
				LinearLayout take_picture = (LinearLayout) findViewById(R.id.select_image);

				// hide this view and show take picture
				AppFiles.slideUp(
						(LinearLayout) findViewById(R.id.image_holder), 1000, 0,
						take_picture);
			}
		});
	}

	/**
	 * Checks if the user is anonymous and shows/hides any views appropriately.
	 * Not run on a seprate thread, it is all UI aware.
	 */
	public void checkIfAnon() {

		// The user counts as signed in when either ot or os holds a value; sia is only displayed.
		SharedPreferences settings = getApplicationContext()
				.getSharedPreferences("HUKD_GROC_PREFS", 0);

		String ot = settings.getString("ot", "");
		String os = settings.getString("os", "");
		String sia = settings.getString("sia", "");

		// not logged in, anon deal submit view
		LinearLayout anon_info_holder = (LinearLayout) findViewById(R.id.anon_submit_content_holder);

		// logged in, connected as view
		LinearLayout connectedAs = (LinearLayout) findViewById(R.id.connectedHUKDHolder);

		// Both values are blank on a fresh install, after disconnect, or before an anonymous
		// submit has stored a token.
		if (ot.equalsIgnoreCase("") && os.equalsIgnoreCase("")) {
			isAnon = true;

			anon_info_holder.setVisibility(View.VISIBLE);
			connectedAs.setVisibility(View.GONE);

		} else {
			isAnon = false;
			anon_info_holder.setVisibility(View.GONE);
			connectedAs.setVisibility(View.VISIBLE);

			TextView signedInAs = (TextView) findViewById(R.id.signed_in_as);
			// Shows the value stored under sia, which SubmitAnonDeal sets to the email typed on
			// the form.
			signedInAs.setText(sia);
		}
	}

	/**
	 * Error checks to ensure we arent sending random amounts of whitespace with
	 * our inputs
	 */
	public boolean errorCheckForm() {

		// Every check runs even after one fails, so all blank fields get their own message in a
		// single pass.
		boolean error = false;

		// Trimming means a field holding only spaces counts as blank.
		String titleInputted = productName.getText().toString().trim();
		String priceInputted = price.getText().toString().trim();
		// The encoded comments are only compared against blank here; the text sent is encoded
		// again separately in buildQueryString.
		String descriptionInputted = URLEncoder.encode(comments.getText()
				.toString().trim());
		String merchantInputted = merchant.getText().toString().trim();
		String emailInputted = email.getText().toString().trim();
		String passwordInputted = password.getText().toString().trim();

		if (titleInputted.equalsIgnoreCase("")) {
			productName.setError("Title cannot be blank.");
			error = true;
		}

		if (priceInputted.equalsIgnoreCase("")) {
			price.setError("Price cannot be blank.");
			error = true;
		}

		if (descriptionInputted.equalsIgnoreCase("")) {
			comments.setError("Additional Comments cannot be blank.");
			error = true;
		}

		if (merchantInputted.equalsIgnoreCase("")) {
			merchant.setError("Merchant cannot be blank.");
			error = true;
		}

		// Signed-in users skip these checks because their fields are hidden and not sent.
		if (isAnon == true) {
			if (emailInputted.equalsIgnoreCase("")) {
				email.setError("Please enter your email address");
				error = true;
			}

			// if the password field is shown, we need to check to make sure
			// it is not blank
			if (passwordInfoHolder.getVisibility() == View.VISIBLE) {

				// The password is required only when CheckEmailExists found an account and showed
				// the password holder.
				if (passwordInputted.equalsIgnoreCase("")) {
					password.setError("Please enter your password");
					error = true;
				}
			}
		}

		// True means at least one error, so the caller submits only when this is false.
		return error;
	}

	/**
	 * Builds the query string needed to submit a deal based on the current
	 * states of the fields. It executes an encoder on each field individually
	 * to allow special characters and things like say '&' which can destroy our
	 * get request.
	 */
	public String buildQueryString() {
		// Each value is URL-encoded on its own so characters such as '&' or '=' cannot split the
		// query. Spaces become '+': product "Milk" and merchant text "Shop" give
		// "title=Milk+at+Shop".
		String queryString = "";

		// title
		queryString += "title="
				+ URLEncoder.encode(productName.getText().toString().trim()
						+ " at " + merchant.getText().toString().trim());

		// type
		queryString += "&type=" + "1";

		// thread category id
		queryString += "&thread_category_id=" + "16"; // category is always 16

		// price
		queryString += "&price="
				+ URLEncoder.encode(price.getText().toString().trim());

		// description
		queryString += "&description="
				+ URLEncoder.encode((comments.getText().toString().trim() + " "
						+ System.getProperty("line.separator")
						+ " "
						+ "Submitted From My Android Device Using The HUKD Grocery App."));

		// if national
		String localOrNational = "national";

		// if local, availability is local, we add the merchant location id and
		// city postal code
		// if this is false, we must be national, we do not add any additional
		// fields.
		if (switchToLocal.isEnabled() == false) {
			// Local deals also carry the merchant location id and a fixed city-postal-code value;
			// national deals add neither.
			localOrNational = "local";

			queryString += "&mlid=" + currentMerchantLocationId;
			queryString += "&city-postal-code=app";
		}

		// The merchant parameter uses the base name, not the display text, so the address appended
		// for local deals is never sent here.
		queryString += "&local_national=" + URLEncoder.encode(localOrNational);

		queryString += "&merchant="
				+ URLEncoder.encode(currentMerchantNameBase);

		queryString += "&availability=Offline";

		// add email and password if anon users
		if (isAnon) {
			// The email is sent untrimmed, although the blank check in errorCheckForm used the
			// trimmed text.
			queryString += "&email="
					+ URLEncoder.encode(email.getText().toString());

			// The password is included only when the password holder is visible, matching the rule
			// in errorCheckForm.
			if (passwordInfoHolder.getVisibility() == View.VISIBLE) {
				queryString += "&password="
						+ URLEncoder.encode(password.getText().toString());
			}
		}

		return queryString;
	}

	/**
	 * Reset all of our fields as needed and clears the ui for a new submission.
	 */
	public void reset() {
		// reset filepath
		filePath = "";

		// reset fields
		comments.setText("");
		price.setText("");
		merchant.setText("");
		productName.setText("");
		email.setText("");
		password.setText("");

		// select local availability
		switchToLocal.setEnabled(false);
		// This puts the toggle back to local, the same state switchToLocal's click leaves.
		switchToNational.setEnabled(true);

		// reset image
		ImageView dealImage = (ImageView) findViewById(R.id.deal_image);
		// Restores the placeholder image at the larger 200 bounds used before any photo was
		// chosen.
		dealImage.setImageResource(R.drawable.hukd_default);
		dealImage.setAdjustViewBounds(true);
		dealImage.setMaxHeight(200);
		dealImage.setMaxWidth(200);

		// show/hide appropriate images
		LinearLayout take_picture = (LinearLayout) findViewById(R.id.select_image);
		// Shows the select-image control and hides the image holder, undoing the visibility
		// changes made by showImage.
		take_picture.setVisibility(View.VISIBLE);

		LinearLayout image_holder = (LinearLayout) findViewById(R.id.image_holder);
		image_holder.setVisibility(View.GONE);
	}

	/**
	 * Removes any errors displayed in the fields.
	 */
	public void removeErrorMessages() {
		// other fields
		merchant.setError(null);
		productName.setError(null);
		price.setError(null);
		comments.setError(null);

		// anon fields
		email.setError(null);
		password.setError(null);
	}

	/**
	 * Shows a spinning wheel ui thing while we are submitting.
	 */
	public void showSubmitting(boolean isSubmitting) {
		// Swaps the submit button for the progress layout. While the button is gone a second
		// submit cannot start until onPostExecute calls this with false.
		LinearLayout submitting = (LinearLayout) findViewById(R.id.submit_progress);

		if (isSubmitting) {
			submitButton.setVisibility(View.GONE);
			submitting.setVisibility(View.VISIBLE);
		} else {
			submitButton.setVisibility(View.VISIBLE);
			submitting.setVisibility(View.GONE);
		}
	}

	/**
	 * Launches the take picture intent
	 */
	private void takePhoto() {
		// The camera app writes the full-size photo to the fixed temp file rather than returning a
		// thumbnail in the result intent.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempFile(this)));

		startActivityForResult(intent, TAKE_PHOTO_CODE);
	}

	/**
	 * Gets the temp file for us to use for the image from the camera
	 */
	private File getTempFile(Context context) {

		// the file lives in the root of external storage
		Environment.getExternalStorageState();
		// The root of external storage; the mkdir only runs if that directory does not exist.
		final File path = new File(
				Environment.getExternalStorageDirectory(), "");
		if (!path.exists()) {
			path.mkdir();
		}
		// A fixed name means each new photo overwrites the last, and takePhoto and
		// onActivityResult agree on the path without storing it.
		return new File(path, "hukdgroceryimg.tmp");
	}

	/**
	 * Sets up the view and displays the image for us to see it.
	 */
	public void showImage(File file) {

		// Saving the path here is what makes the submit tasks upload this file.
		filePath = file.getAbsolutePath();

		// Decodes a reduced copy for the preview only; the upload still uses the original file at
		// filePath.
		Bitmap dealIamgeBitmap = ShrinkBitmap(filePath, 200, 200);
		dealImage.setImageBitmap(dealIamgeBitmap);
		dealImage.setAdjustViewBounds(true);
		dealImage.setMaxHeight(100);
		dealImage.setMaxWidth(100);
		dealImage.setMinimumHeight(100);
		dealImage.setMinimumWidth(100);

		// show/hide appropriate images

		LinearLayout take_picture = (LinearLayout) findViewById(R.id.select_image);
		// Hides the select control and slides in the image holder that holds the remove button.
		take_picture.setVisibility(View.GONE);

		LinearLayout image_holder = (LinearLayout) findViewById(R.id.image_holder);
		AppFiles.slideDown(image_holder);
	}

	/** Resizes bitmap for us */
	Bitmap ShrinkBitmap(String file, int width, int height) {
		// Two-pass decode: the first pass with inJustDecodeBounds only fills outWidth and
		// outHeight, so a large photo is never fully loaded just to measure it.
		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
		bmpFactoryOptions.inJustDecodeBounds = true;

		Bitmap bitmap = BitmapFactory.decodeFile(file, bmpFactoryOptions);

		// Ratios are rounded up. For a 1600x1200 file and a 200x200 target, heightRatio =
		// ceil(6.0) = 6 and widthRatio = ceil(8.0) = 8.
		int heightRatio = (int) Math
				.ceil(bmpFactoryOptions.outHeight / (float) height);
		int widthRatio = (int) Math.ceil(bmpFactoryOptions.outWidth
				/ (float) width);

		// The larger ratio wins, so both sides fit within the target: sample size 8 decodes
		// 1600x1200 as 200x150. If both ratios are 1 or less, the image decodes at full size.
		if (heightRatio > 1 || widthRatio > 1) {
			if (heightRatio > widthRatio) {
				bmpFactoryOptions.inSampleSize = heightRatio;
			} else {
				bmpFactoryOptions.inSampleSize = widthRatio;
			}
		}

		bmpFactoryOptions.inJustDecodeBounds = false;
		// The second pass decodes real pixels with the chosen sample size; the bitmap from the
		// first pass is discarded.
		bitmap = BitmapFactory.decodeFile(file, bmpFactoryOptions);
		return bitmap;
	}

	/**
	 * Parses the errors returned by the submit request and shows the message.
	 */
	public void parseErrors(NodeList error) {
		// Stays empty if no error node has a message child, and the empty text is still passed to
		// makeErrorMessage.
		String message = "";

		// Scans every error node, so when several carry a message the last one is shown.
		for (int i = 0; i < error.getLength(); ++i) {

			// Only a node whose first child is a message element with a text value supplies the
			// text.
			if (error.item(i).getFirstChild() != null) {
				if (error.item(i).getFirstChild().getNodeName()
						.equalsIgnoreCase("message")
						&& error.item(i).getFirstChild().getChildNodes().item(0)
								.getNodeValue() != null) {
					message = error.item(i).getFirstChild().getChildNodes()
							.item(0).getNodeValue();
				}
			}
		}

		appFiles.makeErrorMessage(message);
	}

	/**
	 * Given our xml data, parses the deal and then loads it into the current
	 * selected deal and boots up a new ShowDeal activity in a new task.
	 */
	public void parseSubmittedDeal(NodeList data) {
		// Builds the deal from the children of the first data node, then hands it to ShowDeal
		// through the application object.
		DealObject submittedDeal = new DealObject();
		submittedDeal.parseThreadXml(data.item(0).getChildNodes(), null, getApplicationContext());

		// if there was an image uploaded, mark the deal's image as loaded
		if (!filePath.equalsIgnoreCase("")) {
			// Must run before reset(), which clears filePath.
			submittedDeal.imageLoaded();
		}

		AppFiles appFiles = (AppFiles) getApplicationContext();

		appFiles.setCurrentSelectedDeal(submittedDeal);

		Intent dealsIntent = new Intent(getApplicationContext(), ShowDeal.class);

		// NEW_TASK is needed because the activity is started from the application context rather
		// than from this Activity.
		dealsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		dealsIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		getApplicationContext().startActivity(dealsIntent);

		// Clears the form only after the deal has been handed off, so a failed parse leaves the
		// user's input in place.
		reset();
	}

	/**
	 * ---------------------------------------------------------------------------
	 * OTHER CLASSES
	 * ---------------------------------------------------------------------------
	 */

	// edit text which gets rid of the keyboard on focus changes
	public static class CustomEditText extends EditText {

		/**
		 * The two-argument constructor lets the layout inflater create this view from submit.xml.
		 */
		public CustomEditText(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		protected void onFocusChanged(boolean focused, int direction,
				Rect previouslyFocusedRect) {
			// Hides the soft keyboard on every focus change, gained or lost, through the static
			// imm set in onCreate.
			super.onFocusChanged(focused, direction, previouslyFocusedRect);

			// when focus changes, take away the keyboard
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
		}

		/**
		 * On the release of back or home, while the keyboard may be up, the tabs are shown through
		 * the static appFiles.
		 */
		@Override
		public boolean onKeyPreIme(int keyCode, KeyEvent event) {
			// have our back / home buttons bring the menu back up
			if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME)
					&& event.getAction() == KeyEvent.ACTION_UP) {
				appFiles.showTabs();
				// Returning false lets the key continue to the normal handling, so back still
				// closes the keyboard.
				return false;

			}
			return super.onKeyPreIme(keyCode, event);
		}
	}

	/**
	 * ---------------------------------------------------------------------------
	 * SUBMIT CODE
	 * ---------------------------------------------------------------------------
	 */
	public class SubmitDeal extends AsyncSubmitDeal {
		// Read from the fields on the main thread, before the post starts.
		String queryString;

		/**
		 * Runs on the main thread, where the views can be read, before doInBackground starts the
		 * request.
		 */
		public void onPreExecute() {
			showSubmitting(true);
			queryString = buildQueryString();
		}

		public String doInBackground(Object... params) {

			// Replaces the base URL in params[0] with the full query URL. The image path and
			// context in params[1] and params[2] pass through unchanged.
			params[0] = params[0] + "?" + queryString;
			return super.doInBackground(params[0], params[1], params[2]);
		}

		public void onPostExecute(String FinalData) {
			showSubmitting(false);

			// A reply containing the literal error status tag is treated as a failure; anything
			// else is parsed for a data node.
			if (FinalData.contains("<response_status>error</response_status>")) {
				NodeList error = parseError(FinalData);

				// Shows the server's own message when one was parsed, otherwise a generic one.
				if (error != null)
					parseErrors(error);
				else
					appFiles.makeErrorMessage("An error has occurred please try again later.");

			} else {
				NodeList nl = parseNodes(FinalData, "data");

				// With no data node nothing happens, and the form keeps its contents.
				if (nl != null)
					parseSubmittedDeal(nl);
			}
		}
	}

	/**
	 * Same flow as SubmitDeal, but on success it also stores any returned token so the anonymous
	 * user is signed in afterwards.
	 */
	public class SubmitAnonDeal extends AsyncSubmitDeal {
		// Read from the fields on the main thread, before the post starts.
		String queryString;

		/**
		 * buildQueryString reads isAnon and the password holder here, so the email and password
		 * parameters reflect the form at submit time.
		 */
		public void onPreExecute() {
			showSubmitting(true);
			queryString = buildQueryString();
		}

		public String doInBackground(Object... params) {

			params[0] = params[0] + "?" + queryString;
			return super.doInBackground(params[0], params[1], params[2]);
		}

		public void onPostExecute(String FinalData) {
			showSubmitting(false);

			if (FinalData.contains("<response_status>error</response_status>")) {
				NodeList error = parseError(FinalData);

				if (error != null)
					parseErrors(error);
				else
					appFiles.makeErrorMessage("An error has occurred please try again later.");

			} else {
				NodeList nl = parseNodes(FinalData, "data");
				// The token node is only looked for on a successful reply; an error reply never
				// changes the stored login.
				NodeList loginNode = parseNodes(FinalData, "token");

				if (loginNode != null) {

					// Element 0 is stored under ot and element 1 under os, the keys checkIfAnon
					// tests.
					String[] requestTokenValues = OauthFunctions
							.parseRequestTokenRequest(loginNode);

					// store the returned token so the user is now signed in
					SharedPreferences settings = getApplicationContext()
							.getSharedPreferences("HUKD_GROC_PREFS", 0);

					SharedPreferences.Editor editor = settings.edit();

					editor.putString("ot", requestTokenValues[0]);
					editor.putString("os", requestTokenValues[1]);
					// Stores the email as typed, untrimmed, as the signed-in label.
					editor.putString("sia", email.getText().toString());

					// Written before parseSubmittedDeal starts ShowDeal, so the next onResume sees
					// the user as signed in.
					editor.commit();
				}

				// The deal is opened whether or not a token came back.
				if (nl != null)
					parseSubmittedDeal(nl);
			}
		}
	}

	/**
	 * ---------------------------------------------------------------------------
	 * BARCODE CODE
	 * ---------------------------------------------------------------------------
	 */

	public class FetchBarcodeInformation extends AsyncGet {
		/**
		 * A trimmed reply of exactly "{}" means no product matched; any other reply is parsed as
		 * JSON.
		 */
		public void onPostExecute(String FinalData) {
			// data was not found
			if (FinalData.trim().equals("{}")) {
				appFiles.makeErrorMessage("Error fetching product information.");

			}
			// data was found
			else {
				try {
					// The first match is read from the object under key "0", and only its
					// productname fills the form.
					JSONObject jsonResult = new JSONObject(FinalData)
							.getJSONObject("0");

					productName.setText(jsonResult.getString("productname"));
					appFiles.makeSuccessMessage("Product information successfully located and added to form below.");
				} catch (JSONException e) {
					e.printStackTrace();
					// Malformed JSON or missing keys give the same message as a reply with no
					// match.
					appFiles.makeErrorMessage("Error fetching product information.");
				}
			}
		}
	}

	/**
	 * Checks whether the entered email address already has an account and
	 * shows the password field if it does.
	 */
	public class CheckEmailExists extends AsyncGet {

		ProgressBar emailProgress;

		/**
		 * Shows the spinner beside the email field on the main thread before the lookup runs.
		 */
		public void onPreExecute() {
			emailProgress = (ProgressBar) findViewById(R.id.email_search_progress);
			emailProgress.setVisibility(View.VISIBLE);

		}

		public void onPostExecute(String FinalData) {
			emailProgress.setVisibility(View.GONE);
			// Replies without an exists node leave the password holder and helper text unchanged.
			NodeList nl = parseNodes(FinalData, "exists");

			if (nl != null) {
				// Only "yes", in any letter case, shows the password field; any other value hides
				// it and restores the anonymous text.
				if (nl.item(0).getChildNodes().item(0).getNodeValue()
						.equalsIgnoreCase("yes")) {
					// Making this visible also makes errorCheckForm require a password and
					// buildQueryString send it.
					passwordInfoHolder.setVisibility(View.VISIBLE);
					anonHelperText
							.setText("Looks like you're already a member! Please enter your password.");
				} else {
					// Hiding it drops the password from validation and from the query, even if
					// text was typed earlier.
					passwordInfoHolder.setVisibility(View.GONE);
					anonHelperText
							.setText("You dont need an account to submit a deal. Just enter your email address. We'll keep it private.");
				}
			}
		}
	}
}
