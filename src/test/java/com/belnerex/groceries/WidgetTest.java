package com.belnerex.groceries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest extends Support {
	Application app;
	ShadowAppWidgetManager home;
	View widget;
	int id;

	@Before
	public void placeWidget() throws Exception {
		app = RuntimeEnvironment.getApplication();
		File image = new File(System.getProperty("java.io.tmpdir"), "groceries-widget.png");
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(image));
		serve(storeNorth("1", "Tesco", 0.2), storeNorth("2", "Asda", 0.5), storeNorth("3", "Lidl", 0.8),
				"deal|1|1|Milk|1.00|250|1700000300|a|offline|d|http://127.0.0.1/deals/1|groceries-widget.png",
				"deal|2|1|Eggs|2.10|120|1700000200|a|offline|d|http://127.0.0.1/deals/2|",
				"deal|3|1|Bread|0.50|90|1700000100|a|offline|d|http://127.0.0.1/deals/3|",
				"deal|4|2|Cheese|3.00|50|1700000000|a|offline|d|http://127.0.0.1/deals/4|",
				"deal|5|3|Juice|0.99|10|1700000000|a|offline|d|http://127.0.0.1/deals/5|");
		home = shadowOf(AppWidgetManager.getInstance(app));
		id = home.createWidget(Widget.class, R.layout.widget_layout);
		widget = home.getViewFor(id);
		waitFor(() -> text(R.id.row_text).equals("250\u00B0 | \u00A31.00 Milk"));
	}

	String text(int id) {
		return StoreDealTest.text(widget, id);
	}

	void press(int id) {
		widget.findViewById(id).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
	}

	@Test
	public void theWidgetShowsTheNearestStoreAndItsFirstDealWithItsImage() {
		assertEquals("Tesco", text(R.id.title));
		assertEquals("1 High St", text(R.id.address));
		assertEquals(View.GONE, widget.findViewById(R.id.loading_holder).getVisibility());
		ImageView image = (ImageView) widget.findViewById(R.id.deal_image);
		waitFor(() -> image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 8);
		home.reconstructWidgetViewAsIfPhoneWasRotated(id);
		widget = home.getViewFor(id);
		assertEquals("Tesco", text(R.id.title));
		assertEquals("250\u00B0 | \u00A31.00 Milk", text(R.id.row_text));
		assertTrue(((ImageView) widget.findViewById(R.id.deal_image)).getDrawable() instanceof BitmapDrawable);
		press(R.id.down);
		assertEquals("120\u00B0 | \u00A32.10 Eggs", text(R.id.row_text));
		press(R.id.next_store);
		waitFor(() -> text(R.id.row_text).contains("Cheese"));
	}

	@Test
	public void upAndDownCycleThroughTheDealsAndTheStoreButtonsThroughTheStores() throws Exception {
		press(R.id.up);
		assertEquals("90\u00B0 | \u00A30.50 Bread", text(R.id.row_text));
		press(R.id.down);
		assertEquals("250\u00B0 | \u00A31.00 Milk", text(R.id.row_text));
		press(R.id.down);
		press(R.id.down);
		press(R.id.down);
		assertEquals("250\u00B0 | \u00A31.00 Milk", text(R.id.row_text));
		press(R.id.previous_store);
		waitFor(() -> text(R.id.row_text).contains("Juice"));
		assertEquals("Lidl", text(R.id.title));
		press(R.id.next_store);
		waitFor(() -> text(R.id.row_text).contains("Milk"));
		assertEquals("Tesco", text(R.id.title));
		press(R.id.next_store);
		waitFor(() -> text(R.id.row_text).contains("Cheese"));
		assertEquals("Asda", text(R.id.title));
		server.stop();
		serve(storeNorth("1", "Tesco", 0.2), "deal|1|1|Milk|1.00|250|1700000300|a|offline|d|http://127.0.0.1/deals/1|");
		home.getAppWidgetProviderFor(id).onUpdate(app, AppWidgetManager.getInstance(app), new int[] {id});
		waitFor(() -> text(R.id.row_text).contains("Milk"));
		assertEquals("Tesco", text(R.id.title));
	}

	@Test
	public void aFailedReplyTakesTheLoadingScreenAway() {
		server.stop();
		server = null;
		press(R.id.next_store);
		waitFor(() -> widget.findViewById(R.id.loading_holder).getVisibility() == View.GONE);
		home.getAppWidgetProviderFor(id).onUpdate(app, AppWidgetManager.getInstance(app), new int[] {id});
		waitFor(() -> widget.findViewById(R.id.loading_holder).getVisibility() == View.GONE);
	}

	@Test
	public void theDealOpensItsPageAndTheAddressItsMap() {
		press(R.id.down);
		press(R.id.row);
		Intent deal = shadowOf(app).getNextStartedActivity();
		ShowDeal page = Robolectric.buildActivity(ShowDeal.class, deal).setup().get();
		assertEquals("Eggs", StoreDealTest.text(page, R.id.deal_title));
		press(R.id.address_holder);
		StaticMap map = Robolectric.buildActivity(StaticMap.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertEquals("1 High St", StoreDealTest.text(map, R.id.address));
	}
}
