package com.belnerex.groceries;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.GroceriesServer;

/** Starts the stub server on data a test writes, and waits for the app's background work. */
public abstract class Support {
	GroceriesServer server;

	/** Each test is a fresh start of the app's process, whose static state starts anew. */
	@Before
	public void freshProcess() {
		Pow.firstLoad = true;
		Pow.storesList.clear();
		Pow.curPage = 1;
		Pow.curSearchPage = 1;
		Pow.changeLocationNameOnMapMove = false;
		Pow.showNearModal = false;
		AppFiles.latitude = "0";
		AppFiles.longitude = "0";
		SavedActivitySwitcher.curView = null;
		Widget.storesList.clear();
		Widget.dealsList.clear();
		Widget.page = 0;
		Widget.curStore = 0;
	}

	@After
	public void stopServer() {
		if (server != null)
			server.stop();
	}

	void serve(String... lines) throws IOException {
		File file = File.createTempFile("groceries", ".txt");
		Files.write(file.toPath(), Arrays.asList(lines));
		server = GroceriesServer.start(file.getPath());
	}

	/** Starts the app as the launcher does, past the first launch's questions, and shows Pow. */
	static ActivityController<Main> launch() {
		ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
		waitFor(() -> Pow.viewing != Pow.VIEWING_LOADING);
		return main;
	}

	static Pow pow() {
		return (Pow) ActivitySwitcher.viewSwitcher.getLocalActivityManager().getCurrentActivity();
	}

	/** A store line of the data file, the given distance north of the default location. */
	static String storeNorth(String id, String name, double km) {
		return "store|" + id + "|" + name + "|" + id + " High St|020 " + id + "|" + (51.5 + km / 111.19492664455873) + "|-0.017";
	}

	/** The app's settings file, as the phone keeps it. */
	static SharedPreferences settings() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("HUKD_GROC_PREFS", 0);
	}

	/** The text of the latest message the app showed. */
	static String lastMessage() {
		return ShadowToast.getLatestToast() == null ? null : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString();
	}

	static void tap(View view) {
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the phone's time run, a frame at a time, until the condition holds. */
	static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out");
	}
}
