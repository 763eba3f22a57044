package com.belnerex.groceries;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;

import stubs.GroceriesServer;

/** Starts the stub server on data a test writes, and waits for the app's background work. */
public abstract class Support {
	GroceriesServer server;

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

	/** Runs the main looper until the condition holds, as the phone would while the work finishes. */
	static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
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
