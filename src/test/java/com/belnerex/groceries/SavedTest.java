/*
 * Robolectric tests of the saved tab, the second tab. Deals and stores saved in the database
 * appear in two lists, with deals grouped under store headers; buttons switch between the lists; a
 * delete mode ends when the tab is left; and a store page opens inside the tab. The DataBase calls
 * are also tested directly. Each test starts Main with one store and one deal served and the GPS
 * question marked as shown.
 */
package com.belnerex.groceries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;

import com.belnerex.groceries.business.DataBase;
import com.belnerex.groceries.business.DealObject;
import com.belnerex.groceries.business.StoreObject;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SavedTest extends Support {
	Application app;
	DataBase db;
	ActivityController<Main> main;
	TabHost tabs;

	@Before
	public void start() throws Exception {
		app = RuntimeEnvironment.getApplication();
		settings().edit().putBoolean("gpsDialogShown", true).commit();
		db = new DataBase(app);
		serve(storeNorth("1", "Tesco", 0.2), "deal|1|1|Milk|1.00|250|1700000000|a|offline|d|http://127.0.0.1/deals/1|");
		main = launch();
		tabs = main.get().getTabHost();
	}

	static DealObject deal(String id, String title, String store) {
		// The third argument is the temperature, read back as 120.0. The store name is "Store "
		// followed by the id, so grouped rows get headers that can be predicted.
		return new DealObject(id, title, "120", "p", "1700000000", "d", "1.50", "", "", 0, "Store " + store, store + " High St", "-0.017", "51.5", store, "3");
	}

	static StoreObject store(String id, String name) {
		return new StoreObject(name, id + " High St", "020", "51.502", "-0.017", "0.2", id, "1");
	}

	Saved showSaved() {
		tabs.setCurrentTab(1);
		// Switching tabs starts the tab's activity, so the test waits until the switcher holds
		// one.
		waitFor(() -> SavedActivitySwitcher.viewSwitcher.getCurrentActivity() != null);
		return (Saved) SavedActivitySwitcher.viewSwitcher.getCurrentActivity();
	}

	static String text(View row, int id) {
		return StoreDealTest.text(row, id);
	}

	@Test
	public void savedDealsAreGroupedByStoreAndReadAgainWhenTheTabShows() {
		Saved saved = showSaved();
		// With nothing saved, both lists stay hidden.
		assertEquals(View.GONE, saved.dealListView.getVisibility());
		assertEquals(View.GONE, saved.storeListView.getVisibility());
		// Leaving the tab and coming back makes Saved read the database again.
		tabs.setCurrentTab(0);
		db.save(deal("1", "Milk", "2"));
		db.save(deal("2", "Eggs", "1"));
		db.save(deal("3", "Bread", "2"));
		db.saveMerchantToFavorites(store("1", "Tesco"));
		saved = showSaved();
		assertEquals(View.VISIBLE, saved.dealListView.getVisibility());
		assertEquals(3, saved.savedDealsList.size());
		// Deals come sorted by store name: the Eggs deal of Store 1 first, then both Store 2
		// deals. A header is shown on rows 0 and 1, where the store changes, and hidden on row 2.
		View first = saved.dealAdapter.getView(0, null, saved.dealListView);
		assertEquals(View.VISIBLE, first.findViewById(R.id.merchant_header).getVisibility());
		assertEquals("Store 1", text(first, R.id.merchant_name));
		View second = saved.dealAdapter.getView(1, null, saved.dealListView);
		assertEquals(View.VISIBLE, second.findViewById(R.id.merchant_header).getVisibility());
		assertEquals("Store 2", text(second, R.id.merchant_name));
		assertEquals(View.GONE, saved.dealAdapter.getView(2, null, saved.dealListView).findViewById(R.id.merchant_header).getVisibility());
		assertEquals("Tesco", text(saved.storeAdapter.getView(0, null, saved.storeListView), R.id.store_name));
	}

	@Test
	public void theDealsAndStoresButtonsShowOneListAtATime() {
		Saved saved = showSaved();
		Button deals = (Button) saved.findViewById(R.id.switchToDeals);
		Button stores = (Button) saved.findViewById(R.id.switchToStores);
		// The deals list shows first, so its own button starts disabled.
		assertFalse(deals.isEnabled());
		tap(stores);
		assertEquals(View.VISIBLE, saved.savedStores.getVisibility());
		assertEquals(View.GONE, saved.savedDeals.getVisibility());
		assertFalse(stores.isEnabled());
		assertTrue(deals.isEnabled());
		assertEquals(app.getResources().getColor(R.color.button_text_selected), stores.getCurrentTextColor());
		tap(deals);
		assertEquals(View.VISIBLE, saved.savedDeals.getVisibility());
		assertEquals(app.getResources().getColor(R.color.button_text_saved), stores.getCurrentTextColor());
	}

	@Test
	public void deleteModeRemovesRowsAndEndsWhenTheTabIsLeft() {
		Saved saved = showSaved();
		// With both lists empty, delete mode is refused with a message for the list on show.
		tap(saved.findViewById(R.id.delete_button_holder));
		assertEquals("There are no saved deals to delete.", lastMessage());
		tap(saved.findViewById(R.id.switchToStores));
		tap(saved.findViewById(R.id.delete_button_holder));
		assertEquals("There are no saved stores to delete.", lastMessage());
		tabs.setCurrentTab(0);
		db.save(deal("1", "Milk", "2"));
		db.saveMerchantToFavorites(store("1", "Tesco"));
		saved = showSaved();
		tap(saved.findViewById(R.id.delete_button_holder));
		assertTrue(((AppFiles) app).getDeleteMode());
		View row = saved.dealAdapter.getView(0, null, saved.dealListView);
		// In delete mode, deal rows hide their image holder and store rows hide their right side.
		assertEquals(View.GONE, row.findViewById(R.id.image_holder).getVisibility());
		tap(row.findViewById(R.id.delete_button));
		assertFalse(db.dealAlreadySaved("1"));
		// Deleting the only deal hides the deals list.
		assertEquals(View.GONE, saved.dealListView.getVisibility());
		View storeRow = saved.storeAdapter.getView(0, null, saved.storeListView);
		assertEquals(View.GONE, storeRow.findViewById(R.id.right_side).getVisibility());
		// The second tap ends delete mode; the third turns it on again, so that leaving the tab
		// can be shown to end it.
		tap(saved.findViewById(R.id.delete_button_holder));
		assertFalse(((AppFiles) app).getDeleteMode());
		tap(saved.findViewById(R.id.delete_button_holder));
		tabs.setCurrentTab(0);
		showSaved();
		assertFalse(((AppFiles) app).getDeleteMode());
	}

	@Test
	public void aSavedStoreOpensInTheSavedTabAndBackReturnsThere() {
		db.saveMerchantToFavorites(store("1", "Tesco"));
		db.save(deal("1", "Milk", "1"));
		Saved saved = showSaved();
		tap(saved.storeAdapter.getView(0, null, saved.storeListView).findViewById(R.id.store_row));
		ShowStore page = (ShowStore) SavedActivitySwitcher.viewSwitcher.getCurrentActivity();
		assertEquals("Tesco", StoreDealTest.text(page, R.id.store_name));
		tap(page.findViewById(R.id.back_button_holder));
		assertTrue(SavedActivitySwitcher.viewSwitcher.getCurrentActivity() instanceof Saved);
		saved = (Saved) SavedActivitySwitcher.viewSwitcher.getCurrentActivity();
		tap(saved.storeAdapter.getView(0, null, saved.storeListView).findViewById(R.id.store_row));
		// The hardware back key returns to the list just as the page's back button does.
		main.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(SavedActivitySwitcher.viewSwitcher.getCurrentActivity() instanceof Saved);
		saved = (Saved) SavedActivitySwitcher.viewSwitcher.getCurrentActivity();
		tap(saved.dealAdapter.getView(0, null, saved.dealListView).findViewById(R.id.deal_row));
		ShowDeal deal = Robolectric.buildActivity(ShowDeal.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertEquals("Milk", StoreDealTest.text(deal, R.id.deal_title));
		// A deal opened from the saved list shows no comment count.
		assertEquals(View.GONE, deal.findViewById(R.id.comment_count).getVisibility());
	}

	@Test
	public void theDatabaseSavesChecksAndDeletesByRowAndByThread() {
		assertFalse(db.dealAlreadySaved("7"));
		db.save(deal("7", "Milk", "1"));
		db.save(deal("8", "Eggs", "1"));
		assertTrue(db.dealAlreadySaved("7"));
		// deleteByThreadId removes by the deal's id; delete below removes by the database row id.
		db.deleteByThreadId("7");
		assertFalse(db.dealAlreadySaved("7"));
		DealObject eggs = db.getSavedDeals().get(0);
		assertEquals("Eggs", eggs.getTitle());
		assertEquals(120.0, eggs.getRawTemperature(), 0);
		db.delete(eggs.rowId);
		assertTrue(db.getSavedDeals().isEmpty());
		db.saveMerchantToFavorites(store("4", "Asda"));
		assertTrue(db.merchnatAlreadyFavorite("4"));
		assertFalse(db.merchnatAlreadyFavorite("5"));
		db.removeMerchantFromFavorites("4");
		assertTrue(db.getSavedStores().isEmpty());
	}

	@Test
	public void aMerchantHeaderStandsWhereverTheStoreChanges() {
		// The stores run A, A, B, A, and the adapter does not regroup them, so a header falls
		// wherever the store differs from the row before: 0, 2 and 3. A gets a second header after
		// B.
		ArrayList<Object> deals = new ArrayList<Object>(Arrays.asList(deal("1", "a", "A"), deal("2", "b", "A"), deal("3", "c", "B"), deal("4", "d", "A")));
		DealAdapter adapter = new DealAdapter(app, R.layout.deal_row, deals, true);
		adapter.notifyDataSetChanged();
		assertEquals(Arrays.asList(0, 2, 3), adapter.headerSpots);
	}
}
