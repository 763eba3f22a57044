/*
 * Robolectric test of the feedback tab. With one store served and the GPS question marked as
 * shown, it opens the fourth tab inside Main and checks three things: an empty comment is refused
 * with an error on the field; a filled one is thanked, cleared and posted with its text, app name
 * and device; and the help toggles open and close their panels.
 */
package com.belnerex.groceries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.view.View;
import android.widget.EditText;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest extends Support {
	@Test
	public void feedbackIsCheckedThankedAndPostedWithTheAppDetails() throws Exception {
		serve(storeNorth("1", "Tesco", 0.2));
		// Marking the question as shown keeps the launch from starting the GPS question in front
		// of Main.
		settings().edit().putBoolean("gpsDialogShown", true).commit();
		Main main = launch().get();
		main.getTabHost().setCurrentTab(3);
		// The fourth tab, index 3, is registered in Main's activity manager under the id "tab4".
		Feedback feedback = (Feedback) main.getLocalActivityManager().getActivity("tab4");
		EditText comments = (EditText) feedback.findViewById(R.id.comments);
		tap(feedback.findViewById(R.id.submit));
		assertEquals("There was an error with your submission", lastMessage());
		assertTrue(comments.getError() != null);
		// The ampersand, question mark and percent sign check that the text reaches the posted
		// form unaltered.
		comments.setText("Prices & stores? 50% off");
		tap(feedback.findViewById(R.id.submit));
		assertEquals("Thank you for your feedback", lastMessage());
		assertEquals("", comments.getText().toString());
		// Posting runs off the main thread, so the test waits for the request to arrive rather
		// than checking at once.
		waitFor(() -> server.feedback().size() == 1);
		Map<String, String> sent = server.feedback().get(0);
		assertEquals("Prices & stores? 50% off", sent.get("feedback_message"));
		assertEquals("BasketBuddyHUKD", sent.get("app_name"));
		assertEquals(Build.DEVICE, sent.get("device_type"));
		assertTrue(StoreDealTest.text(feedback, R.id.additionalInformationHolder).contains("OS Version: " + Build.VERSION.RELEASE));
		View help = feedback.findViewById(R.id.comment_help_holder);
		tap(feedback.findViewById(R.id.comments_help_toggle));
		assertEquals(View.VISIBLE, help.getVisibility());
		// While the panel is open, its toggle label reads "X".
		assertEquals("X", StoreDealTest.text(feedback, R.id.comments_help_label));
		tap(feedback.findViewById(R.id.comments_help_toggle));
		// Closing animates; advancing the main looper by 300 ms lets the hide run before
		// visibility is checked.
		shadowIdle(Duration.ofMillis(300));
		assertEquals(View.GONE, help.getVisibility());
		tap(feedback.findViewById(R.id.information_help_toggle));
		assertEquals(View.VISIBLE, feedback.findViewById(R.id.information_help_holder).getVisibility());
	}

	static void shadowIdle(Duration duration) {
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(duration);
	}
}
