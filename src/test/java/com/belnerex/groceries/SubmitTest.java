/*
 * Exercises the deal submission tab (Submit), hosted inside Main's tabs, against a server that
 * knows two Tesco stores, one product barcode and one member account with a token and a token
 * secret. Submit's requests for other activities are recorded on Main, so answer plays each result
 * back through Main under the tab's id. pickMerchant walks through MerchantSearch to fill the
 * merchant field. Sign-in state lives in the settings under ot and os: the posting and logout
 * tests read it, and the signing test writes it directly. The nested Gallery provider supplies
 * image rows for the photo test, and nodes parses XML replies for the parser checks.
 */
package com.belnerex.groceries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belnerex.groceries.business.OauthFunctions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import oauth.signpost.OAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.xml.sax.InputSource;

@RunWith(RobolectricTestRunner.class)
public class SubmitTest extends Support {
	Application app;
	SharedPreferences settings;
	ActivityController<Main> main;
	Submit submit;

	@Before
	public void openSubmit() throws Exception {
		app = RuntimeEnvironment.getApplication();
		settings = settings();
		settings.edit().putBoolean("gpsDialogShown", true).commit();
		// The user line holds the member's email, password, token and token secret; the product
		// line maps a barcode to a product name.
		serve(storeNorth("1", "Tesco", 0.2), storeNorth("2", "Tesco Extra", 0.5), "deal|1|1|Milk|1.00|250|1700000000|a|offline|d|http://x/1|",
				"product|5000000000017|Semi-skimmed milk", "user|member@example.com|secret|tok1member|sec1member");
		main = launch();
		// Tab index 2 is registered as tab3, the id used both to fetch the Submit instance and to
		// route results back to it.
		main.get().getTabHost().setCurrentTab(2);
		submit = (Submit) main.get().getLocalActivityManager().getActivity("tab3");
	}

	EditText field(int id) {
		return (EditText) submit.findViewById(id);
	}

