/*
 * Exercises the store page (ShowStore) and the deal page (ShowDeal) against data served fresh
 * before each test. Tesco gets a hot milk deal, a cold bread deal and twenty-one more hot deals.
 * Asda gets one deal that is not listed as hot, and Lidl gets none. Every test reaches a store
 * through openStore, which waits for the page's deal fetch, and a deal through openDeal, which
 * waits for the comment fetch. Robolectric only records the activities a tap starts, so each later
 * screen is built by hand from the recorded intent. Database rows and settings written by one step
 * are read back by the assertions after it.
 */
package com.belnerex.groceries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belnerex.groceries.business.DataBase;
import com.belnerex.groceries.business.DealObject;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StoreDealTest extends Support {
	Application app;

	@Before
	public void listFirst() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Written before launch so Main reads them at start: the GPS dialog counts as shown, the
		// saved tab is 1 and the deal minimum is 0; under that minimum Lidl, which gets no deal
		// lines, is still listed and is opened later as row 2.
		settings().edit().putBoolean("gpsDialogShown", true).putInt("tab", 1).putInt("minDeals", 0).commit();
		// An 8 by 8 PNG is written under the temp directory with the name that the Milk deal's
		// last field carries; the store row expects it to load as a BitmapDrawable, and the deal
		// page expects it under the images path.
		File image = new File(System.getProperty("java.io.tmpdir"), "groceries-milk.png");
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(image));
		ArrayList<String> lines = new ArrayList<String>();
		lines.add(storeNorth("1", "Tesco", 0.2));
		lines.add(storeNorth("2", "Asda", 0.4));
		lines.add(storeNorth("3", "Lidl", 0.6));
		// Fields run: kind, deal id, store id, title, price, temperature, a numeric field, two
		// flags, description, link and image name; the tests show price 1.00 as the pound price,
		// 250 as the temperature and offline as In Store Only.
		lines.add("deal|1|1|Milk|1.00|250|1700000000|a|offline|Fresh <b>milk</b>|http://127.0.0.1/deals/1|groceries-milk.png");
		// Bread has a negative temperature, stays out of the hot view and is the first deal once
		// the page lists all deals.
		lines.add("deal|2|1|Bread|0.00|-20|1700000100|a|online|Loaf|http://127.0.0.1/deals/2|");
		// Deals 3 to 23 give Tesco 21 more hot deals with temperatures 103 to 123, enough that the
		// hot view needs more than one page.
		for (int i = 3; i <= 23; i++)
			lines.add("deal|" + i + "|1|Hot " + i + "|2.00|" + (100 + i) + "|1600000000|a|offline|d|http://127.0.0.1/deals/" + i + "|");
		// Asda's only deal, at temperature 50, is not listed as hot, so Asda's page opens straight
		// on all deals.
		lines.add("deal|30|2|Eggs|1.50|50|1700000000|a|offline|d|http://127.0.0.1/deals/30|");
		// Twelve comments on Milk, two more than the deal page shows at first, each holding a link
		// used to check the browser hand-off.
		for (int i = 1; i <= 12; i++)
			lines.add("comment|1|user" + i + "|" + (1700000000 + i) + "|Comment " + i + " <a href=\"http://127.0.0.1/deals/9\">link</a>");
		serve(lines.toArray(new String[0]));
		launch();
	}

	/**
	 * Taps the row from a freshly built adapter view, takes the activity ActivitySwitcher now
	 * shows and waits for its deal fetch, so callers get a loaded list; the cast fails if the tap
	 * did not switch to a ShowStore.
	 */
	ShowStore openStore(int row) {
		tap(Pow.storeAdapter.getView(row, null, Pow.storeListView).findViewById(R.id.store_row));
		ShowStore page = (ShowStore) ActivitySwitcher.viewSwitcher.getCurrentActivity();
		waitFor(() -> page.fetchDeals.getStatus() == AsyncTask.Status.FINISHED);
		return page;
	}

	/**
	 * Builds a fresh view for a list position; position 0 is the store header with the address,
	 * and deals start at 1.
	 */
	View row(ShowStore page, int position) {
		return page.dealAdapter.getView(position, null, page.dealListView);
	}

	static String text(android.app.Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void aStorePageListsItsHotDealsPageByPageThenOffersAllDeals() {
		// Saves deal 5 before the page opens, so its row later carries the favourite star.
		new DataBase(app).save(dealWithId("5"));
		ShowStore page = openStore(0);
		assertEquals("Tesco", text(page, R.id.store_name));
		assertEquals("1 High St", text(row(page, 0), R.id.store_address));
		View milk = row(page, 1);
		assertEquals("\u00A31.00 Milk", text(milk, R.id.main_information));
		// Exactly one colour span lies over the first six characters, the price and the space
		// after it.
		assertEquals(1, ((Spanned) ((TextView) milk.findViewById(R.id.main_information)).getText()).getSpans(0, 6, ForegroundColorSpan.class).length);
		assertEquals("12 Comments | In Store Only", text(milk, R.id.secondary_information));
		assertEquals("250\u00B0", text(milk, R.id.deal_temperature));
		ImageView image = (ImageView) milk.findViewById(R.id.deal_image);
		waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
		// Milk sits on row 1 and the hot deals follow from 23 downwards, so deal k lands on row 2
		// + (23 − k): saved deal 5 is on row 20 and unsaved deal 6 on row 19.
		assertEquals(View.VISIBLE, row(page, 20).findViewById(R.id.favorite_star).getVisibility());
		assertEquals(View.GONE, row(page, 19).findViewById(R.id.favorite_star).getVisibility());
		// Selecting past the last loaded row pages in the rest of the hot list; the 23 entries are
		// the header, Milk and the 21 numbered deals, reached with curPage at 3.
		page.dealListView.setSelection(page.dealsList.size());
		waitFor(() -> page.dealsList.size() == 23);
		assertEquals(3, page.curPage);
		// Scrolling to the end once everything is loaded removes the loading footer and offers the
		// all-deals footer; its 23 counts every Tesco deal, Bread included.
		page.dealListView.setSelection(23);
		waitFor(() -> page.loadingFooterRemoved);
		assertEquals("Show All 23 Deals", text(page.switchToNewFooter, R.id.message_text));
		tap(page.switchToNewFooter.findViewById(R.id.switchToNewFooter));
		// Waits until the view flag has flipped and the refetched list starts with Bread rather
		// than Milk.
		waitFor(() -> !page.viewHot && ((DealObject) page.dealsList.get(1)).getTitle().equals("Bread"));
		assertEquals("Bread", text(row(page, 1), R.id.main_information));
		tap(page.findViewById(R.id.hot));
		waitFor(() -> page.viewHot && page.fetchDeals.getStatus() == AsyncTask.Status.FINISHED);
		// After returning to the hot view, exactly one footer is attached to the list.
		assertEquals(1, page.dealListView.getFooterViewsCount());
	}

	/**
	 * Builds a Tesco deal, store id 1, with the given id; only the id matters to the star check,
	 * and the other arguments just fill the constructor.
	 */
	static DealObject dealWithId(String id) {
		return new DealObject(id, "t", "0", "p", "0", "d", "0", "", "", 0, "Tesco", "1 High St", "-0.017", "51.5", "1", "0");
	}

	@Test
	public void aStoreWithoutHotDealsShowsAllAndOneWithoutDealsSaysSo() {
		// Asda's only deal is not hot, so the page opens with viewHot false and Eggs as its first
		// deal.
		ShowStore asda = openStore(1);
		assertFalse(asda.viewHot);
		assertEquals("Eggs", ((DealObject) asda.dealsList.get(1)).getTitle());
		tap(asda.findViewById(R.id.back_button_holder));
		ShowStore lidl = openStore(2);
		// Lidl has no deals, so the empty holder names the store and the loading flag is cleared.
		assertEquals(View.VISIBLE, lidl.findViewById(R.id.no_deals_holder).getVisibility());
		assertEquals("There are currently no deals for Lidl", text(lidl, R.id.no_deals_text));
		assertFalse(lidl.loading);
		tap(lidl.findViewById(R.id.back_button_holder));
		// With the server stopped, opening Tesco again fails; the page must still clear its
		// loading flag and show the generic error message.
		server.stop();
		server = null;
		ShowStore unreachable = openStore(0);
		assertFalse(unreachable.loading);
		assertEquals("An error has occurred please try again later.", lastMessage());
	}

	@Test
	public void theFlameSwitchesBetweenHotAndAllDealsAndTheTipShowsOnce() {
		// The first store visit shows the filter tip as a toast and records
		// storeFilterBubbleShown; the check at the end shows that a later store opens with no new
		// toast.
		ShowStore page = openStore(0);
		assertTrue(settings().getBoolean("storeFilterBubbleShown", false));
		assertEquals("Tap this icon to see all the newest deals", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tip)).getText().toString());
		tap(page.findViewById(R.id.hot));
		waitFor(() -> page.fetchDeals.getStatus() == AsyncTask.Status.FINISHED);
		assertFalse(page.viewHot);
		// While all deals are listed, the flame button shows the new-deals icon.
		assertEquals(R.drawable.icon_new, shadowOf(((ImageView) page.findViewById(R.id.hot)).getDrawable()).getCreatedFromResId());
		assertEquals("Bread", ((DealObject) page.dealsList.get(1)).getTitle());
		tap(page.findViewById(R.id.hot));
		waitFor(() -> page.fetchDeals.getStatus() == AsyncTask.Status.FINISHED);
		assertEquals("Milk", ((DealObject) page.dealsList.get(1)).getTitle());
		((AbsListView.OnScrollListener) ReflectionHelpers.getField(page.dealListView, "mOnScrollListener")).onScroll(page.dealListView, 0, 3, 3);
		// The scroll listener, called by reflection just above with three of three rows visible,
		// has started the next hot page; nextHotPage keeps hold of that task before the flame
		// click replaces fetchDeals.
		AsyncTask<?, ?, ?> nextHotPage = page.fetchDeals;
		page.findViewById(R.id.hot).performClick();
		waitFor(() -> nextHotPage.getStatus() == AsyncTask.Status.FINISHED && page.fetchDeals.getStatus() == AsyncTask.Status.FINISHED);
		// After both tasks end the list holds 21 entries, the header and the first page of all
		// deals led by Bread, so the hot page that finished late was not added to it.
		assertEquals(21, page.dealsList.size());
		assertEquals("Bread", ((DealObject) page.dealsList.get(1)).getTitle());
		int toasts = ShadowToast.shownToastCount();
		tap(page.findViewById(R.id.back_button_holder));
		// Opening Asda adds no toast, so the tip shows only once.
		openStore(1);
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void theStarSavesAndRemovesTheStoreAndBackReturnsToTheList() {
		ShowStore page = openStore(0);
		tap(page.findViewById(R.id.favorite));
		// Two taps on the star toggle store 1 in the database, checked each time with a new
		// DataBase, and each change reports its own message.
		assertTrue(new DataBase(app).merchnatAlreadyFavorite("1"));
		assertEquals("Store Successfully Saved", lastMessage());
		tap(page.findViewById(R.id.favorite));
		assertFalse(new DataBase(app).merchnatAlreadyFavorite("1"));
		assertEquals("Store Successfully Removed From Saved Stores", lastMessage());
		tap(page.findViewById(R.id.back_button_holder));
		assertTrue(ActivitySwitcher.viewSwitcher.getCurrentActivity() instanceof Pow);
	}

	@Test
	public void theStoreRowOpensItsMap() {
		ShowStore page = openStore(0);
		// The header row's more-information view starts StaticMap; the intent is only recorded, so
		// the map activity is built from it here.
		tap(row(page, 0).findViewById(R.id.more_information));
		Intent started = shadowOf(app).getNextStartedActivity();
		StaticMap map = Robolectric.buildActivity(StaticMap.class, started).setup().get();
		com.google.android.maps.MapView mapView = (com.google.android.maps.MapView) map.findViewById(R.id.mapview);
		// The map is centred on the first store's latitude, compared in microdegrees to within one
		// unit, with one overlay for the store.
		assertEquals(Pow.storesList.get(0).getLatitude() * 1E6, mapView.getMapCenter().getLatitudeE6(), 1);
		assertEquals(1, mapView.getOverlays().size());
		assertEquals("1 High St", text(map, R.id.address));
		assertEquals("020 1", text(map, R.id.phone));
		tap(map.findViewById(R.id.close_button));
		assertTrue(map.isFinishing());
	}

	/**
	 * Taps the deal row, builds ShowDeal from the intent the application recorded and waits for
	 * the first comment fetch, so callers see the first comments.
	 */
	ShowDeal openDeal(ShowStore page, int position) {
		tap(row(page, position).findViewById(R.id.deal_row));
		ShowDeal deal = Robolectric.buildActivity(ShowDeal.class, shadowOf(app).getNextStartedActivity()).setup().get();
		waitFor(() -> deal.fetch_comments.getStatus() == AsyncTask.Status.FINISHED);
		return deal;
	}

	@Test
	public void aDealPageShowsTheDealAndItsCommentsPageByPage() {
		ShowStore page = openStore(0);
		ShowDeal deal = openDeal(page, 1);
		assertEquals("Milk", text(deal, R.id.deal_title));
		assertEquals("250\u00B0", text(deal, R.id.deal_temperature));
		assertEquals(app.getResources().getColor(R.color.deal_temperature_hot_text), ((TextView) deal.findViewById(R.id.deal_temperature)).getCurrentTextColor());
		assertEquals("\u00A31.00", text(deal, R.id.deal_price));
		assertEquals("(12)", text(deal, R.id.comment_count));
		assertTrue(shadowOf((WebView) deal.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data.contains("Fresh <b>milk</b>"));
		// The deal's image web view loads HTML pointing at the image file's name under the
		// server's images path.
		assertTrue(shadowOf((WebView) deal.findViewById(R.id.image)).getLastLoadDataWithBaseURL().data.contains("/images/groceries-milk.png"));
		assertTrue(text(deal, R.id.deal_posted_info).startsWith("Posted on: "));
		LinearLayout comments = (LinearLayout) deal.findViewById(R.id.comment_holder);
		// Ten of the twelve comments show first; a touch on the scroll view loads the other two,
		// with user12 last.
		assertEquals(10, comments.getChildCount());
		assertEquals("user1", text(comments.getChildAt(0), R.id.comment_poster));
		deal.main_scroll.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0));
		waitFor(() -> comments.getChildCount() == 12);
		assertEquals("user12", text(comments.getChildAt(11), R.id.comment_poster));
		WebView comment = (WebView) comments.getChildAt(0).findViewById(R.id.comment_text);
		// A link inside a comment goes to the web view client, which opens it with ACTION_VIEW in
		// the browser.
		shadowOf(comment).getWebViewClient().shouldOverrideUrlLoading(comment, "http://127.0.0.1/deals/9");
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://127.0.0.1/deals/9", browser.getDataString());
		// Switching the store page to all deals puts Bread on row 1; Bread has no comments, so its
		// deal page shows the empty holder.
		tap(page.findViewById(R.id.hot));
		waitFor(() -> page.fetchDeals.getStatus() == AsyncTask.Status.FINISHED);
		ShowDeal bread = openDeal(page, 1);
		assertEquals(View.VISIBLE, bread.findViewById(R.id.no_comments_holder).getVisibility());
	}

	/**
	 * A 320 by 240 dp screen makes the deal page taller than the window, leaving room to scroll
	 * down to the comments.
	 */
	@Test
	@Config(qualifiers = "w320dp-h240dp")
	public void aDealsButtonsSaveGoShareAndJumpToTheComments() {
		ShowStore page = openStore(0);
		ShowDeal deal = openDeal(page, 1);
		tap(deal.findViewById(R.id.favorite_button_holder));
		assertTrue(new DataBase(app).dealAlreadySaved("1"));
		tap(deal.findViewById(R.id.favorite_button_holder));
		assertFalse(new DataBase(app).dealAlreadySaved("1"));
		tap(deal.findViewById(R.id.go_to_deal_button_holder));
		// The deal link gains tracking parameters before it is opened, and the share text starts
		// with the same tagged link.
		assertEquals("http://127.0.0.1/deals/1?utm_source=android&utm_medium=deal&utm_campaign=Grocery%2BApp", shadowOf(deal).getNextStartedActivity().getDataString());
		tap(deal.findViewById(R.id.share_button_holder));
		Intent chooser = shadowOf(deal).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).startsWith("http://127.0.0.1/deals/1?utm_source=android"));
		ScrollView scroll = deal.main_scroll;
		tap(deal.findViewById(R.id.goto_comment_header));
		// Robolectric draws no frames, so the smooth scroll is stepped by hand: thirty 16 ms
		// looper steps, each followed by computeScroll to move the scroller on.
		for (int frame = 0; frame < 30; frame++) {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			scroll.computeScroll();
		}
		assertTrue(scroll.getScrollY() > 0);
		// Once scrolled, the pinned comment header is visible.
		assertEquals(View.VISIBLE, deal.findViewById(R.id.topCommentHeader).getVisibility());
	}

	@Test
	public void shakingThePhoneOnADealOpensItsQrCode() {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer is added to the SensorManager before ShowDeal is built, so the page
		// can find it when it registers its listener.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		tap(row(openStore(0), 1).findViewById(R.id.deal_row));
		// The extra pause and resume take the deal page through onPause and onResume once more
		// before any sensor event arrives.
		ShowDeal deal = Robolectric.buildActivity(ShowDeal.class, shadowOf(app).getNextStartedActivity()).setup().pause().resume().get();
		// A reading of 30 on the x axis, then 600 ms later a reading at rest, counts as a shake
		// and starts ShakeToShare for this deal.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {30, 0, 9.8f}).build());
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 9.8f}).build());
		Intent share = shadowOf(app).getNextStartedActivity();
		assertEquals(ShakeToShare.class.getName(), share.getComponent().getClassName());
		ShakeToShare qr = Robolectric.buildActivity(ShakeToShare.class, share).setup().get();
		// The QR web view's data carries the deal link, URL-encoded, as the chl parameter.
		assertTrue(shadowOf((WebView) qr.findViewById(R.id.qr_code_holder)).getLastLoadDataWithBaseURL().data.contains("chl=http%3A%2F%2F127.0.0.1%2Fdeals%2F1"));
		tap(qr.findViewById(R.id.close_button));
		assertTrue(qr.isFinishing());
		assertNotNull(deal);
	}

	@Test
	public void aDealsTextsFollowItsPriceTemperatureAndDate() {
		// Arguments used here: the third is the temperature, the fifth the posted timestamp, the
		// seventh the price; 1234.5 gets a thousands separator and two decimals, and 123.6 rounds
		// to 124 in both the text and the raw value.
		DealObject deal = new DealObject("1", "t", "123.6", "p", "1700000000", "d", "1234.5", "", "", 0, "", "", "", "", "", "0");
		assertEquals("1,234.50", deal.getPrice());
		assertEquals("124\u00B0", deal.getTemperature());
		assertEquals(124.0, deal.getRawTemperature(), 0);
		assertTrue(deal.getFormattedPostedTimestamp().contains("2023"));
		// Values that are not numbers fall back: the price becomes 0, while the temperature and
		// the timestamp are shown as given.
		DealObject odd = new DealObject("1", "t", "warm", "p", "soon", "d", "free", "", "", 0, "", "", "", "", "", "0");
		assertEquals("0", odd.getPrice());
		assertEquals("warm", odd.getTemperature());
		assertEquals("soon", odd.getFormattedPostedTimestamp());
	}
}