	/** Delivers the answer to what Submit asked for last, through its tab's group as the phone does. */
	Intent answer(int resultCode, Intent data) {
		// Takes the newest request from Main, because Submit starts activities through its tab
		// group, and calls Activity's dispatchActivityResult by reflection with tab3 as the target
		// so that Main forwards the result to Submit. The looper is idled before the asked intent
		// is returned for callers to check its action.
		ShadowActivity.IntentForResult asked = shadowOf((Activity) main.get()).getNextStartedActivityForResult();
		ReflectionHelpers.callInstanceMethod(Activity.class, main.get(), "dispatchActivityResult", ClassParameter.from(String.class, "tab3"),
				ClassParameter.from(int.class, asked.requestCode), ClassParameter.from(int.class, resultCode),
				ClassParameter.from(Intent.class, data), ClassParameter.from(android.app.ComponentCaller.class, null), ClassParameter.from(String.class, "result"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return asked.intent;
	}

	void pickMerchant(String typed, int position) {
		field(R.id.merchant_name).dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0));
		// peek leaves the request queued, so answer can consume it once the search activity has
		// produced its result.
		Intent asked = shadowOf((Activity) main.get()).peekNextStartedActivity();
		MerchantSearch search = Robolectric.buildActivity(MerchantSearch.class, asked).setup().get();
		((TextView) search.findViewById(R.id.merchant_name_search)).setText(typed);
		ListView list = (ListView) search.findViewById(R.id.merchant_suggestions);
		// Waits for the suggestion task and for enough rows to click the wanted position; the
		// chosen row's result code and intent then go back through answer.
		waitFor(() -> search.merchantNameSearch.getStatus() == android.os.AsyncTask.Status.FINISHED && list.getCount() > position);
		list.performItemClick(null, position, 0);
		answer(shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
	}

	void fillForm() {
		// Picks the first suggestion for tesco, which is store 1, then fills product, price and a
		// comment whose ampersand the query-string test expects to be encoded.
		pickMerchant("tesco", 0);
		field(R.id.product_name).setText("Milk");
		field(R.id.price).setText("1.00");
		field(R.id.comments).setText("Cheap milk & more");
	}

	@Test
	public void blankFieldsAreMarkedUntilTyped() {
		// An empty submit reports the missing fields and marks five of them; the password carries
		// no mark while its holder is hidden.
		tap(submit.findViewById(R.id.submit_button));
		assertEquals("Please fill all required fields.", lastMessage());
		for (int id : new int[] {R.id.product_name, R.id.price, R.id.comments, R.id.merchant_name, R.id.email_address})
			assertEquals("blank " + id, true, field(id).getError() != null);
		assertNull(field(R.id.password).getError());
		// Typing into a marked field clears its mark.
		field(R.id.price).setText("2");
		assertNull(field(R.id.price).getError());
		// Once the password holder is shown, errorCheckForm returns true and marks the still-empty
		// password.
		submit.passwordInfoHolder.setVisibility(View.VISIBLE);
		assertTrue(submit.errorCheckForm());
		assertTrue(field(R.id.password).getError() != null);
	}

	@Test
	public void theMerchantIsPickedFromTheSearchOrTheNearestStore() {
		// Suggestion 1 is Tesco Extra, store 2. Switching to national leaves only the merchant
		// name, and switching back to local restores the store's address. The GPS button picks
		// store 1, the nearer one at 0.2 km against 0.5 km.
		pickMerchant("tesco", 1);
		assertEquals("Tesco Extra - 2 High St", field(R.id.merchant_name).getText().toString());
		assertEquals("2", submit.currentMerchantLocationId);
		tap(submit.findViewById(R.id.switchToNational));
		assertEquals("Tesco Extra", field(R.id.merchant_name).getText().toString());
		tap(submit.findViewById(R.id.switchToLocal));
		assertEquals("Tesco Extra - 2 High St", field(R.id.merchant_name).getText().toString());
		tap(submit.findViewById(R.id.gps_button));
		assertEquals("Tesco - 1 High St", field(R.id.merchant_name).getText().toString());
		assertEquals("1", submit.currentMerchantLocationId);
	}

	@Test
	public void theMerchantSearchListsEachStoreOnce() {
		// A whole touch gesture on the merchant field starts MerchantSearch only once, since a
		// second read of the started activities is null.
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
			field(R.id.merchant_name).dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 5, 5, 0));
		MerchantSearch search = Robolectric.buildActivity(MerchantSearch.class, shadowOf((Activity) main.get()).getNextStartedActivity()).setup().get();
		assertNull(shadowOf((Activity) main.get()).getNextStartedActivity());
		((TextView) search.findViewById(R.id.merchant_name_search)).setText("tes");
		waitFor(() -> search.merchantNameSearch.getStatus() == android.os.AsyncTask.Status.FINISHED);
		((TextView) search.findViewById(R.id.merchant_name_search)).setText("tesc");
		// Typing tes and then tesc runs two searches, yet the adapter ends with two rows, one per
		// store, not four.
		waitFor(() -> search.merchantNameSearch.getStatus() == android.os.AsyncTask.Status.FINISHED);
		assertEquals(2, search.suggestionAdapter.getCount());
		assertEquals("Tesco - 1 High St", search.suggestionAdapter.getItem(0));
	}

	@Test
	public void aNearbyStoreListedBeforeSearchingIsTheOnePicked() {
		// Started with closeMerchants, the search lists nearby stores by name before anything is
		// typed, and picking one returns its location id.
		Intent asked = new Intent(app, MerchantSearch.class).putExtra("closeMerchants", true);
		MerchantSearch search = Robolectric.buildActivity(MerchantSearch.class, asked).setup().get();
		ListView list = (ListView) search.findViewById(R.id.merchant_suggestions);
		assertEquals("Tesco", list.getItemAtPosition(0));
		list.performItemClick(null, 0, 0);
		assertEquals("1", shadowOf(search).getResultIntent().getStringExtra("merchantLocationId"));
	}

	@Test
	public void aPhotoFromTheAlbumOrTheCameraIsShownAndCanBeRemoved() throws Exception {
		File album = new File(app.getCacheDir(), "album.png");
		Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(album));
		// Registers three Gallery providers: gallery and the media store authority both answer
		// with the album file's path, while nopath answers with a null path.
		for (String authority : new String[] {"gallery", MediaStore.AUTHORITY, "nopath"}) {
			Gallery gallery = new Gallery(authority.equals("nopath") ? null : album);
			android.content.pm.ProviderInfo info = new android.content.pm.ProviderInfo();
			info.authority = authority;
			gallery.attachInfo(app, info);
			ShadowContentResolver.registerProviderInternal(authority, gallery);
		}
		tap(submit.findViewById(R.id.select_image));
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Choose From Album", shadowOf(choice).getItems()[0].toString());
		shadowOf(choice).clickOnItem(0);
		// Choose From Album asks for an image from the external media store; a reply whose row has
		// no path leaves the select button showing.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf((Activity) main.get()).peekNextStartedActivityForResult().intent.getData());
		answer(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://nopath/images/1")));
		assertEquals(View.VISIBLE, submit.findViewById(R.id.select_image).getVisibility());
		shadowOf(choice).clickOnItem(0);
		// A reply naming the gallery row sets the album path, and the 400-pixel-wide image is
		// shown 200 pixels wide.
		assertEquals(Intent.ACTION_PICK, answer(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/images/1"))).getAction());
		assertEquals(album.getPath(), submit.filePath);
		assertEquals(View.VISIBLE, submit.findViewById(R.id.image_holder).getVisibility());
		assertEquals(200, ((android.graphics.drawable.BitmapDrawable) submit.dealImage.getDrawable()).getBitmap().getWidth());
		tap(submit.findViewById(R.id.remove_image));
		// One second of looper time lets the removal finish before the path is empty and the
		// holder gone.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("", submit.filePath);
		assertEquals(View.GONE, submit.findViewById(R.id.image_holder).getVisibility());
		assertEquals(View.VISIBLE, submit.findViewById(R.id.select_image).getVisibility());
		tap(submit.findViewById(R.id.select_image));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// The camera option expects its picture at this file in external storage; the file is
		// written before the result, which comes with no data, and its path becomes filePath.
		File photo = new File(Environment.getExternalStorageDirectory(), "hukdgroceryimg.tmp");
		Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(photo));
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, answer(Activity.RESULT_OK, null).getAction());
		assertEquals(photo.getAbsolutePath(), submit.filePath);
	}

	@Test
	public void aScannedBarcodeFillsTheTitle() {
		// The scan request is a ZXing SCAN intent; the barcode in the reply is looked up on the
		// server, and the product name fills the title.
		tap(submit.findViewById(R.id.button_scan_barcode));
		assertEquals("com.google.zxing.client.android.SCAN", answer(Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "5000000000017")).getAction());
		waitFor(() -> field(R.id.product_name).getText().toString().equals("Semi-skimmed milk"));
		assertEquals("Product information successfully located and added to form below.", lastMessage());
		tap(submit.findViewById(R.id.button_scan_barcode));
		// A code the server does not know ends with the fetch error message.
		answer(Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "123"));
		waitFor(() -> "Error fetching product information.".equals(lastMessage()));
	}

	@Test
	public void aKnownEmailAsksForThePassword() {
		// An email the server knows shows the password field with the member hint; an unknown one
		// hides it again and shows the guest hint.
		field(R.id.email_address).setText("member@example.com");
		waitFor(() -> submit.passwordInfoHolder.getVisibility() == View.VISIBLE);
		assertEquals("Looks like you're already a member! Please enter your password.", submit.anonHelperText.getText().toString());
		field(R.id.email_address).setText("new@example.com");
		waitFor(() -> submit.passwordInfoHolder.getVisibility() == View.GONE);
		assertTrue(submit.anonHelperText.getText().toString().startsWith("You dont need an account"));
	}

	@Test
	public void aGuestPostsADealWithItsPhotoThenPostsAsAMember() throws Exception {
		fillForm();
		File photo = new File(app.getCacheDir(), "photo.png");
		Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(photo));
		submit.showImage(photo);
		field(R.id.email_address).setText("new@example.com");
		// Waiting for the email check settles the password holder as hidden before the guest
		// submits.
		waitFor(() -> submit.emailChecker.getStatus() == android.os.AsyncTask.Status.FINISHED);
		tap(submit.findViewById(R.id.submit_button));
		// The post is done once a token is stored under ot. The new deal then opens in ShowDeal,
		// with the merchant and store added to its title and its photo under the server's images
		// path, and the form is cleared.
		waitFor(() -> !settings.getString("ot", "").isEmpty());
		Intent shown = shadowOf(app).getNextStartedActivity();
		assertEquals(ShowDeal.class.getName(), shown.getComponent().getClassName());
		assertEquals("Milk at Tesco - 1 High St", ((AppFiles) app).getCurrentSelectedDeal().getTitle());
		assertTrue(((AppFiles) app).getCurrentSelectedDeal().getImageUrl().startsWith("http://127.0.0.1/images/"));
		assertEquals("", field(R.id.product_name).getText().toString());
		// After the resume, the tab shows the email as signed in and hides the guest fields; a
		// second post, this time national, gets only the merchant name in its title.
		main.pause().resume();
		assertEquals("new@example.com", StoreDealTest.text(submit, R.id.signed_in_as));
		assertEquals(View.GONE, submit.findViewById(R.id.anon_submit_content_holder).getVisibility());
		fillForm();
		tap(submit.findViewById(R.id.switchToNational));
		tap(submit.findViewById(R.id.submit_button));
		waitFor(() -> ((AppFiles) app).getCurrentSelectedDeal().getTitle().equals("Milk at Tesco"));
		// Disconnect logs out, says so, and shows the guest fields again.
		tap(submit.findViewById(R.id.disconnect));
		assertEquals("You have been logged out.", lastMessage());
		assertEquals(View.VISIBLE, submit.findViewById(R.id.anon_submit_content_holder).getVisibility());
	}

	@Test
	public void aWrongPasswordShowsTheServersMessageAndTheForgotLinkOpensTheBrowser() {
		fillForm();
		field(R.id.email_address).setText("member@example.com");
		waitFor(() -> submit.passwordInfoHolder.getVisibility() == View.VISIBLE);
		// The server's message for a wrong password is shown as given, and no token is stored.
		field(R.id.password).setText("wrong");
		tap(submit.findViewById(R.id.submit_button));
		waitFor(() -> "The password for member@example.com is incorrect.".equals(lastMessage()));
		assertEquals("", settings.getString("ot", ""));
		tap(submit.findViewById(R.id.forgot_password_link));
		assertEquals(app.getString(R.string.url_forgot_password), shadowOf((Activity) main.get()).getNextStartedActivity().getDataString());
	}

	@Test
	public void theQueryStringCarriesTheStoreOnlyForALocalDeal() {
		fillForm();
		field(R.id.email_address).setText("a@b.c");
		// Spaces become +, the ampersand becomes %26 and the at sign %40. The local form carries
		// mlid with store id 1 and local_national=local, and the national form ends with
		// local_national=national and the same trailing fields.
		String local = submit.buildQueryString();
		assertTrue(local.startsWith("title=Milk+at+Tesco+-+1+High+St&type=1&thread_category_id=16&price=1.00&description=Cheap+milk+%26+more"));
		assertTrue(local.endsWith("&mlid=1&city-postal-code=app&local_national=local&merchant=Tesco&availability=Offline&email=a%40b.c"));
		tap(submit.findViewById(R.id.switchToNational));
		assertTrue(submit.buildQueryString().endsWith("&local_national=national&merchant=Tesco&availability=Offline&email=a%40b.c"));
	}

	@Test
	public void aPostIsSignedWithHmacSha1OverItsSortedParameters() throws Exception {
		// Token and token secret go into the settings as ot and os; signMessage reads them through
		// post.context.
		settings.edit().putString("ot", "tok").putString("os", "sec").commit();
		AsyncSubmitDeal post = submit.new SubmitDeal();
		post.context = app;
		String signed = post.signMessage("http://127.0.0.1/submit", "b=2&a=x%20y");
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : signed.split("&"))
			fields.put(pair.split("=")[0], pair.split("=")[1]);
		// The expected value is rebuilt the OAuth 1.0 way. Request and OAuth parameters are sorted
		// by name into one string and prefixed with POST and the encoded URL. That text is signed
		// with HMAC-SHA1, keyed by the consumer secret and the token secret joined with &. Nonce
		// and timestamp are taken from the signed output because they change on every call.
		String base = "a=x%20y&b=2&oauth_consumer_key=YOUR_CONSUMER_KEY&oauth_nonce=" + fields.get("oauth_nonce")
				+ "&oauth_signature_method=HMAC-SHA1&oauth_timestamp=" + fields.get("oauth_timestamp") + "&oauth_token=tok&oauth_version=1.0";
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec("YOUR_CONSUMER_SECRET&sec".getBytes(), "HmacSHA1"));
		String expected = Base64.getEncoder().encodeToString(mac.doFinal(("POST&" + OAuth.percentEncode("http://127.0.0.1/submit") + "&" + OAuth.percentEncode(base)).getBytes()));
		// The output keeps the request's own parameter order, then the token and the consumer key,
		// and ends with the signature.
		assertTrue(signed.startsWith("b=2&a=x%20y&oauth_token=tok&oauth_consumer_key=YOUR_CONSUMER_KEY"));
		assertTrue(signed.endsWith("&oauth_signature=" + expected));
	}

	@Test
	public void tokensAndErrorMessagesAreReadFromTheReplies() throws Exception {
		// The XML entity decodes to an ampersand, so the token text splits into token and secret;
		// text without those keys gives a null token.
		String[] tokens = OauthFunctions.parseRequestTokenRequest(nodes("<r><token>oauth_token=ab12&amp;oauth_token_secret=cd34</token></r>", "token"));
		assertEquals("ab12", tokens[0]);
		assertEquals("cd34", tokens[1]);
		assertNull(OauthFunctions.parseRequestTokenRequest(nodes("<r><token>none</token></r>", "token"))[0]);
		// parseErrors shows the message held by an error element.
		submit.parseErrors(nodes("<response><error><message>Bad price</message></error></response>", "error"));
		assertEquals("Bad price", lastMessage());
	}

	/** Plays the phone's gallery, whose rows name their files, and its media scanner. */
	static class Gallery extends ContentProvider {
		/**
		 * The path put into every query row; when it is null, the row has no file path.
		 */
		final File file;

		Gallery(File file) {
			this.file = file;
		}

		public boolean onCreate() { return true; }
		/**
		 * Always one row holding one value, so MatrixCursor accepts it only when exactly one
		 * column is requested; the uri, selection and order are ignored.
		 */
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(columns);
			cursor.addRow(new Object[] {file == null ? null : file.getPath()});
			return cursor;
		}
		/**
		 * Any call answers with a bundle whose EXTRA_STREAM is a fixed media content uri.
		 */
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			android.os.Bundle out = new android.os.Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/1"));
			return out;
		}
		/**
		 * The remaining provider operations change nothing and return empty results.
		 */
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * Parses the string as an XML document and returns its elements with the given tag, the form
	 * the parser methods take.
	 */
	static org.w3c.dom.NodeList nodes(String xml, String tag) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getElementsByTagName(tag);
	}
}
